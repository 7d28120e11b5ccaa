/*
 * Shows a settings screen for spoken battery announcements, keeping each switch as a boolean in
 * the "SpeakCallerName" shared preferences and starting or stopping the announcing service when
 * the master switch changes. onCreate loads every switch from its saved value with
 * setCheckedImmediately before any listener is attached, so restoring state fires no listener;
 * after that, each toggle writes its key at once. Speaking in silent mode needs notification
 * policy access: when it is missing, a dialog opens system settings and policyPoller, run on the
 * shared handler, re-checks until access is granted. A native ad is requested at the same time and
 * fills a template view, or placeholder text is shown if loading fails; onDestroy releases the ad
 * and stops the poller.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.kyleduo.switchbutton.SwitchButton;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.SMSAnnouncer_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixBatteryAnnounceService;

import interpolator.MyBounceInterpolator;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;

public class DalbelixBatteryAlerts extends AppCompatActivity {

    /**
     * Besides this screen's own keys, the same preferences are read for the WhatsApp and SMS keys
     * when deciding whether the service can be stopped.
     */
    SharedPreferences prefs;
    SwitchButton batteryLowSwitch,batteryFullSwitch,batteryEnableSwitch, silentModeSwitch,vibrateModeSwitch, speakDuringCallSwitch;
    NotificationManager notificationManager;
    /**
     * Created in onCreate on the main thread, so every run of policyPoller posted to it can touch
     * views and show toasts.
     */
    Handler handler;
    TemplateView templateView;
    /**
     * Holds the ad now on screen, so it can be destroyed when a newer ad replaces it or when the
     * activity is destroyed.
     */
    NativeAd nativeAd;
    TextView adPlaceholderText;
    /**
     * Builds an AdLoader for the ad unit id in a string resource. Loaded ads arrive in
     * onNativeAdLoaded, and the AdListener switches between the template and the placeholder text.
     * It is called right after setContentView, so the lookups inside the callbacks can find their
     * views.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this,getString(R.string.adMob_native_test_id));

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener()
                {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {

                        // An ad that arrives after the screen is gone is destroyed at once, unshown.
                        if (isDestroyed()) {
                            ad.destroy();
                            return;
                        }
                        // The previous ad is destroyed before the reference is overwritten;
                        // otherwise its resources would stay held after it is no longer shown.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        // Gives the ad template a white main background.
                        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
                        nativeAd = ad;


                        // The views are looked up when an ad arrives, not in onCreate, so they
                        // stay null until this or a failed load runs.
                        templateView = findViewById(R.id.my_template);
                        adPlaceholderText = findViewById(R.id.adPlaceText);
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build();

                        templateView.setStyles(styles);
                        templateView.setNativeAd(nativeAd);
                    }
                }).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()

                .build();

        builder.withNativeAdOptions(adOptions);
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("adTest","failed : "+loadAdError.getMessage());
                // The views are only looked up once an ad arrives, so a failure may come first
                if (templateView == null) {
                    templateView = findViewById(R.id.my_template);
                }
                if (adPlaceholderText == null) {
                    adPlaceholderText = findViewById(R.id.adPlaceText);
                }
                // On failure the template is hidden and the placeholder text is shown in its
                // place.
                templateView.setVisibility(View.GONE);
                adPlaceholderText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                Log.d("adTest","loaded");
                templateView.setVisibility(View.VISIBLE);
                adPlaceholderText.setVisibility(View.GONE);
            }



        }).build().loadAd(new AdRequest.Builder().build());

    }


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadNativeAd and the findViewById calls below, or every
        // lookup would return null.
        setContentView(R.layout.dalbelix_activity_battery_alerts);
        loadNativeAd();
        prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        this.handler = new Handler();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        batteryLowSwitch =(SwitchButton) findViewById(R.id.batteryLow);
        batteryFullSwitch = (SwitchButton)findViewById(R.id.batteryfull);
        batteryEnableSwitch = findViewById(R.id.batteryEnable);
        silentModeSwitch = findViewById(R.id.silent_mode_announce_sms);
        speakDuringCallSwitch = findViewById(R.id.speak_during_call_battery);


        vibrateModeSwitch = findViewById(R.id.announce_vibrate_mode_sms);
        // Every saved value defaults to false except speakDuringCallBat, which defaults to true,
        // so speaking during a call is on until the user turns it off.
        vibrateModeSwitch.setCheckedImmediately(prefs.getBoolean("AnnouncewhileVibrateModeBat",false));
        silentModeSwitch.setCheckedImmediately(prefs.getBoolean("AnnouncewhileSilentModeBat",false));
        speakDuringCallSwitch.setCheckedImmediately(prefs.getBoolean("speakDuringCallBat",true));

        batteryFullSwitch.setCheckedImmediately(prefs.getBoolean("batteryFullSpeak",false));
        batteryEnableSwitch.setCheckedImmediately(prefs.getBoolean("isBatteryAnnounce",false));
        batteryLowSwitch.setCheckedImmediately(prefs.getBoolean("batteryLowSpeak",false));
        // The back arrow does the same as the back button, which here just finishes the activity.
        findViewById(R.id.leftArrowFlash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        batteryFullSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("batteryFullSpeak", isChecked).apply();
            }
        });

        // Master switch. Below API 28 it starts or stops DalbelixBatteryAnnounceService directly.
        // From API 28 on it instead sends an "events" extra to SMSAnnouncer_Service through
        // startForegroundService: "startBattery" when turned on, "unregister" or "stop" when
        // turned off.
        batteryEnableSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    prefs.edit().putBoolean("isBatteryAnnounce", true).apply();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        Intent batteryServiceIntent = new Intent(DalbelixBatteryAlerts.this, DalbelixBatteryAnnounceService.class);
                        startService(batteryServiceIntent);
                    }
                    else
                    {
                        Intent batteryServiceIntent = new Intent(DalbelixBatteryAlerts.this, SMSAnnouncer_Service.class);
                        batteryServiceIntent.putExtra("events", "startBattery");
                        DalbelixBatteryAlerts.this.startForegroundService(batteryServiceIntent);

                    }

                } else {
                    prefs.edit().putBoolean("isBatteryAnnounce", false).apply();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        Intent batteryServiceIntent = new Intent(DalbelixBatteryAlerts.this, DalbelixBatteryAnnounceService.class);
                        stopService(batteryServiceIntent);
                    }
                    else
                    {
                        Intent batteryServiceIntent = new Intent(DalbelixBatteryAlerts.this, SMSAnnouncer_Service.class);
                        // "unregister" is kept if any other announcement key is still true. For
                        // example, with "sms" true the event stays "unregister" and the service
                        // keeps running for SMS; only when all four keys are false is it replaced
                        // by "stop".
                        batteryServiceIntent.putExtra("events", "unregister");
                        // Stop the service entirely when no other announcement still needs it
                        if (!prefs.getBoolean("whatsAppSenderName", false) && !prefs.getBoolean("whatsAppMessageContent", false) && !prefs.getBoolean("sms", false) && !prefs.getBoolean("smscontent", false)){
                            batteryServiceIntent.putExtra("events", "stop");
                        }
                        // startForegroundService is used to deliver the stop and unregister
                        // commands as well as the start command.
                        DalbelixBatteryAlerts.this.startForegroundService(batteryServiceIntent);

                    }

                }
            }
        });
        batteryLowSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("batteryLowSpeak", isChecked).apply();
            }
        });

        // Turning silent-mode speech on saves true only when access is already granted. Turning it
        // off always saves false.
        silentModeSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Below API 23 there is no notification policy access to check, so the setting
                    // is saved straight away.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || nm.isNotificationPolicyAccessGranted()) {
                        prefs.edit().putBoolean("AnnouncewhileSilentModeBat", true).apply();
                        Toast.makeText(getApplicationContext(), "Speak on Silent Activated", Toast.LENGTH_SHORT).show();
                    } else {
                        // The preference is not saved here. The switch stays checked until the
                        // dialog unchecks it on cancel or No, the poller confirms access, or
                        // onResume finds access still missing.
                        showPolicyAccessDialog();
                        return;
                    }
                } else {
                    prefs.edit().putBoolean("AnnouncewhileSilentModeBat", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak on Silent Deactivated", Toast.LENGTH_SHORT).show();
                }


            }
        });

        vibrateModeSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("AnnouncewhileVibrateModeBat", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak in Vibrate Mode Activated", Toast.LENGTH_SHORT).show();
                } else {
                    prefs.edit().putBoolean("AnnouncewhileVibrateModeBat", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak in Vibrate Mode Deactivated", Toast.LENGTH_SHORT).show();
                }
            }
        });
        speakDuringCallSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("speakDuringCallBat", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak during call activated", Toast.LENGTH_SHORT).show();
                } else {
                    prefs.edit().putBoolean("speakDuringCallBat", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak during call deactivated", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The gift image bounces for 4000 ms per cycle and repeats without end; amplitude 0.2 and
        // frequency 50 are passed to MyBounceInterpolator.
        ImageView card = findViewById(R.id.gift);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tech_bounce);
        double amplitude = 0.2;
        double frequency = 50;
        MyBounceInterpolator interpolator = new MyBounceInterpolator(amplitude, frequency);
        anim.setInterpolator(interpolator);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(4000);
        card.setAnimation(anim);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a store listing through a market URI; if no app can handle it, the
                // exception is caught and logged and the tap does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.examplestudio.alwaysondisplay.amoled.screen")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shown only when the silent-mode switch is turned on while policy access is missing, on API
     * 23 and above.
     */
    private void showPolicyAccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please enable this permission so we can announce your Sms sender name and sms content while your phone is on silent mode.");
        builder.setCancelable(true);
        // Back or a tap outside declines like "No"; "Yes" dismisses without cancelling.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                silentModeSwitch.setCheckedImmediately(false);
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Removing before posting keeps a second tap on Yes from starting a second polling
                // chain alongside the first; the post runs the poller on the next pass of the main
                // loop.
                if (DalbelixBatteryAlerts.this.handler != null) {
                    DalbelixBatteryAlerts.this.handler.removeCallbacks(DalbelixBatteryAlerts.this.policyPoller);
                }
                if (DalbelixBatteryAlerts.this.handler != null) {
                    DalbelixBatteryAlerts.this.handler.post(DalbelixBatteryAlerts.this.policyPoller);
                }
                // If no settings screen can handle this intent, access cannot be granted: the
                // poller is stopped and the switch unchecked, as "No" does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        // NO_HISTORY keeps the settings screen out of the back stack once the user
                        // leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        DalbelixBatteryAlerts.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        DalbelixBatteryAlerts.this.handler.removeCallbacks(DalbelixBatteryAlerts.this.policyPoller);
                        silentModeSwitch.setCheckedImmediately(false);
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                silentModeSwitch.setCheckedImmediately(false);
            }
        });
        builder.create().show();
    }
    // Checks every 500 ms until notification policy access has been granted
    private final Runnable policyPoller = new Runnable() {
        // Below API 23 it does nothing and does not repost itself, so polling ends after one run.
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    // Once access is granted, it saves the setting, shows the confirmation, checks
                    // the switch and finishes the activity. It then removes any queued run so the
                    // chain stops.
                    DalbelixBatteryAlerts.this.prefs.edit().putBoolean("AnnouncewhileSilentModeBat", true).apply();
                    Toast.makeText(DalbelixBatteryAlerts.this.getApplicationContext(), "Speak on Silent Activated", Toast.LENGTH_SHORT).show();
                    silentModeSwitch.setCheckedImmediately(true);
                    finish();
                    DalbelixBatteryAlerts.this.handler.removeCallbacks(policyPoller);
                } else {
                    // While access is still missing it reposts itself every 500 ms. This continues
                    // until access is granted or onDestroy removes it.
                    DalbelixBatteryAlerts.this.handler.postDelayed(this, 500);
                }
            }
        }
    };
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy () {
        // Releasing the ad and removing the poller here keeps a finished screen from still holding
        // the ad or running the polling chain.
        if(nativeAd != null) {
            nativeAd.destroy();
        }
        if(handler != null) {
            handler.removeCallbacks(policyPoller);
        }
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again when returning from the settings screen. The silent-mode
        // switch is unchecked whenever access is still missing, so the screen never shows it on
        // without the access it needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!notificationManager.isNotificationPolicyAccessGranted()){
                silentModeSwitch.setCheckedImmediately(false);
            }
        }
    }
}
