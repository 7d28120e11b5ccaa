/*
 * Runs as a foreground service that listens for battery broadcasts and speaks a text-to-speech
 * announcement when preferences allow it. An announcement is made when the battery is full, with
 * separate wording for USB, AC or no recognised plug, or when the level is low while unplugged.
 * The receiver picks the message, records the music volume and ringer mode, and creates a new
 * TextToSpeech engine. onInit then sets the language from the "speakingLocale" preference, checks
 * the ringer-mode opt-ins and speaks. When the utterance completes, the engine is shut down and
 * the saved ringer mode and music volume are written back. The receiver, onInit and
 * onUtteranceCompleted pass message, pRef, audioManager and the saved values through fields, so
 * onInit depends on the receiver having set them first.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.util.HashMap;
import java.util.Locale;

import shared.DebugConstants;
import state.ServiceReadyState;

import androidx.core.app.NotificationCompat;

public class DalbelixBatteryAnnounceService extends Service implements
        TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private TextToSpeech tts;
    private SharedPreferences pRef;
    NotificationManager notificationManager;
    Notification mNotification;
    int savedRingerMode;
    AudioManager audioManager; // Audio manager to access media volume
    String message = null;
    NotificationCompat.Builder notificationBuilder;
    // Counts announcing broadcasts since the last completed utterance or destroy. savedVolume is
    // captured only when it becomes 1, so later broadcasts before speech ends do not replace the
    // first reading.
    int announceCount=0;



        /**
         * Picks at most one announcement per broadcast by checking three cases in order: charging
         * and full, full with no recognised plug, then low. A full battery is therefore never
         * reported as low. A wireless plug value matches neither charging flag, so it takes the
         * unplugged branches.
         */
        private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Reset on every broadcast, so a text remains only when this broadcast sets one.
                message =null;

                // The same preferences object is read later by onInit for the master switch, the
                // locale and the ringer-mode opt-ins.
                pRef = context.getSharedPreferences("SpeakCallerName",
                        MODE_PRIVATE);

                // These defaults apply whenever an extra is absent, as on ACTION_POWER_CONNECTED.
                // Level 0 never counts as low, status -1 never counts as full, and plug -1 counts
                // as not charging.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
                        -1);
                boolean acPower = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

                // Example: EXTRA_PLUGGED AC with status FULL gives the "unplug your charger" text.
                // Plugged in at level 15 gives nothing, because the low branch is reached only
                // when neither charging flag is set.
                if (usbCharge || acPower) {// is it charging?
                    if (isFull) {// is it battery full?
                        if (pRef != null) {
                            if (pRef.getBoolean("batteryFullSpeak", false) && pRef.getBoolean("isBatteryAnnounce", false)
                            ) {

                                // USB charging asks the user to unplug the cable, while AC asks
                                // them to unplug the charger.
                                if(usbCharge) {
                                    message = "Battery fully charged. Please unplug your cable";
                                } else
                                    message = "Battery fully charged. Please unplug your charger";

                                audioManager = (AudioManager) context
                                        .getSystemService(Context.AUDIO_SERVICE);
                                if(++announceCount==1){
                                    savedVolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                }
                                // Read on every qualifying broadcast. onInit uses it to decide
                                // whether the silent or vibrate opt-in applies, and
                                // onUtteranceCompleted restores it.
                                savedRingerMode = audioManager.getRingerMode();
                                int maxVolume = audioManager
                                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                speechVolume = maxVolume-1;
                                // Each qualifying broadcast replaces the engine, shutting the old
                                // one down. The text is spoken later in onInit using whatever message
                                // holds at that moment.
                                if (tts != null) tts.shutdown();
                                tts = new TextToSpeech(context,
                                        DalbelixBatteryAnnounceService.this);

                            }
                        }
                    }
                } else if (isFull) {
                    if (pRef != null) {
                        if (pRef.getBoolean("batteryFullSpeak", false)&& pRef.getBoolean("isBatteryAnnounce",false)
                                ) {
                            message = "Battery fully charged";

                            audioManager = (AudioManager) context
                                    .getSystemService(Context.AUDIO_SERVICE);
                            if(++announceCount==1){
                                savedVolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            }
                            savedRingerMode = audioManager.getRingerMode();
                            int maxVolume = audioManager
                                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            speechVolume = maxVolume-1;
                            if (tts != null) tts.shutdown();
                            tts = new TextToSpeech(context,
                                    DalbelixBatteryAnnounceService.this);

                        }

                    }
                } else if (level > 0 && level < 20) {
                    if (!usbCharge && !acPower) {
                        if (pRef != null) {
                            if (pRef.getBoolean("batteryLowSpeak", false)&& pRef.getBoolean("isBatteryAnnounce", false)
                            ) {
                                message = "Battery low. Please connect your charger";

                                audioManager = (AudioManager) context
                                        .getSystemService(Context.AUDIO_SERVICE);
                                if(++announceCount==1){
                                    savedVolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                }
                                savedRingerMode = audioManager.getRingerMode();
                                int maxVolume = audioManager
                                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                speechVolume = maxVolume-1;
                                if (tts != null) tts.shutdown();
                                tts = new TextToSpeech(context,
                                        DalbelixBatteryAnnounceService.this);
                            }

                        }
                    }
                }
            }
        };
    /**
     * savedVolume is the music-stream volume that onUtteranceCompleted writes back once speech
     * ends.
     */
    public int savedVolume ,speechVolume ;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only an intent whose "turnOff" extra equals "turnOff" stops the service. Any other start,
     * including the null intent of a sticky restart, leaves it running, and START_STICKY asks the
     * system to recreate it after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if  (intent != null) {
            if (intent.getExtras() != null) {
                if ("turnOff".equals(intent.getStringExtra("turnOff"))) {
                    stopSelf();

                }
            }
        }
        return START_STICKY;
    }

    /**
     * On API 26 and above, creates the "CHANNEL_ID" channel with IMPORTANCE_NONE and promotes the
     * service with notification id 12. Below API 26, the service is not put in the foreground.
     */
    private void showForegroundNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "CHANNEL_ID");

            String CHANNEL_ID = "CHANNEL_ID";
            notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, "Notification", importance);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.techlauncer_small);
            notificationBuilder.setContentTitle("Monitoring battery");
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.build();

            mNotification  = notificationBuilder.build();
            startForeground(12, mNotification);

        }
    }

    /**
     * The notification is shown before the receiver is registered, so the sticky battery state
     * delivered on registration arrives while the service is already in the foreground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();

        IntentFilter filter = new IntentFilter();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once.
        // ACTION_POWER_CONNECTED carries none of the battery extras, so the defaults read in
        // onReceive apply to it and it announces nothing.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(batteryReceiver, filter);
    }

    /**
     * Clearing the counter means the next announcing broadcast captures the music volume afresh.
     */
    @Override
    public void onDestroy() {
        announceCount=0;
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        super.onDestroy();
    }

    /**
     * Invoked by the engine when the utterance tagged "stringId" in speakText finishes. Resetting
     * announceCount lets the next announcement read the volume again. Flag 0 restores the volume
     * without showing volume UI, and any exception during shutdown or restore is printed rather
     * than thrown from the callback.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        announceCount=0;
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }

            if (audioManager != null) {
                audioManager.setRingerMode(savedRingerMode);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,savedVolume,0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInit(int status) {
        // SUCCESS marks the engine as ready, then chooses the language before anything is spoken.
        if (status == TextToSpeech.SUCCESS) {
            // The engine is ready, so the announcers may speak.
            ServiceReadyState.ready.set(true);
            int result = TextToSpeech.ERROR;
            try {
                // Example: "de" maps to Locale.GERMANY through languageToLocale, and an unknown
                // code such as "xx" falls back to Locale.US. If the lookup throws, English is set
                // instead.
                if (pRef.getString("speakingLocale", "us") != null) {
                    String localeCode = pRef.getString("speakingLocale", "us");
                    if (localeCode != null) {
                        result = tts.setLanguage(languageToLocale(localeCode));
                    } else {
                        result = tts.setLanguage(Locale.ENGLISH);
                    }
                } else {
                    result = tts.setLanguage(Locale.ENGLISH);
                }
            } catch (Exception e) {
                result = tts.setLanguage(Locale.ENGLISH);
                e.printStackTrace();
            }

            tts.setOnUtteranceCompletedListener(this);
            // Speaks only when the chosen language has data and is supported by the engine.
            if (result != TextToSpeech.LANG_MISSING_DATA
                    && result != TextToSpeech.LANG_NOT_SUPPORTED) {

                // The master switch is checked again because it can change between the broadcast
                // and the moment the engine finishes starting.
                if (pRef.getBoolean("isBatteryAnnounce", false)) {

                    Boolean canAnnounceOutside = false;
                    // Silent and vibrate modes each need their own opt-in
                    // preference. Any other mode always allows speech.
                    if(savedRingerMode==AudioManager.RINGER_MODE_SILENT){
                        if(pRef.getBoolean("AnnouncewhileSilentModeBat",false)) {
                            canAnnounceOutside = true;
                        }
                    }else if(savedRingerMode==AudioManager.RINGER_MODE_VIBRATE){
                        if(pRef.getBoolean("AnnouncewhileVibrateModeBat",false)) {
                            canAnnounceOutside = true;
                        }
                    }else {
                        canAnnounceOutside =true;
                    }
                    if(canAnnounceOutside) {
                        speakText(message);
                    }
                }
            }
        } else if (status == TextToSpeech.ERROR) {

            Log.i("iaminn", "notiiiiiii  successss = errrorrrrrrrrr "
                    + DebugConstants.status);
        }
    }

    /**
     * Returns without speaking until the shared ready flag is set. QUEUE_FLUSH drops anything
     * still queued, and the fixed utterance id is what lets onUtteranceCompleted fire.
     */
    private void speakText(String text) {

        if (!ServiceReadyState.ready.get()){
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");

        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    /**
     * Maps the stored two-letter preference code to a Locale. Codes without a country constant get
     * a language-only Locale, and any unlisted code gives Locale.US.
     */
    private Locale languageToLocale(String localeCode) {
        switch (localeCode) {
            case "us":
                return Locale.US;
            case "de":
                return Locale.GERMANY;
            case "fr":
                return Locale.FRANCE;
            case "ja":
                return Locale.JAPAN;
            case "it":
                return Locale.ITALY;
            case "zh":
                return Locale.CHINA;
            case "pt":
                return new Locale("pt");
            case "tr":
                return new Locale("tr");
            case "ru":
                return new Locale("ru");
            case "hi":
                return   new Locale("hi");
        }

        return Locale.US;
    }
}
