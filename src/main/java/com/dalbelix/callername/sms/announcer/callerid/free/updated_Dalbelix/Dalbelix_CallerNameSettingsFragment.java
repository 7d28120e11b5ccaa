/*
 * Runs the caller-name announcement settings screen. Each SwitchButton mirrors and writes one
 * boolean in the "SpeakCallerName" preferences, and an EditText holds a prefix that can be saved
 * or spoken as a test. onCreate looks up the ad views and starts a native ad load, creates the
 * handlers and the notification manager, then runs setupViews, which reads stored values into the
 * switches before it attaches their listeners. Turning on silent-mode announcing without
 * notification policy access opens a dialog that sends the user to system settings, while
 * silentModeChecker polls for the grant and then restarts the screen. onResume rebuilds
 * speechEngine and re-checks the call screening role or default dialer status and policy access,
 * unchecking switches whose conditions no longer hold; onPause shuts that engine down again.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.kyleduo.switchbutton.SwitchButton;
import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.util.Locale;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

/**
 * Implements OnInitListener so that speechEngine, which onResume creates with this activity as its
 * listener, gets its stored language applied in onInit.
 */
public class Dalbelix_CallerNameSettingsFragment extends AppCompatActivity implements TextToSpeech.OnInitListener {
    SwitchButton callerIdSwitch;
    /**
     * Engine for the prefix test on P and later; speakText replaces it on each test and onDestroy
     * shuts the last one down.
     */
    private TextToSpeech testSpeechEngine;
    NativeAd nativeAd;
    TemplateView templateView;
    /**
     * Engine recreated on every onResume and shut down in onPause; below P the prefix test speaks
     * through it directly.
     */
    private TextToSpeech speechEngine;
    SwitchButton silentModeSwitch;
    /**
     * Shared by all listeners: each reassigns it from preferences.edit() before writing, and
     * silentModeChecker writes through whichever editor was assigned last.
     */
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;
    EditText prefixEditText;
    Button testPrefixButton, savePrefixButton;
    NotificationManager notificationManager;
    Handler silentModeHandler;
    AlertDialog mediaGuideDialog;
    TextView adPlaceText;
    /**
     * speakRunnable is built in onCreate after setupViews; postSpeakDelayed posts it once the test
     * engine has started.
     */
    Handler speakHandler;
    Runnable speakRunnable;
    private boolean speakEnabled = true;

    // Polls until notification policy access is granted, then enables silent-mode announcing
    private final Runnable silentModeChecker = new Runnable() {
        @Override
        public void run() {

            // Below M there is no access to check, so the runnable does nothing and is not
            // scheduled again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    preferencesEditor.putBoolean("AnnouncewhileSilentMode", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak on Silent Activated", Toast.LENGTH_SHORT).show();
                    silentModeSwitch.setCheckedImmediately(true);
                    // Once access is granted, the screen is relaunched and this instance finished,
                    // so the new screen's setupViews reads the now true preference into its silent
                    // switch.
                    startActivity(new Intent(Dalbelix_CallerNameSettingsFragment.this, Dalbelix_CallerNameSettingsFragment.class));
                    finish();
                    silentModeHandler.removeCallbacks(silentModeChecker);
                } else {
                    // Not granted yet: check again in 500 ms, so a grant made in the settings
                    // screen is noticed within about half a second.
                    silentModeHandler.postDelayed(this, 500);
                }
            }
        }
    };


    /**
     * Below M there is no default dialer query, so this reports false. Otherwise it compares this
     * package name with the one TelecomManager reports, and a null result compares as false.
     */
    private boolean isDefaultDialer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
        return getPackageName().equals(telecom.getDefaultDialerPackage());
    }

    /**
     * Marks the guide as shown before building it, so the first-time calls in the silent switch
     * listener and in onResume skip it afterwards; the help icon ignores the flag.
     */
    private void showMediaGuide() {
        preferences.edit().putBoolean("isMediaAlreadyShownCall", true).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflate the custom layout
        View view = getLayoutInflater().inflate(R.layout.layout_media_guide, null);
        builder.setView(view);

        Button btnDismiss = view.findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaGuideDialog != null && mediaGuideDialog.isShowing()) {
                    mediaGuideDialog.dismiss();
                }
            }
        });


        // If creating or styling throws, mediaGuideDialog keeps its earlier value, which is null
        // if no guide was ever built.
        try {
            mediaGuideDialog = builder.create();

            if (mediaGuideDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                // A transparent background inset by 20 pixels on each side lets the custom
                // layout's own shape show, with a margin around it.
                InsetDrawable inset = new InsetDrawable(back, 20);
                mediaGuideDialog.getWindow().setBackgroundDrawable(inset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mediaGuideDialog has just been replaced by a new, unshown dialog, so this normally
        // reaches show(); the dismiss branch acts only when creation failed and an earlier dialog
        // is still showing.
        if (mediaGuideDialog != null && mediaGuideDialog.isShowing()) {
            mediaGuideDialog.dismiss();

        } else {
            if (mediaGuideDialog != null) {
                mediaGuideDialog.show();
            }

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Maps the stored code to a Locale. "us" and any unknown code give Locale.US; hi, pt, ru and
     * tr carry a language with no country. Example: "de" gives Locale.GERMANY.
     */
    private Locale localeForCode(String languageCode) {
        switch (languageCode) {
            case "us":
                return Locale.US;
            case "fr":
                return Locale.FRANCE;
            case "de":
                return Locale.GERMANY;
            case "it":
                return Locale.ITALY;
            case "zh":
                return Locale.CHINA;
            case "ja":
                return Locale.JAPAN;
            case "hi":
                return new Locale("hi");
            case "pt":
                return new Locale("pt");
            case "ru":
                return new Locale("ru");
            case "tr":
                return new Locale("tr");
            default:
                return Locale.US;
        }
    }


    /**
     * Requests one native ad. The loaded-ad callback fills templateView, and the AdListener
     * switches between templateView and the adPlaceText placeholder.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.adMob_native_test_id));
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                // An ad that arrives after the screen is gone is destroyed at once, unshown.
                if (isDestroyed()) {
                    ad.destroy();
                    return;
                }
                // The previous ad, if any, is destroyed before the field is replaced, so only the
                // shown ad is held; onDestroy frees the last one.
                if (nativeAd != null) {
                    nativeAd.destroy();
                }

                ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);

                nativeAd = ad;

                // The white background style is set on the template before the ad is bound to it.
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                        .withMainBackgroundColor(colorDrawable)
                        .build();



                templateView.setStyles(styles);
                templateView.setNativeAd(nativeAd);
            }

        }).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the failure by logging, altering the UI, and so on.
                Log.d("adTest", "failed : " + loadAdError.getMessage());
                // On failure the template is hidden and the placeholder text is shown in its
                // place.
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

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Asks for notification policy access. The silent switch stays checked while the dialog is
     * open; only "No", back or a tap outside uncheck it here.
     */
    private void showNotificationPolicyDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Please enable this permission so we can announce your caller name while your phone is on silent mode.").setCancelable(true).setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Any pending check is removed before a new one is posted, so repeated "Enable"
                // taps keep a single polling loop.
                if (silentModeHandler != null) {
                    silentModeHandler.removeCallbacks(silentModeChecker);
                }
                if (silentModeHandler != null) {
                    // Polling starts before the settings screen opens; its first run comes on the
                    // main thread after this click handler returns.
                    silentModeHandler.post(silentModeChecker);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        // NO_HISTORY keeps the settings screen out of the back stack, so leaving
                        // it returns to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        Dalbelix_CallerNameSettingsFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // With no settings screen, access cannot be granted: polling stops and
                        // the switch is unchecked, as "No" does.
                        silentModeHandler.removeCallbacks(silentModeChecker);
                        silentModeSwitch.setCheckedImmediately(false);
                    }
                }
                dialogInterface.dismiss();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
                // Only "No", back or a tap outside uncheck the switch; it is never checked from
                // here.
                silentModeSwitch.setCheckedImmediately(false);
            }


        });
        // Back or a tap outside declines like "No"; "Enable" dismisses without cancelling.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                silentModeSwitch.setCheckedImmediately(false);
            }
        });
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Runs speakRunnable 100 ms later on speakHandler, which onCreate created on the main thread.
     */
    private void postSpeakDelayed() {
        speakHandler.postDelayed(speakRunnable, 100);
    }

    /**
     * Empty text only shows a toast. From P on, it builds a new test engine whose init callback
     * sets Locale.US and then schedules speakRunnable; below P it speaks at once through
     * speechEngine, which onResume created.
     */
    private void speakText(String text) {
        if (text.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please Enter Text", Toast.LENGTH_SHORT).show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On P and later a separate engine is created for each test and forced to Locale.US;
            // the previous test engine is shut down first. The stored locale only applies to
            // speechEngine.
            if (testSpeechEngine != null) {
                testSpeechEngine.shutdown();
            }
            testSpeechEngine = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    String errorMessage = "";
                    if (status == TextToSpeech.SUCCESS) {
                        int result = testSpeechEngine.setLanguage(Locale.US);

                        // Missing language data or an unsupported language only logs a message;
                        // nothing is spoken.
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            errorMessage = "This Language is not supported";
                        } else {
                            // The 100 ms delay runs speakRunnable. It reads the EditText again at
                            // that moment rather than using text.
                            postSpeakDelayed();
                            return;
                        }
                    } else {
                        errorMessage = "Initilization Failed!";
                    }
                    Log.d("TTS", errorMessage);
                }
            });
        } else {
            // Any exception from speak is printed and otherwise ignored, so the button simply
            // stays silent.
            try {
                if (text.length() > 0) {
                    // Example: "Sam" is spoken as "Sam is calling you"; QUEUE_FLUSH drops anything
                    // the engine was still saying.
                    speechEngine.speak(text + " is calling you", TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    speechEngine.speak(text + " acme is calling you", TextToSpeech.QUEUE_FLUSH, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Puts one space between consecutive characters and none at the ends: "123" becomes "1 2 3",
     * and an empty string stays empty. It spaces any characters, not only digits.
     */
    public String spaceOutDigits(String text) {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < text.length(); x++) {
            sb.append(text.charAt(x));
            // Breaking on the last index keeps a trailing space off the result.
            if (x == text.length() - 1) {
                break;
            }
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Needs notificationManager and silentModeHandler to be set first, as onCreate does, because
     * the silent switch listener and its dialog use them. The switches are set from preferences
     * before any listener is attached, so these first setCheckedImmediately calls write nothing
     * and show no toasts.
     */
    public void setupViews() {
        callerIdSwitch = (SwitchButton) findViewById(R.id.switch1);
        silentModeSwitch = (SwitchButton) findViewById(R.id.silent_mode_announce);
        SwitchButton vibrateModeSwitch = findViewById(R.id.announce_vibrate_mode);
        SwitchButton announceDelaySwitch = findViewById(R.id.announce_delay);
        SwitchButton announceRepeatSwitch = findViewById(R.id.announce_repeat);
        SwitchButton speakInCallSwitch = findViewById(R.id.speak_during_call);

        preferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        // An unset key leaves its switch off, except announceRepeatSwitch, which starts on.
        callerIdSwitch.setCheckedImmediately(preferences.getBoolean("call", false));
        silentModeSwitch.setCheckedImmediately(preferences.getBoolean("AnnouncewhileSilentMode", false));
        vibrateModeSwitch.setCheckedImmediately(preferences.getBoolean("AnnouncewhileVibrateMode", false));
        announceDelaySwitch.setCheckedImmediately(preferences.getBoolean("AnnounceDelay", false));
        announceRepeatSwitch.setCheckedImmediately(preferences.getBoolean("AnnounceRepeat", true));
        speakInCallSwitch.setCheckedImmediately(preferences.getBoolean("AnnounceInCall", false));


        // On Q and later the call screening role, and on P the default dialer status, must be held
        // before "call" can follow the switch. Without it, "call" is forced to false and the
        // switch is unchecked. Below P the switch state is stored as it is.
        callerIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);

                        if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                            preferencesEditor = preferences.edit();

                            if (isChecked) {
                                preferencesEditor.putBoolean("call", true).apply();
                            } else {
                                preferencesEditor.putBoolean("call", false).apply();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Please enable dialer first.", Toast.LENGTH_SHORT).show();
                            preferencesEditor = preferences.edit();
                            preferencesEditor.putBoolean("call", false).apply();
                            // Unchecking undoes the user's toggle so the switch matches the stored
                            // false.
                            callerIdSwitch.setCheckedImmediately(false);
                            return;
                        }
                    } else {
                        if (!isDefaultDialer()) {
                            Toast.makeText(getApplicationContext(), "Please enable dialer first.", Toast.LENGTH_SHORT).show();
                            preferencesEditor = preferences.edit();
                            preferencesEditor.putBoolean("call", false).apply();
                            callerIdSwitch.setCheckedImmediately(false);
                            return;
                        } else {
                            preferencesEditor = preferences.edit();

                            if (isChecked) {
                                preferencesEditor.putBoolean("call", true).apply();
                            } else {
                                preferencesEditor.putBoolean("call", false).apply();
                            }
                        }
                    }
                } else {
                    preferencesEditor = preferences.edit();

                    if (isChecked) {
                        preferencesEditor.putBoolean("call", true).apply();
                    } else {
                        preferencesEditor.putBoolean("call", false).apply();
                    }
                }

                preferencesEditor.apply();

            }
        });

        // Turning the switch on without policy access on M and later writes nothing;
        // silentModeChecker writes the preference once access is granted. With access, it is
        // written at once and the media guide is shown the first time.
        silentModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                preferencesEditor = preferences.edit();

                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
                        showNotificationPolicyDialog();
                    } else {
                        preferencesEditor.putBoolean("AnnouncewhileSilentMode", true).apply();
                        Toast.makeText(getApplicationContext(), "Speak on Silent Activated", Toast.LENGTH_SHORT).show();

                        if (!preferences.getBoolean("isMediaAlreadyShownCall", false)) {
                            showMediaGuide();
                        }

                    }
                } else {
                    preferencesEditor.putBoolean("AnnouncewhileSilentMode", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak on Silent Deactivated", Toast.LENGTH_SHORT).show();
                }

                preferencesEditor.apply();
            }
        });


        // This switch and the next three store their key with no further check and confirm the new
        // state with a toast.
        vibrateModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                preferencesEditor = preferences.edit();

                if (isChecked) {
                    preferencesEditor.putBoolean("AnnouncewhileVibrateMode", true).apply();
                    Toast.makeText(getApplicationContext(), "Speak in Vibrate Mode Activated", Toast.LENGTH_SHORT).show();
                } else {
                    preferencesEditor.putBoolean("AnnouncewhileVibrateMode", false).apply();
                    Toast.makeText(getApplicationContext(), "Speak in Vibrate Mode Deactivated", Toast.LENGTH_SHORT).show();
                }

                preferencesEditor.apply();
            }
        });


        announceDelaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                preferencesEditor = preferences.edit();

                if (isChecked) {
                    preferencesEditor.putBoolean("AnnounceDelay", true).apply();
                    Toast.makeText(getApplicationContext(), "Announce Delay Activated", Toast.LENGTH_SHORT).show();
                } else {
                    preferencesEditor.putBoolean("AnnounceDelay", false).apply();
                    Toast.makeText(getApplicationContext(), "Announce Delay Deactivated", Toast.LENGTH_SHORT).show();
                }

                preferencesEditor.apply();
            }
        });


        // Also stores RepeatSpeakCount next to the flag: 100 when repeat is on, 1 when it is off.
        announceRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                preferencesEditor = preferences.edit();

                if (isChecked) {
                    preferencesEditor.putInt("RepeatSpeakCount", 100).apply();
                    preferencesEditor.putBoolean("AnnounceRepeat", true).apply();
                    Toast.makeText(getApplicationContext(), "Announcing Repeat Activated", Toast.LENGTH_SHORT).show();
                } else {
                    preferencesEditor.putInt("RepeatSpeakCount", 1).apply();
                    preferencesEditor.putBoolean("AnnounceRepeat", false).apply();
                    Toast.makeText(getApplicationContext(), "Announcing Repeat Deactivated", Toast.LENGTH_SHORT).show();
                }

                preferencesEditor.apply();
            }
        });


        speakInCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                preferencesEditor = preferences.edit();

                if (isChecked) {
                    preferencesEditor.putBoolean("AnnounceInCall", true).apply();
                    Toast.makeText(getApplicationContext(), "Announce During Call Activated", Toast.LENGTH_SHORT).show();
                } else {
                    preferencesEditor.putBoolean("AnnounceInCall", false).apply();
                    Toast.makeText(getApplicationContext(), "Announce During Call Deactivated", Toast.LENGTH_SHORT).show();
                }

                preferencesEditor.apply();
            }
        });


        LinearLayout prefixFix = findViewById(R.id.layout_caller_prefix);
        TextView changePrefixText = findViewById(R.id.image_tv);
        LinearLayout prefixShowLayout = findViewById(R.id.button_layout);
        prefixEditText = findViewById(R.id.prefix_ET);
        testPrefixButton = findViewById(R.id.test_prefix_btn);
        savePrefixButton = findViewById(R.id.save_prefix_btn);

        RelativeLayout leftArrow = findViewById(R.id.leftArrowCallerName);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A missing prefix gives null, which leaves the field empty.
        String prefixText = preferences.getString("prefixText", null);

        prefixEditText.setText(prefixText);

        // Tapping the row shows or hides the prefix editor and swaps the arrow icon between right
        // and up.
        prefixFix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefixShowLayout.isShown()) {
                    prefixShowLayout.setVisibility(View.GONE);
                    changePrefixText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tech_ic_arrow_right_blue, 0);
                } else {
                    prefixShowLayout.setVisibility(View.VISIBLE);
                    changePrefixText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tech_ic_arrow_up_blue, 0);
                }
            }
        });


        // Passes the current text to speakText; on P and later speakRunnable reads the field again
        // once the engine has started.
        testPrefixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefixEditText.getText().toString() != null) {
                    speakText(prefixEditText.getText().toString());
                }
            }
        });

        // Stores the field's text, empty text included, under prefixText, then collapses the
        // editor.
        savePrefixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesEditor = preferences.edit();
                preferencesEditor.putString("prefixText", prefixEditText.getText().toString());
                preferencesEditor.apply();
                prefixShowLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Saved Succesfully", Toast.LENGTH_SHORT).show();
            }
        });


        // The help icon shows the guide on every tap, not only the first time.
        findViewById(R.id.img_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaGuide();
            }
        });

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dalbelix_caller_name_settings);

        // The ad views are looked up before the load starts; its callbacks use these fields.
        templateView = findViewById(R.id.my_template);
        adPlaceText = findViewById(R.id.adPlaceText);
        loadNativeAd();
        // Both are created before setupViews attaches the listeners that use them.
        silentModeHandler = new Handler();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        setupViews();

        speakHandler = new Handler();
        // Runs on the main thread after the test engine has started and reads prefixEditText at
        // that moment. Example: "555" becomes "5 5 5" and is spoken as "5 5 5 is calling you".
        speakRunnable = new Runnable() {
            @Override
            public void run() {
                String prefix = prefixEditText.getText().toString();

                // Digits are spoken one by one
                if (prefix.matches("[0-9]+")) {
                    prefix = spaceOutDigits(prefix);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        // An empty field at run time is spoken as " acme is calling you".
                        if (prefix != null && prefix.length() > 0) {
                            testSpeechEngine.speak(prefix + " is calling you", TextToSpeech.QUEUE_FLUSH, null, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                        } else {
                            testSpeechEngine.speak(prefix + " acme is calling you", TextToSpeech.QUEUE_FLUSH, null, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, 101);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees what this screen started: the ad, both pending runnables, the test engine and the
        // guide dialog. onPause has already shut speechEngine down.
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        if (silentModeHandler != null) {
            // Removing silentModeChecker keeps the poll from running, and relaunching the screen,
            // after this screen is gone.
            silentModeHandler.removeCallbacks(silentModeChecker);
        }

        if (speakHandler != null) {
            speakHandler.removeCallbacks(speakRunnable);
        }

        if (testSpeechEngine != null) {
            testSpeechEngine.stop();
            testSpeechEngine.shutdown();
        }

        if (mediaGuideDialog != null && mediaGuideDialog.isShowing()) {
            mediaGuideDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Only speechEngine uses this callback, since the test engine has its own listener. It applies
     * the stored speakingLocale, "us" when unset, through localeForCode; on failure the engine
     * keeps its default language.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                if (preferences != null && speechEngine != null) {
                    speechEngine.setLanguage(localeForCode(preferences.getString("speakingLocale", "us")));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shuts speechEngine down on every pause; onResume builds a new one, so the two always run as
     * a pair.
     */
    @Override
    public void onPause() {
        try {
            if (speechEngine != null) {
                speechEngine.stop();
                speechEngine.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // This role and dialer check runs on every resume, a fresh start included.
            if (preferences != null) {
                // Below P, neither the role nor the default dialer is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
                        if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                            preferences.edit().putBoolean("call", false).apply();
                            callerIdSwitch.setCheckedImmediately(false);
                        }
                    } else {
                        if (!isDefaultDialer()) {
                            preferences.edit().putBoolean("call", false).apply();
                            callerIdSwitch.setCheckedImmediately(false);
                        }
                    }
                }
            }
            // A new engine is made on every resume; onInit then sets its language.
            speechEngine = new TextToSpeech(this, this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Lost policy access unchecks only the switch; this method does not write the
                // stored preference.
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    silentModeSwitch.setCheckedImmediately(false);
                }
            } else {
                // Below M the media guide is shown once from here, but only after a listener has
                // assigned preferencesEditor, which is still null on a fresh start.
                if (preferences != null && preferencesEditor != null) {
                    if (!preferences.getBoolean("isMediaAlreadyShownCall", false)) {
                        showMediaGuide();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
