/*
 * Foreground service that speaks the incoming caller's contact name, or the number when no contact
 * matches, through TextToSpeech, and can blink the camera torch. onCreate posts the ongoing
 * notification and starts TTS. Once TTS initialises, it applies the saved locale, pitch and rate,
 * may announce once depending on ringer mode and preferences, and installs a progress listener. A
 * start action containing mainServ runs startAnnouncing once; it posts repeatRunnable, and each
 * finished utterance reposts it after announceDelay. The number comes from the static
 * DalbelixIncomingCallReceiver.incomingNumber. Screen-off, a stopServ action or a cleared
 * serviceActive schedule stopSelf two seconds later, and onDestroy restores volume and releases
 * torch, wake lock, receiver and TTS.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.DalbelixIncomingCallReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import androidx.core.app.NotificationCompat;

public class DalbelixCallService  extends Service implements TextToSpeech.OnUtteranceCompletedListener {

    /**
     * Read by announceCaller: while false, each lookup schedules stopSelf instead of speaking.
     * Being static, it is shared by every instance and visible to other classes.
     */
    public static boolean serviceActive = true;
    NotificationCompat.Builder notificationBuilder;
    Notification notification;
    NotificationManager notificationManager;

    private SharedPreferences prefs;
    Handler announceHandler;
    AudioManager audioManager;
    Handler repeatHandler;

    private TextToSpeech tts;
    private TextToSpeech secondTts;

    BroadcastReceiver screenOffReceiver;

    Runnable speakRunnable;

    /**
     * Cleared by onDestroy. FlashThread checks it before each toggle, and volatile makes that
     * write visible to the thread.
     */
    volatile boolean flashEnabled = true;
    /**
     * The camera, parameters, torch state and wake lock are static, so they outlive a single
     * service instance; stopFlashlight nulls the camera after releasing it.
     */
    private static Camera flashCamera;
    private static Camera.Parameters cameraParameters;
    private static boolean flashOn;
    private static PowerManager.WakeLock wakeLock;

    /**
     * Milliseconds between the end of one utterance and the next repeat. initTextToSpeech sets
     * 6500 when the AnnounceDelay preference is on, otherwise 3500.
     */
    int announceDelay = 3500;

    /**
     * Set false by repeatRunnable when AnnounceRepeat is off; from then on the runnable returns at
     * once, ending the repeat loop.
     */
    private boolean repeating = true;

    /**
     * Guards startAnnouncing so a second start command posts no second repeat loop and starts no
     * second FlashThread.
     */
    boolean notStarted = true;

    // The music volume before silent-mode announcing raised it; onDestroy puts it back.
    int musicVolume = -1;

    /**
     * One step of the announce loop: startAnnouncing posts it after 10 ms, and onDone reposts it
     * after each utterance. It acts only below Android 9 (API 28). With AnnounceRepeat off it
     * still announces once but clears repeating, so the next post does nothing. A null
     * incomingNumber skips the announcement, so no utterance finishes and nothing reposts it.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {

                if ((repeating) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {

                    Log.i("inRepeat", "run: YESSSSSSS"+DalbelixIncomingCallReceiver.incomingNumber);
                    if (prefs.getBoolean("AnnounceRepeat", true)) {
                        repeating = true;
                        if(DalbelixIncomingCallReceiver.incomingNumber==null)
                            return;
                        announceCaller(DalbelixIncomingCallReceiver.incomingNumber);

                    } else {
                        repeating = false;
                        if(DalbelixIncomingCallReceiver.incomingNumber==null)
                            return;
                        announceCaller(DalbelixIncomingCallReceiver.incomingNumber);
                    }
                }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; work arrives through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        initTextToSpeech();

    }


    /**
     * Runs only on Android 8 (API 26) and above. It creates the high-importance channel the
     * builder names, then makes the service foreground with an ongoing, alert-once notification
     * using the custom layout. Below API 26 the service is not made foreground.
     */
    private void startForegroundNotification() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.call_servicenoti_layout);

            notificationBuilder = new NotificationCompat.Builder(this, "CHANNEL_ID");

            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notiChannel = new NotificationChannel("CHANNEL_ID", "Notification", NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose ID already exists does not add a second one, so repeated
            // onCreate calls leave a single channel.
            notificationManager.createNotificationChannel(notiChannel);

            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.techlauncer_small);
            notificationBuilder.setContentTitle("Announcer running");
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setCustomContentView(notificationLayout);
            notificationBuilder.build();

            notification = notificationBuilder.build();

            // Then start to the foreground
            startForeground(414, notification);

        }
    }

    /**
     * Registered in initTextToSpeech. On screen off it silences any speech in progress and
     * schedules the service to stop two seconds later.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (tts != null && tts.isSpeaking()) {

                    try {
                        tts.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopSelfDelayed();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {

            // A null intent or action is ignored. The action is matched with contains for mainServ
            // but exactly for stopServ.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().contains("mainServ")) {

                    startAnnouncing();

                } else if (intent.getAction().equals("stopServ")) {

                    stopSelfDelayed();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Maps the saved two-letter code to a TTS locale. Unknown codes, including the preference
     * default "default", fall back to Locale.US. Example: "fr" gives Locale.FRANCE, and "pt" gives
     * a language-only Portuguese locale.
     */
    private Locale localeFor(String code) {
        switch (code) {
            case "us":
                return Locale.US;
            case "fr":
                return Locale.FRANCE;
            case "it":
                return Locale.ITALY;
            case "de":
                return Locale.GERMANY;
            case "pt":
                return new Locale("pt");
            case "ja":
                return Locale.JAPAN;
            case "zh":
                return Locale.CHINA;
            case "hi":
                return new Locale("hi");
            case "ru":
                return new Locale("ru");
            case "tr":
                return new Locale("tr");
            default:
                return Locale.US;
        }
    }


    private void initTextToSpeech() {

        // onCreate runs on the main thread, so this handler posts to the main looper.
        announceHandler = new Handler();

        try {

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);

        } catch (Exception e) {

            e.printStackTrace();

        }

        Log.d("CallServiceTesting", "initialAnnounce");

        try {

            // TTS binds to its engine asynchronously, so onInit below may run after onStartCommand
            // has already handled the start action.
            tts = new TextToSpeech(DalbelixCallService.this, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {

                    if (status == TextToSpeech.SUCCESS) {
                        int result = 0;

                        try {


                            // The saved code picks the language; if reading or setting it throws,
                            // the catch falls back to Locale.ENGLISH.
                            if (prefs.getString("speakingLocale", "default") != null) {

                                String locale = prefs.getString("speakingLocale", "default");

                                if (locale != null) {

                                    result = tts.setLanguage(localeFor(locale));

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
                        try {

                            // Pitch and rate come from preferences, with 1.0 as the normal value
                            // for both.
                            tts.setPitch(prefs.getFloat("pitch", 1.0f));
                            tts.setSpeechRate(prefs.getFloat("speed", 1.0f));

                        } catch (Exception e) {

                            e.printStackTrace(); // Print the full stack trace
                        }

                        // If the chosen language is missing or unsupported, no initial
                        // announcement is made, but the progress listener below is still
                        // installed.
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        } else {



                            Log.i("SendBroadcast2Normal", "Sent2 yessssNOtttt"+DalbelixIncomingCallReceiver.incomingNumber);


                            // This one-off announcement reads call with default false, while
                            // startAnnouncing reads it with default true, so with no saved value
                            // only the repeat loop announces.
                            if (prefs.getBoolean("call", false)) {

                                // The ringer mode decides whether to announce: normal mode always,
                                // silent and vibrate only when their own preference is on. Each
                                // path calls announceCaller only up to API 28, and announceCaller
                                // itself speaks only below API 28, so on API 28 the lookup runs
                                // but nothing is spoken.
                                int ringerMode = audioManager.getRingerMode();

                                switch (ringerMode) {


                                    case AudioManager.RINGER_MODE_NORMAL:
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

                                            announceCaller(DalbelixIncomingCallReceiver.incomingNumber);

                                        }

                                        break;


                                    case AudioManager.RINGER_MODE_SILENT:

                                        if (prefs.getBoolean("AnnouncewhileSilentMode", false)) {

                                            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                                            // Raises music volume to one step below maximum (for
                                            // example 15 becomes 14); onDestroy restores it.
                                            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVol - 1), 0);

                                            if (prefs.getBoolean("AnnouncewhileSilentMode", false)) {

                                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                                    announceCaller(DalbelixIncomingCallReceiver.incomingNumber);
                                                }

                                                Log.d("Send Broadcast2 silent", "Sent2");

                                            }


                                        }

                                        break;

                                    case AudioManager.RINGER_MODE_VIBRATE:

                                        if (prefs.getBoolean("AnnouncewhileVibrateMode", false) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)) {

                                            announceCaller(DalbelixIncomingCallReceiver.incomingNumber);

                                        }

                                        break;

                                }
                            }
                        }
                        // Only utterances spoken with an utterance ID reach onDone; announceCaller
                        // passes MessageId, so its announcements do.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                            @Override
                            public void onStart(String utteranceId) {
                            }

                            @Override
                            public void onDone(String utteranceId) {

                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

                                    // onDone runs on a TTS thread; posting through repeatHandler,
                                    // created in startAnnouncing, moves the repeat onto that
                                    // handler's thread. On API 28 the repost still happens, but
                                    // repeatRunnable's own below-28 check makes it return.
                                    repeatHandler.postDelayed(repeatRunnable, announceDelay);

                                }

                            }

                            @Override
                            public void onError(String utteranceId) {
                            }
                        });

                    }
                }

            });

        } catch (Exception e) {

            e.printStackTrace();
        }

        try {

            // Registered in code because the system delivers ACTION_SCREEN_OFF only to receivers
            // registered at runtime, not in the manifest.
            screenOffReceiver = new ScreenOffReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            registerReceiver(screenOffReceiver, filter);

        } catch (Exception e) {

            e.printStackTrace();

        }
        // Example: with AnnounceDelay on, onDone waits 6500 ms before the next repeat; otherwise
        // it waits 3500 ms.
        announceDelay = (prefs.getBoolean("AnnounceDelay", false)) ? 6500 : 3500;

        // On Android 10 (API 29) and above this speaks a fixed sentence through secondTts with
        // QUEUE_FLUSH; onDestroy removes it from announceHandler.
        speakRunnable = new Runnable() {

            @Override
            public void run() {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                    try {

                        String message = "Jordan Blake" + " is calling you";

                        secondTts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");

                    } catch (Exception e) {

                        e.printStackTrace(); // Print the full stack trace
                    }

                }

            }


        };
    }

    @Override
    public void onDestroy() {
        // Teardown order: release the wake lock, clear flashEnabled so FlashThread leaves its
        // loop, restore the volume and release the camera. Then stop the repeat loop and the
        // screen-off receiver, and only then shut TTS down, so no pending repeat calls speak on a
        // shut-down engine.
        try {

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            Log.i("servDestroy", "onDestroy: destroyed ");

            flashEnabled = false;
            // -1 means silent-mode announcing never raised the volume, so there is nothing to
            // restore.
            if (musicVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
            }
            try {
                if (flashCamera != null) {
                    // Synchronized with toggleFlashlight, so the camera is not released while it
                    // is in use.
                    stopFlashlight();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            try {
                if (repeatHandler != null && repeatRunnable != null) {
                    repeatHandler.removeCallbacks(repeatRunnable);
                }
                // Shares the try with removeCallbacks; if unregistering throws, the exception is
                // only logged.
                unregisterReceiver(screenOffReceiver);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (tts != null) {
                // stop drops queued speech before shutdown releases the engine.
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();


        }




        if (announceHandler != null) {
            announceHandler.removeCallbacks(speakRunnable);
        }

        if (secondTts != null) {
//Close the second TTS object
            secondTts.stop();
            secondTts.shutdown();
        }

        super.onDestroy();
    }

    public void startAnnouncing() {
        try {
            // Runs on the first call only, and nothing in this class sets notStarted back to true,
            // so an instance runs at most one repeat loop and one flash sequence.
            if(notStarted ){
                notStarted  = false;
            Log.d("CallServiceTesting", "Yes");

            if (prefs.getBoolean("call", true)) {

                try {

                    repeatHandler = new Handler();

                    // The 10 ms delay runs the first announcement on a later pass of the handler's
                    // looper rather than inside onStartCommand.
                    repeatHandler.postDelayed(repeatRunnable, 10);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {

                    if (prefs.getBoolean("flashAlertCaller", false)) {


                        // The blink loop sleeps between toggles, so it runs on its own thread
                        // instead of the main thread.
                        new FlashThread().start();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on FlashThread. It creates the partial wake lock once, keeps it in a static field, and
     * acquires it so the CPU keeps running with the screen off; onDestroy releases it.
     */
    private void startFlashlight() {

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:NotifFlashlight");
            }
        }
        // Held while blinking; onDestroy releases it.
        if (wakeLock != null) wakeLock.acquire();

        // Camera.open() opens the first back-facing camera. An off-screen SurfaceTexture gives
        // startPreview a surface, and toggleFlashlight then switches the torch on the previewing
        // camera.
        flashCamera = Camera.open();
        try {
            flashCamera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        flashCamera.startPreview();
    }

    /**
     * Synchronized with toggleFlashlight so a toggle never touches a released camera. Nulling the
     * field turns repeat calls and later toggles into no-ops.
     */
    private synchronized void stopFlashlight() {

        try {
            if (flashCamera != null) {
                flashCamera.stopPreview();
                flashCamera.release();
                flashCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    private void stopSelfDelayed() {

        // new Handler() binds to the calling thread's looper, so the caller must be on a looper
        // thread such as the main thread; stopSelf runs two seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 2000); // 2000 milliseconds = 2 seconds
    }


    /**
     * Reads the current parameters, switches between TORCH and OFF according to flashOn, then
     * records the new state. Does nothing once stopFlashlight has nulled the camera.
     */
    private synchronized void toggleFlashlight() {
        if (flashCamera != null) {
            cameraParameters = flashCamera.getParameters();

            cameraParameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);

            flashCamera.setParameters(cameraParameters);
            flashOn = !flashOn;
        }
    }

    /**
     * Blinks the torch blinkCount times. Example: 20 blinks give 40 toggles with 300 ms sleeps
     * between them but not after the last, so 39 × 300 = 11700 ms, and the even count leaves
     * flashOn where it started. Clearing flashEnabled breaks out before the next toggle, and the
     * camera is released on both normal and failing exits.
     */
    private class FlashThread extends Thread {
        int blinkCount = 20;

        int blinkDelay = 300;


        public FlashThread() {
        }

        @Override
        public void run() {
            try {

                int count = blinkCount * 2;
                startFlashlight();

                while (count > 0) {
                    if (flashEnabled) {

                        toggleFlashlight();
                        if (!(count == 1)) {
                            Thread.sleep(blinkDelay);
                        }
                        count--;

                    } else {
                        break; // Exit the loop if flashEnabled is false
                    }
                }

                stopFlashlight();


            } catch (Exception ignored) {
                stopFlashlight();
            }


        }
    }


    @Override
    public void onUtteranceCompleted(String utteranceId) {

    }

    /**
     * Looks the number up in the contacts provider and speaks either the display name or the
     * unknown-number message. Each message starts with the prefixText preference and is sent with
     * utterance ID MessageId, so onDone can repost the repeat. A null number becomes "N.A", which
     * is non-empty, so it is announced as an unknown number.
     */
    public void announceCaller(String callerNumber) {

        String number = callerNumber != null ? callerNumber : "N.A";

        String contactName = null;

        try {

            // Uri.encode keeps characters such as + or # from breaking the appended path segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null){

                // Every matching row can speak, so a number stored under several contacts is
                // announced once per row, each QUEUE_FLUSH cutting off the one before.
                while (cursor.moveToNext()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                    if (!serviceActive) {

                        stopSelfDelayed(); // Stop the service if it's not active

                    } else {

                        if (contactName != null && contactName.length()>0) {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                                // A named contact is spoken only while shouldAnnounce is true. A
                                // row with an empty name takes the else branch, which speaks the
                                // unknown-number message only while shouldAnnounce is false.
                                if (DalbelixIncomingCallReceiver.shouldAnnounce) {
                                    // Prepare the utterance parameters for TTS
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                                    // Speak the caller's name using TTS
                                    tts.speak(prefs.getString("prefixText", "") + contactName + " is calling you.", TextToSpeech.QUEUE_FLUSH, map);
                                }
                            }

                        } else {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                                if (!DalbelixIncomingCallReceiver.shouldAnnounce) {
                                    // Prepare the utterance parameters for TTS
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                                    // Speak the unknown number using TTS
                                    tts.speak(prefs.getString("prefixText", "") + "An Unknown Number " + number + " is calling you.", TextToSpeech.QUEUE_FLUSH, map);
                                }
                            }

                        }

                    }

                }
                cursor.close();


            }


        } catch (Exception e) {
            e.printStackTrace();
        }




        // Fallback after the lookup: contactName stays null when no row matched or the query
        // threw, so the number is read out. Example: 5551234 with no contact gives prefixText +
        // "An Unknown Number 5551234 is calling you."
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            if (number.length() > 0 && contactName == null) {

                if (!serviceActive) {

                    stopSelfDelayed();

                } else {

                    // Prepare the utterance parameters for TTS
                    HashMap<String, String> map = new HashMap<>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                    // Speak the unknown number using TTS
                    tts.speak(prefs.getString("prefixText", "") + "An Unknown Number " + number + " is calling you.", TextToSpeech.QUEUE_FLUSH, map);

                }

            }


    }
}
}
