/*
 * Speaks an incoming caller's name aloud, over and over, while running as a foreground service,
 * and can blink the camera flash at the same time. An intent with the "start" extra resolves the
 * caller's name from contacts, uses the "AnnouncerList" preference to decide whether to announce,
 * may start FlashThread, and builds a TextToSpeech engine whose init callback posts speakRunnable
 * on the main-thread handler. Each finished utterance posts the next one, so the announcement
 * repeats until an intent without "start" removes the pending runnable, shuts the engine down and
 * stops the service two seconds later. onDestroy releases the wake lock, the engine, the raised
 * music volume and the camera, and clears serviceRunning so the flash thread ends.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.io.IOException;
import java.util.Locale;

import database.AnnouncerDatabase;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

public class TTS_Service extends Service {
    // Text-to-speech engine
    private TextToSpeech tts;

    // Delay before the first announcement is spoken
    int announceDelay = 600;

    // Flashlight support
    private static boolean torchOn;
    /**
     * These fields are static, so the camera, its parameters and the wake lock outlive one service
     * instance; releaseCamera and toggleTorch synchronize on the service instance when touching
     * them.
     */
    private static Camera.Parameters cameraParams;
    private static PowerManager.WakeLock wakeLock;
    Handler handler;
    /**
     * Rebuilt on each start intent so it captures that intent's extras; it reads shouldAnnounce,
     * callerName, prefs and tts from the fields when it runs, not when it is built.
     */
    Runnable speakRunnable;

    // Foreground service notification plumbing for Android 8+
    Notification foregroundNotification;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    // Runtime and state
    String callerName;
    AudioManager audioManager;
    SharedPreferences prefs;
    private static Camera camera;
    /**
     * Starts false; for AnnouncerList 1 or 2 with an empty number, or for any other stored value,
     * the switch leaves whatever the previous start set.
     */
    boolean shouldAnnounce = false;
    /**
     * Volatile because FlashThread reads it on its own thread while onDestroy clears it on the
     * main thread.
     */
    volatile boolean serviceRunning = true;
    // Set when a muted music stream was raised for the announcement; onDestroy mutes it again.
    boolean musicRaised;

    // ---------- Helpers ----------

    /**
     * Check if "READ_CONTACTS" is granted.
     */
    private boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fast contact existence check by phone number (projection-limited).
     */
    private boolean contactExists(Context context, String number) {
        // Uri.encode escapes characters such as '+' and '#' so the whole number stays one path
        // segment of the lookup URI.
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        final String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        boolean hasContact = false;
        try {
            Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
            if (cursor != null) {
                try {
                    // Only whether a first row exists matters; the projected columns are never
                    // read.
                    hasContact = cursor.moveToFirst();
                    if (hasContact) {
                        Log.i("contactExists", "contactExists: true");
                        // The finally block still closes the cursor before this return takes
                        // effect.
                        return hasContact;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // A failed query counts as no contact, so AnnouncerList mode 2 would then announce the
            // call.
            e.printStackTrace();
        }
        Log.i("contactExists", "contactExists: " + hasContact);
        return hasContact;
    }

    /**
     * Map generic 2-letter codes to specific Locales for TTS.
     */
    private Locale localeForCode(String label) {
        // Codes not listed, including "us", fall to the default and give US English; some codes
        // map to a language-only Locale, others to a country Locale such as France.
        switch (label) {
            case "tr":
                return new Locale("tr");
            case "fr":
                return Locale.FRANCE;
            case "hi":
                return new Locale("hi");
            case "pt":
                return new Locale("pt");
            case "de":
                return Locale.GERMANY;
            case "it":
                return Locale.ITALY;
            case "ja":
                return Locale.JAPAN;
            case "zh":
                return Locale.CHINA;
            case "ru":
                return new Locale("ru");
            case "us":
            default:
                return Locale.US;
        }
    }

    // ---------- Torch / Camera ----------

    private void startFlashlight() {
        // The wake lock is made once and kept in a static field, so later flash runs reuse the
        // same lock.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myApp:NotifFlashlight");
            }
        }
        // Held while blinking; onDestroy releases it.
        if (wakeLock != null) wakeLock.acquire();
        // A preview on an offscreen SurfaceTexture is started so the torch can be driven through
        // camera parameters without any visible view.
        camera = Camera.open();
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    /**
     * Nulls the static camera after release, so a second call, first from FlashThread and then
     * from onDestroy, does nothing.
     */
    private synchronized void releaseCamera() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fresh parameters each time and switches between torch and off based on torchOn; a full
     * run of 40 toggles returns torchOn to its starting value.
     */
    private synchronized void toggleTorch() {
        if (camera != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            torchOn = !torchOn;
        }
    }

    /**
     * Alternating flash loop powered by a Thread; blinks while the service is running.
     */
    private class FlashThread extends Thread {
        /**
         * Twenty on/off pairs make 40 toggles with 300 ms between them, that is 39 × 300 = 11.7
         * seconds of blinking if the service keeps running.
         */
        int iterations = 20;
        int intervalMs = 300;

        @Override
        public void run() {
            try {
                startFlashlight();
                int toggles = iterations * 2;
                // serviceRunning is checked before each toggle, so onDestroy stops the blinking
                // within one 300 ms interval.
                while (toggles > 0 && serviceRunning) {
                    toggleTorch();
                    // There is no sleep after the last toggle, so the camera is released right
                    // away.
                    if (--toggles != 0) Thread.sleep(intervalMs);
                }
                releaseCamera();
            } catch (Exception ignored) {
                // Any failure, such as a camera error or an interrupt during sleep, still releases
                // the camera.
                releaseCamera();
            }
        }
    }

    // ---------- Caller ID lookup ----------

    /**
     * Look up display name for a phone number; fall back to the number if not found.
     */
    @SuppressLint("Range")
    public String lookupContactName(Context context, String phoneNumber) {
        // Without READ_CONTACTS the number itself comes back, which onStartCommand treats as an
        // unknown caller.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return phoneNumber;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        String contactName = phoneNumber;
        try {
            if (cr != null) {
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));
                String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
                cursor = cr.query(uri, projection, null, null, null);
                if (cursor == null) {
                    return contactName;
                } else {
                    // Only the first matching row's name is used when several contacts share the
                    // number.
                    if (cursor.moveToFirst()) {
                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    }
                    if (!cursor.isClosed()) cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null DISPLAY_NAME falls back to the number; since the caller compares the result with
        // the number, a contact whose name equals its number is also announced as unknown.
        return contactName != null ? contactName : phoneNumber;
    }

    // ---------- Service lifecycle ----------

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CallServiceTesting", "TTS started");
        // Promotes the service to foreground as soon as it is created, before any start intent is
        // handled.
        startForegroundNotification();
    }

    // Schedule the announcement: 2s after an utterance finished, otherwise after announceDelay
    private void scheduleSpeech(boolean delayed) {
        if (delayed) {
            handler.postDelayed(speakRunnable, 2000);
            return;
        }
        // announceDelay is 600 ms, or 6500 ms with the AnnounceDelay preference; this runs from
        // the TTS init callback, so the wait counts from engine readiness, not from the start
        // intent.
        handler.postDelayed(speakRunnable, announceDelay);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A Handler built with no arguments uses the looper of the calling thread, which here is
        // the main thread. It is made once, so a later stop removes what an earlier start queued.
        if (handler == null) handler = new Handler();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Read user options configured in settings screen
        prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);

        // Cleared on each start so no name from an earlier call survives; every branch below sets
        // it again.
        callerName = null;

        // Resolve the caller's name from contacts; fall back to announcing the number
        if (intent.getStringExtra("number") != null && intent.getStringExtra("number").length() > 0) {
            callerName = lookupContactName(TTS_Service.this, intent.getStringExtra("number"));
            // lookupContactName returns the number itself on no match, no permission or a null
            // name, so equality means unknown; for example "5551234" with no contact becomes "An
            // Unknown Number 5551234".
            if (callerName.equals(intent.getStringExtra("number"))) {
                callerName = "An Unknown Number " + intent.getStringExtra("number");
            }
        } else {
            // A missing or empty number gives this fixed text, which ends in a space.
            callerName = "An Unknown Number ";
        }

        // Optional longer delay before the first announcement
        announceDelay = prefs.getBoolean("AnnounceDelay", false) ? 6500 : 600;

        /*
        AnnouncerList:
        0 = Announce for all calls
        1 = Announce only for numbers stored in AnnouncerDatabase
        2 = Announce only for numbers not saved in contacts
        */
        if (intent.getBooleanExtra("start", false)) {
            // Any stored value other than 0, 1 or 2 matches no case and leaves shouldAnnounce
            // unchanged.
            switch (prefs.getInt("AnnouncerList", 0)) {
                case 1:
                    try {
                        Log.i("contactExists", "contactExists: 1");
                        AnnouncerDatabase database = new AnnouncerDatabase(TTS_Service.this);
                        if (intent.getStringExtra("number") != null && intent.getStringExtra("number").length() > 0) {
                            // Checks the raw number, its formatted form, and a suffix without the
                            // first four characters. For example, "+4412345678" gives "2345678".
                            // A number of four characters or fewer has no such suffix, so it needs
                            // an exact match.
                            shouldAnnounce = database.contains(intent.getStringExtra("number"))
                                    || database.contains(PhoneNumberUtils.formatNumber(intent.getStringExtra("number")))
                                    || (intent.getStringExtra("number").length() > 4 && database.containsSuffix(intent.getStringExtra("number").substring(4)));
                        }
                    } catch (Exception e) {
                        // A database error is rethrown unchecked and leaves onStartCommand before
                        // the flash or TTS is set up.
                        throw new RuntimeException(e);
                    }
                    break;

                case 2:
                    Log.i("contactExists", "contactExists: 2");
                    if (intent.getStringExtra("number") != null && intent.getStringExtra("number").length() > 0) {
                        // Without READ_CONTACTS no caller counts as unsaved, so mode 2 then
                        // announces nothing.
                        if (hasContactsPermission(TTS_Service.this)) {
                            shouldAnnounce = !contactExists(TTS_Service.this, intent.getStringExtra("number"));
                        } else {
                            shouldAnnounce = false;
                        }
                    }
                    break;

                case 0:
                    shouldAnnounce = true;
                    break;
            }

            try {
                if (prefs.getBoolean("flashAlertCaller", false)) {
                    // The flash runs on its own thread so its sleeps do not block the main thread;
                    // it starts whether or not shouldAnnounce is true.
                    new FlashThread().start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Initialize TTS with saved pitch/speed and selected language
            tts = new TextToSpeech(TTS_Service.this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // speakRunnable below is assigned before onStartCommand returns, so it is in
                    // place by the time scheduleSpeech posts it from here.
                    if (status == TextToSpeech.SUCCESS) {
                        try {
                            // Pitch and rate default to 1.0, the engine's normal values; a failure
                            // here is logged and does not stop the announcement.
                            tts.setPitch(prefs.getFloat("pitch", 1.0f));
                            tts.setSpeechRate(prefs.getFloat("speed", 1.0f));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int language = TextToSpeech.LANG_AVAILABLE;
                        try {
                            if (prefs.getString("speakingLocale", "us") != null) {
                                String label = prefs.getString("speakingLocale", "us");
                                if (label != null) {
                                    language = tts.setLanguage(localeForCode(label));
                                } else {
                                    language = tts.setLanguage(Locale.US);
                                }
                            } else {
                                language = tts.setLanguage(Locale.US);
                            }
                            // A missing or unsupported language skips scheduling, so nothing is
                            // spoken for this start; other results, such as a country-variant
                            // fallback, go ahead.
                            if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.d("TTS", "This Language is not supported");
                            } else {
                                scheduleSpeech(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("TestingTTSService", "Error : " + e.getMessage());
                        }
                        // The listener is set after the first run is posted, but that run fires at
                        // least 600 ms later, so the listener is already set when the first
                        // utterance ends.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                Log.d("TextToSpeechTesting", "On Start");
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // Each completed utterance posts another, so the name repeats
                                // every utterance plus 2 seconds until the runnable is removed and
                                // the engine shut down.
                                scheduleSpeech(true);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                // An error posts nothing, so the repetition ends after a failed
                                // utterance.
                                Log.d("TextToSpeechTesting", "On Error");
                            }
                        });

                    } else {
                        Log.d("TestingTTSService", "Initilization Failed!");
                    }
                }
            });

            speakRunnable = new Runnable() {
                @Override
                public void run() {
                    if(shouldAnnounce) {
                        switch (audioManager.getRingerMode()) {
                            case AudioManager.RINGER_MODE_SILENT:
                                Log.d("TestingTTSService", "Silent : " + prefs.getBoolean("AnnouncewhileSilentMode", false));
                                if (prefs.getBoolean("AnnouncewhileSilentMode", false)) {
                                    int currentLevel = 0;
                                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    currentLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // A muted music stream is raised to four steps below its
                                    // maximum, e.g. a maximum of 15 gives 11, and musicRaised lets
                                    // onDestroy mute it again; a nonzero level is set to itself
                                    // and left as it was.
                                    if (currentLevel == 0) {
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - 4, 0);
                                        musicRaised = true;
                                    } else {
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentLevel, 0);
                                    }
                                    // The intent's prefixText extra only decides whether to speak;
                                    // the spoken prefix comes from the prefixText preference,
                                    // giving for example "An Unknown Number 5551234 is calling
                                    // you" after that prefix.
                                    if (intent.getStringExtra("prefixText") != null && intent.getStringExtra("prefixText").length() > 0
                                            && callerName.length() > 0) {
                                        // QUEUE_FLUSH drops anything still queued, so each repeat
                                        // replaces rather than stacks; the fixed utterance id is
                                        // what onDone receives.
                                        tts.speak(prefs.getString("prefixText", "") + callerName + " is calling you",
                                                TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                    }
                                }
                                break;
                            // Normal ringer mode speaks without any preference, while silent and
                            // vibrate modes each need their own preference.
                            case AudioManager.RINGER_MODE_NORMAL:
                                Log.d("TestingTTSService", "Normal");
                                if (intent.getStringExtra("prefixText") != null && intent.getStringExtra("prefixText").length() > 0
                                        && callerName.length() > 0) {
                                    tts.speak(prefs.getString("prefixText", "") + callerName + " is calling you",
                                            TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                }
                                break;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                Log.d("TestingTTSService", "Vibrate : " + prefs.getBoolean("AnnouncewhileVibrateMode", false));
                                // Unlike silent mode, vibrate mode leaves the music volume
                                // untouched.
                                if (prefs.getBoolean("AnnouncewhileVibrateMode", false)) {
                                    if (intent.getStringExtra("prefixText") != null && intent.getStringExtra("prefixText").length() > 0
                                            && callerName.length() > 0) {
                                        tts.speak(prefs.getString("prefixText", "") + callerName + " is calling you",
                                                TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                    }
                                }
                                break;
                        }
                    }
                }
            };

        } else {
            // If no start intent has created the engine, a stop intent only schedules stopSelf.
            if (tts != null && handler != null) {
                handler.removeCallbacks(speakRunnable);
                // Stop and shutdown TTS engine
                tts.stop();
                tts.shutdown();
            }
            // Give playback a moment to finish, then stop the service
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stopSelf leads to onDestroy, which releases the flash, the wake lock and any
                    // volume change.
                    stopSelf();
                }
            }, 2000);
        }

        // Not restarted after the system kills it: a restart would come without the call's intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Released only while held, because releasing an unheld wake lock throws.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // Always safely stop TTS on destroy
        if (tts != null) {
            if (handler != null) {
                handler.removeCallbacks(speakRunnable);
            }
            // Stop and shutdown TTS engine
            tts.stop();
            tts.shutdown();
        }
        // Cleared after TTS shutdown; FlashThread sees it at its next loop check and releases the
        // camera.
        serviceRunning = false;
        if (musicRaised) {
            // Flags 0 mean no volume panel is shown while the stream is muted again.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        try {
            if (camera != null) {
                // Synchronized with toggleTorch, so the camera is not released while it is in use.
                releaseCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private void startForegroundNotification() {
        // Below API 26 no channel is made and startForeground is not called, so there the service
        // runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Foreground service notification for Android O+
            notificationBuilder = new NotificationCompat.Builder(TTS_Service.this, "CHANNEL_ID");

            notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel;

            // Creating a channel whose id already exists does not duplicate it, so repeating this
            // on each onCreate is harmless.
            channel = new NotificationChannel("CHANNEL_ID", "Notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.techlauncer_small);
            notificationBuilder.setContentTitle("Call Announcer");
            notificationBuilder.setContentText("Announcing");
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOnlyAlertOnce(true);

            notificationBuilder.build();
            int notifyID = 128;
            foregroundNotification = notificationBuilder.build();
            // startForeground needs a nonzero notification id; this id and notification stay shown
            // while the service runs in the foreground.
            startForeground(notifyID, foregroundNotification);
        }
    }
}
