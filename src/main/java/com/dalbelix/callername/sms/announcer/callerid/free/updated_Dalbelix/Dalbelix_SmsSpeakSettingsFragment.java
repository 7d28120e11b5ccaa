/*
 * Settings screen for spoken SMS announcements: each switch saves a boolean in the SpeakCallerName
 * preferences file, the spinner saves a repeat count, and the prefix field can be heard through a
 * text-to-speech engine before it is saved. Turning sender or content announcing on starts
 * SMSAnnouncer_Service as a foreground service on Android 9 and later. Turning either off sends a
 * stop request only when no other announce flag in the same file is still set. Speaking on silent
 * needs notification policy access, so a dialog sends the user to system settings and a posted
 * checker waits for access, then rebuilds the screen. A native ad loads into a template view in
 * onCreate, and onDestroy releases the ad, the speech engine, the pending checker and the guide
 * dialog.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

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

import java.util.ArrayList;
import java.util.Locale;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

public class Dalbelix_SmsSpeakSettingsFragment extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Both this and speakerPreferences open the same "SpeakCallerName" file, so the WhatsApp and
     * battery keys checked before stopping the service are read from the store the switches write
     * to.
     */
    private SharedPreferences preferences;
    /**
     * Shared by all listeners; each listener replaces it with a fresh editor before writing, and
     * silentModeChecker writes through the editor the silent-mode listener created last.
     */
    private SharedPreferences.Editor editor;

    /**
     * Created in onCreate with this activity as its init listener; it stays null if the
     * constructor throws, and speakText's call then throws inside its own try and is caught there.
     */
    private TextToSpeech textToSpeech;
    EditText prefixEditText;
    Button testPrefixButton, savePrefixButton;
    SwitchButton silentModeSwitch;

    /**
     * Created on the thread that runs onCreate, so silentModeChecker runs on that thread's looper.
     */
    Handler handler;
    /**
     * Used by silentModeChecker and onResume to ask about notification policy access on Android 6
     * and later.
     */
    NotificationManager notificationManager;
    SharedPreferences speakerPreferences;


    /**
     * Holds the guide dialog created most recently, so its dismiss button and onDestroy can close
     * it.
     */
    AlertDialog mediaGuideDialog;


    /**
     * The ad currently shown; an ad being replaced is destroyed when the next one arrives, and the
     * last one is destroyed in onDestroy.
     */
    NativeAd nativeAd;
    TemplateView templateView;
    /**
     * Placeholder that takes the template's place when loading fails and is hidden once an ad
     * loads.
     */
    TextView adPlaceText;


    // Polls until notification policy access is granted, then enables speaking on silent and restarts the screen.
    private Runnable silentModeChecker = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (notificationManager.isNotificationPolicyAccessGranted()) {

                    // The editor was created by the silent-mode listener just before it showed the
                    // policy dialog that posts this checker.
                    editor.putBoolean("AnnouncewhileSilentModeSms", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak on Silent Activated", Toast.LENGTH_SHORT).show();
                    silentModeSwitch.setCheckedImmediately(true);
                    // Starting a new instance and finishing this one rebuilds every switch from
                    // preferences, so the screen shows the newly saved value.
                    startActivity(new Intent(Dalbelix_SmsSpeakSettingsFragment.this, Dalbelix_SmsSpeakSettingsFragment.class));
                    finish();
                    handler.removeCallbacks(silentModeChecker);
                } else {
                    // Polls every 500 ms while the user is in system settings. It stops only when
                    // access is granted, when no settings screen can be opened, or when onDestroy
                    // removes it.
                    handler.postDelayed(this, 500);
                }
            }
        }
    };

    /**
     * Marks the guide as seen under isMediaAlreadyShownSMS before showing it, then builds a new
     * dialog from layout_media_guide_sms with a transparent background inset by 20 pixels on each
     * side.
     */
    private void showMediaGuideDialog() {
        preferences.edit().putBoolean("isMediaAlreadyShownSMS", true).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layoutDialog = getLayoutInflater().inflate(R.layout.layout_media_guide_sms, null);
        builder.setView(layoutDialog);

        Button btnDismiss = layoutDialog.findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on whatever dialog the field holds at click time, which is this one unless
                // the guide was opened again since.
                if (mediaGuideDialog != null && mediaGuideDialog.isShowing()) {
                    mediaGuideDialog.dismiss();
                }
            }
        });

        // A failure here is only printed; if create itself throws, the field keeps the previous
        // dialog or null.
        try {
            mediaGuideDialog = builder.create();
            if (mediaGuideDialog.getWindow() != null) {
                ColorDrawable color = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(color, 20);
                mediaGuideDialog.getWindow().setBackgroundDrawable(inset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A dialog fresh from create is not showing yet, so this normally shows it; the dismiss
        // branch is reached only when create failed and an older dialog is still on screen.
        if (mediaGuideDialog != null && mediaGuideDialog.isShowing()) {
            mediaGuideDialog.dismiss();
        } else {
            if (mediaGuideDialog != null) {
                mediaGuideDialog.show();
            }
        }
    }

    /**
     * Turns a stored code into a speech locale: "de" gives Locale.GERMANY, and any code not
     * listed, for example "xx", falls back to Locale.US. The hi, pt, ru and tr cases give a
     * language with no country.
     */
    private Locale localeFromCode(String code) {
        Locale locale = Locale.US;
        switch (code) {
            case "it":
                locale = Locale.ITALY;
                break;
            case "de":
                locale = Locale.GERMANY;
                break;
            case "us":
                locale = Locale.US;
                break;
            case "ja":
                locale = Locale.JAPAN;
                break;
            case "hi":
                locale = new Locale("hi");
                break;
            case "zh":
                locale = Locale.CHINA;
                break;
            case "fr":
                locale = Locale.FRANCE;
                break;
            case "pt":
                locale = new Locale("pt");
                break;
            case "ru":
                locale = new Locale("ru");
                break;
            case "tr":
                locale = new Locale("tr");
                break;
        }
        return locale;
    }

    private void loadNativeAd() {


        // The ad unit id comes from a string resource; the builder collects the ad callback, the
        // options and the ad listener before a single loader is built from it.
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.adMob_native_test_id));

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {

                // An ad that arrives after the screen is gone is destroyed at once, unshown.
                if (isDestroyed()) {
                    nativeAd.destroy();
                    return;
                }
                // The previous ad is destroyed before the new one is kept, so at most one loaded
                // ad is held at a time.
                if (Dalbelix_SmsSpeakSettingsFragment.this.nativeAd != null) {
                    Dalbelix_SmsSpeakSettingsFragment.this.nativeAd.destroy();
                }


                // The style with its white main background is set on the template before the ad
                // is, so the ad is drawn with it.
                ColorDrawable color = new ColorDrawable(Color.WHITE);

                Dalbelix_SmsSpeakSettingsFragment.this.nativeAd = nativeAd;
                NativeTemplateStyle styles = new
                        NativeTemplateStyle.Builder()
                        .withMainBackgroundColor(color)
                        .build();


                templateView.setStyles(styles);
                templateView.setNativeAd(Dalbelix_SmsSpeakSettingsFragment.this.nativeAd);
            }
        }).build();


        NativeAdOptions adOptions = new NativeAdOptions.Builder().build();
        builder.withNativeAdOptions(adOptions);


        // This listener only swaps visibility between the template and the placeholder text; the
        // ad itself arrives through the forNativeAd callback above.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("adTest", "failed : " + loadAdError.getMessage());

                templateView.setVisibility(View.GONE);
                adPlaceText.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAdLoaded() {
                Log.d("adTest", "loaded");

                templateView.setVisibility(View.VISIBLE);
                adPlaceText.setVisibility(View.GONE);


            }
        }).build();

        // Loading runs asynchronously, and its results come back through the listeners above.
        adLoader.loadAd(new AdRequest.Builder().build());


    }

    @Override
    public void onBackPressed() {
        // Closes this screen with no other handling; the back arrow in the layout calls this as
        // well.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalbelix_speak_sms_set);

        templateView = findViewById(R.id.my_template);
        adPlaceText = (TextView) findViewById(R.id.adPlaceText);
        // The ad load starts before the rest of the screen is set up; its callbacks only touch
        // templateView and adPlaceText, which are assigned just above.
        loadNativeAd();


        handler = new Handler();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        SwitchButton smsSenderSwitch = (SwitchButton) findViewById(R.id.switchSmsSender);
        silentModeSwitch = (SwitchButton) findViewById(R.id.silent_mode_announce_sms);
        SwitchButton vibrateModeSwitch = (SwitchButton) findViewById(R.id.announce_vibrate_mode_sms);
        SwitchButton delaySwitch = (SwitchButton) findViewById(R.id.announce_delay_sms);
        SwitchButton repeatSwitch = (SwitchButton) findViewById(R.id.announce_repeat_sms);
        SwitchButton disableInCall = (SwitchButton) findViewById(R.id.speak_during_call_sms);
        SwitchButton smsContentSwitch = (SwitchButton) findViewById(R.id.smscontent);


        preferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        final AppCompatSpinner repeatSpinner = (AppCompatSpinner) findViewById(R.id.spinner);
        speakerPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);


        // Switches are set from stored values before any listener is attached, so restoring them
        // writes no preference, starts no service and shows no toast.
        smsSenderSwitch.setCheckedImmediately(preferences.getBoolean("sms", false));
        silentModeSwitch.setCheckedImmediately(preferences.getBoolean("AnnouncewhileSilentModeSms", false));
        vibrateModeSwitch.setCheckedImmediately(preferences.getBoolean("AnnouncewhileVibrateModeSms", false));
        delaySwitch.setCheckedImmediately(preferences.getBoolean("AnnounceDelaySms", false));
        repeatSwitch.setCheckedImmediately(preferences.getBoolean("AnnounceRepeatSms", false));
        // This flag is on when never stored; every other switch here defaults to off.
        disableInCall.setCheckedImmediately(preferences.getBoolean("AnnounceInCallSmsDisable", true));
        smsContentSwitch.setCheckedImmediately(preferences.getBoolean("smscontent", false));


        // Spinner labels run from "1" to "6", and position p stands for a repeat count of p + 1.
        ArrayList<String> spinnerChoice = new ArrayList();

        spinnerChoice.add("1");
        spinnerChoice.add("2");
        spinnerChoice.add("3");
        spinnerChoice.add("4");
        spinnerChoice.add("5");
        spinnerChoice.add("6");
        final ArrayAdapter repeatAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerChoice);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(repeatAdapter);
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves position + 1, so the third entry (position 2) saves 3; the log line can
                // read the value back at once because apply updates the in-memory copy straight
                // away.
                preferences.edit().putInt("SmsRepeatTimes", repeatSpinner.getSelectedItemPosition() + 1).apply();
                Log.i("hell", "onItemSelected: " + preferences.getInt("SmsRepeatTimes", 1));
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Each time the screen opens, the announcer is started again while either SMS flag is on;
        // below Android 9 nothing is started here.
        if (preferences.getBoolean("sms", false) || preferences.getBoolean("smscontent", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                startForegroundService(new Intent(this, SMSAnnouncer_Service.class));
            }
        }


        smsSenderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Intent intent;
                editor = preferences.edit();
                if (isChecked) {
                    editor.putBoolean("sms", true).apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        intent = new Intent(Dalbelix_SmsSpeakSettingsFragment.this, SMSAnnouncer_Service.class);
                        startForegroundService(intent);
                    }
                } else {
                    editor.putBoolean("sms", false).apply();
                    // The "sms" read already returns false because apply updates the in-memory
                    // preferences at once. The stop request is sent only when SMS sender, SMS
                    // content, WhatsApp sender, WhatsApp content and battery announcing are all
                    // off, and only on Android 9 and later.
                    if (!speakerPreferences.getBoolean("whatsAppSenderName", false) && !speakerPreferences.getBoolean("whatsAppMessageContent", false) && !preferences.getBoolean("sms", false) &&
                            !preferences.getBoolean("smscontent", false) && !preferences.getBoolean("isBatteryAnnounce", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        intent = new Intent(Dalbelix_SmsSpeakSettingsFragment.this, SMSAnnouncer_Service.class);
                        // The stop travels as the "events" extra set to "stop" on an ordinary
                        // start request, so the service receives it the same way it receives a
                        // start.
                        intent.putExtra("events", "stop");
                        startForegroundService(intent);
                    }
                }
                editor.apply();
            }
        });

        smsContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor = preferences.edit();
                // Content alone is announced too, so this switch starts and stops the service like
                // the sender switch.
                if (isChecked) {
                    editor.putBoolean("smscontent", true).apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        startForegroundService(new Intent(Dalbelix_SmsSpeakSettingsFragment.this, SMSAnnouncer_Service.class));
                    }
                    Toast.makeText(getApplicationContext(), "Activated", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("smscontent", false).apply();
                    // The same all-off check as the sender switch, made after smscontent has been
                    // cleared.
                    if (!speakerPreferences.getBoolean("whatsAppSenderName", false) && !speakerPreferences.getBoolean("whatsAppMessageContent", false) && !preferences.getBoolean("sms", false) &&
                            !preferences.getBoolean("smscontent", false) && !preferences.getBoolean("isBatteryAnnounce", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        startForegroundService(new Intent(Dalbelix_SmsSpeakSettingsFragment.this, SMSAnnouncer_Service.class).putExtra("events", "stop"));
                    }
                    Toast.makeText(getApplicationContext(), "Deactivated", Toast.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });


        silentModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor = preferences.edit();
                if (isChecked) {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Below Android 6 there is no policy access to ask for, so the flag is saved
                    // at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || manager.isNotificationPolicyAccessGranted()) {
                        editor.putBoolean("AnnouncewhileSilentModeSms", true).apply();
                        Toast.makeText(getApplicationContext(), "Speak on Silent Activated", Toast.LENGTH_SHORT).show();
                    } else {
                        // Without policy access nothing is written, so the preference stays false
                        // while the switch shows checked. The checker, the No button, a dismissed
                        // dialog or onResume settle it later.
                        showNotificationPolicyDialog();
                    }
                } else {
                    // Turning the option off needs no permission, so the flag is cleared straight
                    // away.
                    editor.putBoolean("AnnouncewhileSilentModeSms", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak on Silent Deactivated", Toast.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });
        vibrateModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor = preferences.edit();
                if (isChecked) {
                    editor.putBoolean("AnnouncewhileVibrateModeSms", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak in Vibrate Mode Activated", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("AnnouncewhileVibrateModeSms", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak in Vibrate Mode Deactivated", Toast.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });

        delaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor = preferences.edit();
                if (isChecked) {
                    editor.putBoolean("AnnounceDelaySms", true).apply();
                    Toast.makeText(getApplicationContext(), "Announce Delay Activated", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("AnnounceDelaySms", false).apply();
                    Toast.makeText(getApplicationContext(), "Announce Delay Deactivated", Toast.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });
        final LinearLayout repeatLayout = (LinearLayout) findViewById(R.id.repeat_times_layout);
        // On opening, the count row is shown only when repeat is stored as on, and the spinner
        // goes to the stored count minus one, so a stored 4 selects position 3.
        if (repeatSwitch.isChecked()) {
            repeatSpinner.setSelection(preferences.getInt("SmsRepeatTimes", 1) - 1);
            repeatLayout.setVisibility(View.VISIBLE);
        }


        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor = preferences.edit();
                if (isChecked) {
                    editor.putBoolean("AnnounceRepeatSms", true).apply();
                    // The saved count is put back into the spinner each time repeat is turned on;
                    // turning it off keeps the count and only hides the row.
                    repeatSpinner.setSelection(preferences.getInt("SmsRepeatTimes", 1) - 1);
                    repeatLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "Announcing Repeat Activated", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("AnnounceRepeatSms", false).apply();
                    repeatLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Announcing Repeat Deactivated", Toast.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });
        disableInCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editor = preferences.edit();
                if (isChecked) {
                    editor.putBoolean("AnnounceInCallSmsDisable", true).apply();
                    Toast.makeText(getApplicationContext(), "Activated", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("AnnounceInCallSmsDisable", false).apply();
                    Toast.makeText(getApplicationContext(), "Deactivated", Toast.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });


        LinearLayout prefixLayout = (LinearLayout) findViewById(R.id.layout_sms_prefix);
        final TextView changePrefixText = (TextView) findViewById(R.id.image_tv_sms);
        final LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.button_layout_sms);
        ((RelativeLayout) findViewById(R.id.leftArrowSms)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });


        prefixEditText = (EditText) findViewById(R.id.prefix_ET_sms);
        testPrefixButton = (Button) findViewById(R.id.test_prefix_btn_sms);
        savePrefixButton = (Button) findViewById(R.id.save_prefix_btn_sms);
        // With no saved prefix the lookup returns null, which leaves the field empty.
        prefixEditText.setText(preferences.getString("prefixTextSms", null));
        try {
            // The engine starts up asynchronously and calls onInit on this activity when it is
            // ready.
            textToSpeech = new TextToSpeech(this, this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        prefixLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isShown is false when the layout or any of its ancestors is hidden. The first
                // tap opens the buttons and points the arrow up, and a tap while they are open
                // hides them and points it right.
                if (!buttonLayout.isShown()) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    changePrefixText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowup_gren, 0);
                    return;
                }
                buttonLayout.setVisibility(View.GONE);
                changePrefixText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowrigh_gren, 0);
            }
        });

        testPrefixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Speaks the text now in the field, saved or not, so the prefix can be heard
                // before saving.
                speakText(prefixEditText.getText().toString());
            }
        });

        savePrefixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor = preferences.edit();
                // Saves whatever the field holds, empty text included; only the test button
                // rejects empty input.
                editor.putString("prefixTextSms", prefixEditText.getText().toString());
                editor.apply();
                buttonLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Saved Successfully", Toast.LENGTH_SHORT).show();
            }
        });


        findViewById(R.id.img_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediaGuideDialog();
            }
        });


    }

    @Override
    public void onDestroy() {

        // The steps run in order inside one try: ad, engine, pending checker, guide dialog, then
        // super.onDestroy. An exception in an earlier step skips every step after it.
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
            if (handler != null) {
                // Removing the pending checker keeps it from touching or restarting this screen
                // after it has finished.
                handler.removeCallbacks(silentModeChecker);
            }
            if (mediaGuideDialog != null && mediaGuideDialog.isShowing()) {
                mediaGuideDialog.dismiss();
            }

            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the engine when it finishes starting up; on success it sets the language from the
     * stored speakingLocale code, which defaults to "us".
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                textToSpeech.setLanguage(localeFromCode(preferences.getString("speakingLocale", "us")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showNotificationPolicyDialog() {
        // Built with the AppCompat dialog builder, while the guide dialog uses the platform one.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Please enable this permission so we can announce your Sms sender name and sms content while your phone is on silent mode.");
        builder.setCancelable(true);
        // Back or a tap outside declines like "No"; "Yes" dismisses without cancelling.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                silentModeSwitch.setCheckedImmediately(false);
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                Handler handler = Dalbelix_SmsSpeakSettingsFragment.this.handler;
                if (handler != null) {
                    // Removing the checker before posting it keeps a single polling loop alive
                    // even if Yes is tapped again on a later dialog.
                    handler.removeCallbacks(silentModeChecker);
                }
                if (handler != null) {
                    // The first check runs as soon as the handler reaches it and then repeats
                    // until access is granted.
                    handler.post(silentModeChecker);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // If no settings screen handles this action, access cannot be granted: the
                        // checker posted above is stopped and the switch unchecked, as "No" does.
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        // With NO_HISTORY the settings screen is not kept in the back stack once
                        // the user leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.removeCallbacks(silentModeChecker);
                        }
                        silentModeSwitch.setCheckedImmediately(false);
                    }
                }
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // cancel runs the cancel listener set above, which unchecks the switch as well.
                dialogInterface.cancel();
                silentModeSwitch.setCheckedImmediately(false);
            }
        });
        builder.create().show();
    }

    private void speakText(String text) {
        // Empty input shows a toast and nothing is spoken.
        if (text.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please Enter Text", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // QUEUE_FLUSH cuts off anything already being spoken. A fixed sentence follows the
            // entered prefix after a space.
            textToSpeech.speak(text + " You have a message from Brightwave ", TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen, including coming back from system settings, unchecks the
        // silent-mode switch while access is still not granted; below Android 6 the switch is left
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                silentModeSwitch.setCheckedImmediately(false);
            }
        }
    }
}
