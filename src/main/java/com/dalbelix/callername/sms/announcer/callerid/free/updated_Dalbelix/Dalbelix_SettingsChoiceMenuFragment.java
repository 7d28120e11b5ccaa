/*
 * Drives a settings screen for caller-name speech. It loads saved pitch and speed from the
 * "SpeakCallerName" preferences into two seek bars and a text-to-speech engine, lets the user
 * preview them and save them back, and offers ring, alarm and notification volume controls.
 * onCreate gets the notification service, starts a native ad load and creates the handler before
 * setupViews runs, because setupViews reads notificationManager and its delayed dialog posts to
 * handler. On Android M and later, when Do Not Disturb access is missing, a dialog opens the
 * system access screen and dndChecker polls on the shared handler until access is granted. The
 * engine's language is set in onInit once the engine is ready, and onDestroy releases the ad, the
 * engine and any pending polls.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.util.Locale;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import interpolator.MyBounceInterpolator;

/**
 * Implements OnInitListener so the engine created in setupViews calls onInit on this activity once
 * it is ready or has failed.
 */
public class Dalbelix_SettingsChoiceMenuFragment extends AppCompatActivity
        implements TextToSpeech.OnInitListener {
    /**
     * Engine units, where 1 is normal. The seek bars or the reset button set them, and the
     * save-pitch button writes them to preferences only when the matching changed flag is set.
     */
    float pitch;
    float speed;
    TextView languageText;
    NotificationManager notificationManager;
    private TextToSpeech tts;
    /**
     * Only the seek-bar listeners set pitchChanged and speedChanged, and nothing here clears any
     * of these flags, so once set they stay true for the life of the screen.
     */
    boolean pitchChanged = false, speedChanged = false, notificationVolumeChanged = false,
            alarmVolumeChanged = false, ringVolumeChanged = false;
    TemplateView nativeAdView;
    TextView adPlaceholderText;
    NativeAd nativeAd;
    Handler handler;
    private AudioManager audioManager = null;
    /**
     * Levels the save-volume button writes to the matching audio stream when that stream's flag is
     * set.
     */
    private int ringVolume=0, alarmVolume = 0,
            notificationVolume = 0;
    View spareView = null;
    /**
     * Maps a code stored under "speakingLocale" to a Locale. Any code not listed, such as "es",
     * falls to US English, and a null code throws NullPointerException from the string switch.
     */
    private Locale localeForCode(String code) {
        switch (code) {
            case "us":
                return Locale.US;
            case "fr":
                return Locale.FRANCE;
            case "hi":
                // Languages without a Locale constant are built from the bare language code, with
                // no region.
                return new Locale("hi");
            case "it":
                return Locale.ITALY;
            case "ru":
                return new Locale("ru");
            case "de":
                return Locale.GERMANY;
            case "tr":
                return new Locale("tr");
            case "pt":
                return new Locale("pt");
            case "ja":
                return Locale.JAPAN;
            case "zh":
                return Locale.CHINA;

        }
        return Locale.US;
    }
    /**
     * Wires up the settings screen: gift banner, language picker, pitch/speed seek bars
     * and the volume/pitch save and reset buttons.
     */
    private void setupViews(){
        // isNotificationPolicyAccessGranted exists only from API 23. The dialog is posted 300 ms
        // later, so it runs after onCreate has returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                       showDndPermissionDialog();
                    }
                },300);
            }
        }
        ImageView img = (ImageView)findViewById(R.id.gift);
        // The bounce runs forever in 4-second cycles on the gift image.
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.tech_bounce);
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2,50);
        animation.setInterpolator(interpolator);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(4000);
        img.setAnimation(animation);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can open the link, the ActivityNotFoundException is logged and the tap
                // does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.batterysaver")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        TextView  selectLanguage = findViewById(R.id.speakingLang);
        selectLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), DalbelixSelectSpeakingLang.class));
            }
        });
        // prefs must be set before the engine is created on the next line, because onInit reads
        // it. onResume also reads it, which holds because onCreate runs setupViews first.
        prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        tts = new TextToSpeech(this, this);
        SeekBar seekbarPitch = (SeekBar) findViewById(R.id.seekBarPitch);
        Button testSpeak = (Button) findViewById(R.id.testSpeak);
        SeekBar seekbarSpeed = (SeekBar) findViewById(R.id.seekBarSpeed);
        LinearLayout volumeLayout = (LinearLayout) findViewById(R.id.hide_layout_volume_settings);
        final LinearLayout pitchLayout = (LinearLayout) findViewById(R.id.hide_layout_pitch_settings);
        TextView volumeTv = (TextView) findViewById(R.id.volume_setting_tv);
        TextView pitchTv = (TextView) findViewById(R.id.pitch_settings_tv);
        Button saveVolumeOptions = (Button) findViewById(R.id.btn_save_volume_settings);
        Button savePitchOptions = (Button) findViewById(R.id.save_pitch_settings);
        Button resetToDefaults = (Button) findViewById(R.id.reset_defaults);
        languageText = findViewById(R.id.select_language_small_tv);
        // Shows the raw stored code, for example "us", not a language name.
        languageText.setText(prefs.getString("speakingLocale", "us"));
        // Both bars hold tenths of engine units: progress 15 stands for 1.5. The saved "speedInt"
        // and "pitchValueInt" are round(value*10), so they match this scale.
        seekbarSpeed.setProgress(prefs.getInt("speedInt",0));
        Log.e("Speed","shared pref start"+prefs.getInt("speedInt",0));
        seekbarPitch.setProgress(prefs.getInt("pitchValueInt",0));
        // The listeners that pass the bars to the engine are not attached yet, so the saved rate
        // and pitch are given to it here, normal (1) when none is saved.
        tts.setSpeechRate(prefs.getFloat("speed", 1));
        tts.setPitch(prefs.getFloat("pitch", 1));
        resetToDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The system keeps both in hundredths, 100 being normal.
                    pitch = Settings.Secure.getInt(getContentResolver(), Settings.Secure.TTS_DEFAULT_PITCH, 100) / 100f;
                    speed = Settings.Secure.getInt(getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE, 100) / 100f;
                    tts.setSpeechRate(speed);
                    tts.setPitch(pitch);
                    // The seek-bar listeners are attached by now, so this fires them: they
                    // overwrite speed and pitch with progress/10 and set the changed flags.
                    seekbarSpeed.setProgress(Math.round(speed*10));
                    // Example: a system pitch of 120 gives 1.2, the bar moves to 12, and the
                    // listener sets pitch to 12/10 = 1.2 again. Nothing is stored until Save is
                    // pressed.
                    seekbarPitch.setProgress(Math.round(pitch*10));
                    pitchLayout.setVisibility(View.GONE);
                    volumeLayout.setVisibility(View.GONE);
                    // Only the live engine is switched to US English. The stored "speakingLocale"
                    // is left as it is, so a new engine takes it back up in onInit.
                    tts.setLanguage(localeForCode("us"));
                    Toast.makeText(getApplicationContext(), "Reset Successful", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        savePitchOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pitchLayout.setVisibility(View.GONE);
                prefsEditor.putString("yeskaka", "hahahakiki").apply();
                // Only values moved since the screen opened are written, and the others keep their
                // stored values. For example, pitch 1.3 is stored as the float 1.3 and the int 13.
                if(pitchChanged) {
                    prefsEditor.putFloat("pitch", pitch).apply();
                    prefsEditor.putInt("pitchValueInt", Math.round(pitch*10)).apply();
                }
                if(speedChanged) {
                    prefsEditor.putFloat("speed", speed).apply();
                    prefsEditor.putInt("speedInt", Math.round(speed*10)).apply();
                }
                Toast.makeText(getApplicationContext(),"Saved",Toast.LENGTH_SHORT).show();
            }
        });

        saveVolumeOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each stream is set only when its flag is on. The last argument 0 passes no
                // flags, so no volume panel or sound is shown.
                if(ringVolumeChanged) {
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
                }
                if(alarmVolumeChanged) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM,alarmVolume,0);
                }
                if(notificationVolumeChanged) {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,notificationVolume,0);
                }
                Toast.makeText(getApplicationContext(), "Settings Saved", Toast.LENGTH_SHORT).show();
                volumeLayout.setVisibility(View.GONE);
            }
        });
        RelativeLayout leftArrow = (RelativeLayout) findViewById(R.id.leftArrowSettings);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass back handling directly, which is the same as the override
                // of onBackPressed, since that override only delegates.
                Dalbelix_SettingsChoiceMenuFragment.super.onBackPressed();
            }
        });


        volumeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isShown is true only while this layout and all its ancestors are visible. The
                // arrow icon is swapped to match the new state.
                if (volumeLayout.isShown()) {
                    volumeLayout.setVisibility(View.GONE);
                    volumeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tech_ic_arrow_down_jamni_24dp, 0);
                } else {
                    volumeLayout.setVisibility(View.VISIBLE);
                    volumeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tech_ic_arrow_up_jamni, 0);
                }

            }
        });


        pitchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle as the volume section, for the pitch and speed panel.
                if (pitchLayout.isShown()) {
                    pitchLayout.setVisibility(View.GONE);
                    pitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tech_ic_arrow_down_jamni_24dp, 0);
                } else {
                    pitchLayout.setVisibility(View.VISIBLE);
                    pitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tech_ic_arrow_up_jamni, 0);
                }

            }
        });


        testSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // QUEUE_FLUSH lets a new test phrase cut off any speech still playing.
                    tts.speak("hello welcome to brightline ", TextToSpeech.QUEUE_FLUSH, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        seekbarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    speedChanged = true;
                    // A progress of 0 would mean rate 0, so it is raised to 0.1, the same as
                    // progress 1. Progress 25 gives 2.5.
                    if (progress == 0) {
                        speed = (float) 0.1;
                        tts.setSpeechRate(speed);
                    } else {
                        // The cast comes before the division so the result keeps its fraction: 7
                        // gives 0.7, where integer division would give 0.
                        speed = (float) progress / 10;
                        tts.setSpeechRate(speed);

                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        seekbarPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Pitch follows the same scale and the same clamp at 0 as speed.
                    pitchChanged = true;
                    if (progress == 0) {
                        pitch = (float) 0.1;
                        tts.setPitch(pitch);
                    } else {
                        // Example: progress 8 gives pitch 0.8, which takes effect at once on the
                        // next test phrase.
                        pitch = (float) progress / 10;
                        tts.setPitch(pitch);

                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    /**
     * Loads a native ad into the template view, showing the placeholder text on failure.
     */
    private void loadNativeAd(){
        try {


            AdLoader adLoader;
            // The ad unit id comes from a string resource.
            AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.adMob_native_test_id));

                // Registers the loaded callback on builder. The AdLoader returned by this build()
                // is dropped, and the one built below from the same builder is used.
                builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {

                        // An ad that arrives after the screen is gone is destroyed at once, unshown.
                        if (isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }
                        // An earlier ad is destroyed before the new one replaces it, so only the
                        // newest is held.
                        if (Dalbelix_SettingsChoiceMenuFragment.this.nativeAd != null) {
                            Dalbelix_SettingsChoiceMenuFragment.this.nativeAd.destroy();
                        }
                        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
                        Dalbelix_SettingsChoiceMenuFragment.this.nativeAd = nativeAd;

                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build();
                        nativeAdView.setStyles(styles);
                        nativeAdView.setNativeAd(Dalbelix_SettingsChoiceMenuFragment.this.nativeAd);
                    }
                }).build();

            NativeAdOptions options = new NativeAdOptions.Builder().build();
            builder.withNativeAdOptions(options);

            // Failure hides the template and shows the placeholder text, and success does the
            // reverse.
            adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d("adTest", "failed : " + loadAdError.getMessage());
                    nativeAdView.setVisibility(View.GONE);
                    adPlaceholderText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded() {
                    Log.d("adTest", "loaded");
                    nativeAdView.setVisibility(View.VISIBLE);
                    adPlaceholderText.setVisibility(View.GONE);
                }
            }).build();

            // All of the setup sits in the try, so any exception is logged and the views stay as
            // laid out.
            adLoader.loadAd(new AdRequest.Builder().build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showDndPermissionDialog() {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Please enable Do not disturb permission for caller name announcer so we can adjust your volume settings as per your wish .");
        builder.setCancelable(true);
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Removing before posting keeps a single polling chain, even when Enable is
                // pressed again from a later dialog.
                if(handler!=null)
                    handler.removeCallbacks(dndChecker);
                if(handler!=null)
                handler.post(dndChecker);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {

                        // FLAG_ACTIVITY_NO_HISTORY keeps the system screen off the back stack once
                        // the user leaves it.
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // With no settings screen, access cannot be granted, so polling stops.
                        if(handler!=null)
                            handler.removeCallbacks(dndChecker);
                    }

                        }
                dialog.cancel();

            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        builder.create().show();
    }

    // Polls until Do Not Disturb access is granted, then restarts this screen.
    private Runnable dndChecker = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Once access is granted, a fresh copy of this screen is started and this one
                // finishes. This branch does not repost, and removeCallbacks drops any other
                // queued copy.
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    startActivity(new Intent(Dalbelix_SettingsChoiceMenuFragment.this, Dalbelix_SettingsChoiceMenuFragment.class));
                    finish();
                    handler.removeCallbacks(dndChecker);
                } else {
                    // Checks again every 500 ms while access is missing. onDestroy removes the
                    // pending check.
                    handler.postDelayed(this, 500);
                }
            }

        }
    };
    /**
     * The ad views are looked up before loadNativeAd, whose callbacks use them. handler is created
     * before setupViews, whose delayed dialog may post dndChecker to it.
     */
    @Override
        protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalbelix_option_menu_set);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nativeAdView = (TemplateView) findViewById(R.id.my_template);
        adPlaceholderText = (TextView) findViewById(R.id.adPlaceText);
        loadNativeAd();
        handler = new Handler();
            setupViews();
        }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
   /**
    * Both are assigned in setupViews and used by the save buttons, onInit and onResume.
    */
   private SharedPreferences prefs;
   private SharedPreferences.Editor prefsEditor;
    @Override
    public void onDestroy () {
        // A throw in any step skips the steps after it and is only logged.
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            if (tts != null) {
                // stop cuts off any speech in progress before shutdown releases the engine.
                tts.stop();
                tts.shutdown();
            }
            if(handler!=null){
                handler.removeCallbacks(dndChecker);
            }
            super.onDestroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

        @Override
        public void onInit(int status) {
        // On a failed init no language is set, so the engine keeps its default.
        if (status == TextToSpeech.SUCCESS) {
            try {
                Log.i("change","onInit: "+status + prefs.getString("speakingLocale","us"));
                try {
                    // Locale.ENGLISH is used when the stored code is null or when mapping or
                    // setting it throws. The retry in the catch is itself guarded only by the
                    // outer try.
                    if(prefs.getString("speakingLocale","us")!=null){
                        String localeCode  = prefs.getString("speakingLocale","us");
                        if(localeCode!=null) {
                            tts.setLanguage(localeForCode(localeCode));
                        }else{
                            tts.setLanguage(Locale.ENGLISH);
                        }
                    }else {
                        tts.setLanguage(Locale.ENGLISH);
                    }
                } catch (Exception e) {
                    tts.setLanguage(Locale.ENGLISH);
                    e.printStackTrace();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onResume() {
        // Re-reads the code each time the screen returns to the front, so a value stored while it
        // was hidden shows. Only the label changes, and the engine keeps the language set in
        // onInit.
        languageText.setText(prefs.getString("speakingLocale","us"));
        super.onResume();
    }
}
