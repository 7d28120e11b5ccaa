/*
 * Settings screen for spoken announcements of WhatsApp messages, where five switches mirror
 * boolean flags in the private "SpeakCallerName" preferences. onCreate loads each flag into its
 * switch before any listener is attached, then wires listeners that save changes. The sender-name
 * and content switches also start SMSAnnouncer_Service, or send it a "stop" event once none of
 * five announce flags remains set. On Android M or later, turning on silent-mode announcing needs
 * notification policy access: a dialog opens the system settings screen, a Runnable polls every
 * 500 ms for the grant, and onResume unchecks the switch while access is missing. A native ad
 * fills a template view, and a placeholder text is shown if loading fails.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import androidx.annotation.NonNull;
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

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

import interpolator.MyBounceInterpolator;

public class WhatsAppSpeak extends AppCompatActivity {

    /**
     * Each switch's checked state is stored under its own preference key; the keys and their
     * defaults are read in onCreate.
     */
    SwitchButton messageContentSwitch, senderNameSwitch, silentModeSwitch, vibrateModeSwitch, speakDuringCallSwitch;
    /**
     * Written by every switch listener and by the policy poll.
     */
    SharedPreferences prefs;
    Handler handler;
    /**
     * Fetched once in onCreate and queried for policy access by the poll and by onResume.
     */
    NotificationManager notificationManager;
    /**
     * Opens the same file as prefs and is only read here, for the "sms", "smscontent" and
     * "isBatteryAnnounce" flags, which no switch on this screen sets.
     */
    private SharedPreferences sharedPrefs ;
    // Polls until notification policy access is granted, then enables silent-mode announcing
    private Runnable policyCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On grant, the flag is written directly rather than through the switch listener.
                // The screen is then relaunched and this instance finished, so the new instance
                // loads the saved state into its switches.
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    prefs.edit().putBoolean("AnnouncewhileSilentModeWhats", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak on Silent Activated", Toast.LENGTH_SHORT).show();
                    silentModeSwitch.setCheckedImmediately(true);
                    startActivity(new Intent(WhatsAppSpeak.this, WhatsAppSpeak.class));
                    finish();
                    handler.removeCallbacks(policyCheckRunnable);
                } else {
                    // Re-posts itself every 500 ms. The loop ends only when access is granted,
                    // when the dialog's Yes button clears it or finds no settings screen, or in
                    // onDestroy.
                    handler.postDelayed(this, 500);
                }
            }
        }
    };
    /**
     * The ad views are looked up only when an ad or a failure arrives; nativeAd holds the ad on
     * screen so it can be destroyed when replaced or in onDestroy.
     */
    TemplateView templateView;
    TextView adPlaceText;
    NativeAd nativeAd;
    /**
     * Sends one native-ad request, and is called once from onCreate. The loaded-ad callback
     * installs the ad into the template on a white background, and the listener swaps visibility
     * between the template and the placeholder text.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.adMob_native_test_id))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {

                        // An ad that arrives after the screen is gone is destroyed at once, unshown.
                        if (isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }
                        // A previously shown ad is destroyed before it is replaced, so at most one
                        // ad is held at a time.
                        if (WhatsAppSpeak.this.nativeAd!=null) {
                            WhatsAppSpeak.this.nativeAd.destroy();
                        }
                        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
                        WhatsAppSpeak.this.nativeAd = nativeAd;
                        templateView = findViewById(R.id.my_template);
                        adPlaceText = findViewById(R.id.adPlaceText);
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                                .withMainBackgroundColor(colorDrawable)
                                .build();
                        templateView.setStyles(styles);
                        templateView.setNativeAd(WhatsAppSpeak.this.nativeAd);
                    }
                });

                AdLoader adLoader = builder
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .build())
                                .withAdListener(new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                                        Log.d("adTest", "failed : "+adError.getMessage());
                                        // A failure can arrive before any ad loaded, while these
                                        // fields are still null, so they are looked up here first.
                                        if (templateView == null) {
                                            templateView = findViewById(R.id.my_template);
                                        }
                                        if (adPlaceText == null) {
                                            adPlaceText = findViewById(R.id.adPlaceText);
                                        }
                                        templateView.setVisibility(View.GONE);
                                        adPlaceText.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        Log.d("adTest", "loaded");
                                        templateView.setVisibility(View.VISIBLE);
                                        adPlaceText.setVisibility(View.GONE);
                                    }
                                })
                        .build();

        adLoader.loadAd(new AdRequest.Builder().build());


    }

    /**
     * Also reached from the arrow button in onCreate, so both paths close the screen the same way.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Asks for notification policy access after the silent switch is turned on without it. No flag
     * is saved on any dialog path; only the poll saves it, once access is granted. Yes restarts
     * the poll and opens the system settings screen; No unchecks the switch.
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
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removing before posting keeps a single copy of the poll queued, even if the
                // dialog is shown and accepted again.
                if (handler != null) {
                    handler.removeCallbacks(policyCheckRunnable);
                }
                if (handler != null) {
                    // Posted before the settings screen opens, so the first check runs at once and
                    // later checks continue every 500 ms while the user is in settings.
                    handler.post(policyCheckRunnable);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        // NO_HISTORY removes the settings screen from the back stack once the user
                        // leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        // With no settings screen, access cannot be granted: polling stops and
                        // the switch is unchecked, as "No" does.
                        handler.removeCallbacks(policyCheckRunnable);
                        silentModeSwitch.setCheckedImmediately(false);
                    }
                }
                dialog.dismiss();

            }

        });


        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() also fires the cancel listener set above, so the switch is unchecked by
                // both paths.
                dialog.cancel();
                silentModeSwitch.setCheckedImmediately(false);

            }

        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_app_speak_dalbelix);
        prefs = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        sharedPrefs = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        // Created on the main thread in onCreate, so the poll runs on the UI thread and may update
        // the switch and start activities.
        handler = new Handler();
        notificationManager = ( NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);

        messageContentSwitch = findViewById(R.id.whatsAppMessageContent);
        senderNameSwitch = findViewById(R.id.whatsAppSenderName);
        silentModeSwitch = findViewById(R.id.silent_mode_announce_whats);
        speakDuringCallSwitch = findViewById(R.id.speak_during_call_whats);
        vibrateModeSwitch = findViewById(R.id.announce_vibrate_mode_whats);

        // Switch states are loaded before the listeners below are attached, so this initial load
        // saves nothing and shows no toast. Speak-during-call defaults to on; the other flags
        // default to off.
        vibrateModeSwitch.setCheckedImmediately(prefs.getBoolean("AnnouncewhileVibrateModeWhats", false));
        silentModeSwitch.setCheckedImmediately(prefs.getBoolean("AnnouncewhileSilentModeWhats", false));
        speakDuringCallSwitch.setCheckedImmediately(prefs.getBoolean("speakDuringCallWhats", true));


        loadNativeAd();
        senderNameSwitch.setCheckedImmediately(prefs.getBoolean("whatsAppSenderName", false));
        messageContentSwitch.setCheckedImmediately(prefs.getBoolean("whatsAppMessageContent", false));
        // If either WhatsApp flag is already on, the service is started with a "start" extra of
        // false, on Android P or later only; below P nothing is started.
        if (prefs.getBoolean("whatsAppSenderName", false) || prefs.getBoolean("whatsAppMessageContent", false)) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("start", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Intent serviceIntent = new Intent(WhatsAppSpeak.this, SMSAnnouncer_Service.class);
                serviceIntent.putExtras(bundle);
                startForegroundService(serviceIntent);
            }
        }

        findViewById(R.id.leftArrowFlash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Turning on saves the flag and starts the service on P or later. Turning off saves false,
        // then sends a "stop" event only if none of the five flags is still set. For example, with
        // message content still on, no stop is sent.
        senderNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("whatsAppSenderName", true).apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Intent serviceIntent = new Intent(WhatsAppSpeak.this, SMSAnnouncer_Service.class);
                        startForegroundService(serviceIntent);
                    }

                } else {
                    prefs.edit().putBoolean("whatsAppSenderName", false).apply();
                    // apply() updates the in-memory preferences at once, so this check already
                    // sees the false just written.
                    if (!(prefs.getBoolean("whatsAppSenderName", false) || prefs.getBoolean("whatsAppMessageContent", false)
                            || sharedPrefs.getBoolean("sms", false) || sharedPrefs.getBoolean("smscontent", false)
                            ||sharedPrefs.getBoolean("isBatteryAnnounce", false))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Intent serviceIntent = new Intent(WhatsAppSpeak.this, SMSAnnouncer_Service.class);
                            serviceIntent.putExtra("events", "stop");
                            startForegroundService(serviceIntent);
                        }
                    }

                }
            }
        });

        // Uses the same save-and-start and save-then-maybe-stop logic as the sender-name switch,
        // keyed on "whatsAppMessageContent"; its start intent carries a "start" extra of false.
        messageContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("whatsAppMessageContent", true).apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Intent serviceIntent = new Intent(WhatsAppSpeak.this, SMSAnnouncer_Service.class);
                        serviceIntent.putExtra("start", false);
                        startForegroundService(serviceIntent);
                    }

                } else {
                    prefs.edit().putBoolean("whatsAppMessageContent", false).apply();
                    if (!(prefs.getBoolean("whatsAppSenderName", false) || prefs.getBoolean("whatsAppMessageContent", false)
                    || sharedPrefs.getBoolean("sms", false) || sharedPrefs.getBoolean("smscontent", false)
                    ||sharedPrefs.getBoolean("isBatteryAnnounce", false))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Intent serviceIntent = new Intent(WhatsAppSpeak.this, SMSAnnouncer_Service.class);
                            serviceIntent.putExtra("events", "stop");
                            startForegroundService(serviceIntent);
                        }
                    }

                }
            }
        });

        // Checking on M or later without policy access only opens the dialog and leaves the flag
        // unsaved. Below M, or with access already granted, the flag is saved at once. Unchecking
        // always saves false.
        silentModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isNotificationPolicyAccessGranted()) {
                        showPolicyAccessDialog();
                    } else {
                        prefs.edit().putBoolean("AnnouncewhileSilentModeWhats", true).apply();
                        Toast.makeText(getApplicationContext(), "Speak on Silent Activated", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    prefs.edit().putBoolean("AnnouncewhileSilentModeWhats", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak on Silent Deactivated", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Stores the vibrate-mode flag with no access check, unlike the silent switch.
        vibrateModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("AnnouncewhileVibrateModeWhats", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak in Vibrate Mode Activated", Toast.LENGTH_SHORT).show();
                } else {
                    prefs.edit().putBoolean("AnnouncewhileVibrateModeWhats", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak in Vibrate Mode Deactivated", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Stores the speak-during-call flag, which is read with a default of true when absent.
        speakDuringCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    speakDuringCallSwitch.setCheckedImmediately(true);
                    prefs.edit().putBoolean("speakDuringCallWhats", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak during call activated", Toast.LENGTH_SHORT).show();

                } else {
                    prefs.edit().putBoolean("speakDuringCallWhats", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak during call deactivated", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView imageView = findViewById(R.id.gift);
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.tech_bounce);
        // The interpolator, built with arguments 0.2 and 50.0, shapes the tech_bounce animation,
        // which repeats without end and lasts 4000 ms per run.
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 50.0);
        shake.setInterpolator(interpolator);
        shake.setRepeatCount(Animation.INFINITE);
        shake.setDuration(4000);

        imageView.setAnimation(shake);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The package whose store listing opens when the gift image is tapped.
                final String appPackageName = "com.example.alwayson.display.amoled.screen.free";

                // Opens the Play Store listing for the given package through the market: scheme.
                // With no app for that scheme, the tap does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });


    }

    @Override
    protected void onDestroy() {
        // Releases the held ad and stops the poll, so the runnable cannot fire against a destroyed
        // screen.
        if (nativeAd!=null) {
            nativeAd.destroy();
        }
        if (handler != null) {
            handler.removeCallbacks(policyCheckRunnable);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the settings screen. While access is
        // still missing, the switch is shown unchecked; once access is granted, the poll
        // relaunches the screen with the saved flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            silentModeSwitch.setCheckedImmediately(false);
        }
    }
}
