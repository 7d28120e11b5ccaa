/*
 * Runs as a foreground service that, on Android P and later, covers the screen with a full-screen
 * incoming-call overlay. The overlay can also flash the screen and the camera torch and speak the
 * caller's name aloud in a loop. onStartCommand reads the number and name from the intent and
 * posts the required notification. When the "start" extra is true it builds the overlay, uses the
 * "AnnouncerList" preference to decide whether to announce, loads the caller's image and wires the
 * answer and decline buttons. Otherwise it stops speech and removes the overlay two seconds later.
 * Every path that removes the overlay stops animations and speech first, then nulls windowManager,
 * overlayView and callLayout, so later paths skip removal.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.Observer;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import data.CallerData;
import database.AnnouncerDatabase;
import entities.CallerMediaItem;
import viewmodel.CallerDataViewModel;


public class ForeGroundStarter extends LifecycleService {
    /**
     * Static, so it is shared by every instance of the service. Together with overlayView being
     * non-null, it marks that an overlay is attached, and each removal path checks both before
     * calling removeViewImmediate.
     */
    private static WindowManager windowManager;
    /**
     * Root window added to the WindowManager. The inflated callLayout is placed inside it, and it
     * swallows the back key.
     */
    private ViewGroup overlayView;
    /**
     * The inflated call screen. Its child views are looked up from it before it is attached under
     * overlayView.
     */
    private ViewGroup callLayout;
    /**
     * Source of the saved per-number media items that the LiveData observer in onStartCommand
     * matches against the caller.
     */
    CallerDataViewModel callerViewModel;
    File mediaFile;
    /**
     * Set once a saved media item matches the caller. The fallback image is loaded only while this
     * is still false, and no shown code sets it back to false.
     */
    boolean mediaLoaded;
    RelativeLayout primaryButtons,secondaryButtons,userDataLayout,mainLayout;
    LottieAnimationView startCallAnim, endCallAnim;
    /**
     * Drives the screen-flash animation. stopTimerTask cancels it one second after it starts.
     */
    Timer flashTimer;
    AudioManager audioManager;
    /**
     * timerHandler is created on the main thread so that the Timer thread can post view work
     * through it.
     */
    Handler timerHandler,handler;
    /**
     * Filled from the intent only when a "callingName" extra is present. Otherwise they hold the
     * placeholders "..." and "Unknown".
     */
    String callingNumber = null, callingName = null;
    private  TextToSpeech tts;
    /**
     * Performs one announcement per run. scheduleSpeech posts it, and each finished utterance
     * posts it again.
     */
    Runnable speakRunnable;
    /**
     * The "SpeakCallerName" preferences. They hold the announcing mode, the prefix text, the TTS
     * pitch, speed and locale, and the flash and silent or vibrate options.
     */
    SharedPreferences prefs;
    /**
     * Read by FlashBlinkerThread from another thread, hence volatile. onDestroy clears it, so
     * later loop iterations skip toggling and sleeping and the thread reaches releaseCamera
     * quickly.
     */
    volatile boolean running =true;
    // The music volume before silent-mode announcing first raised it; onDestroy puts it back.
    int musicVolume = -1;
    SimpleDraweeView callerImage;
    TextView numberText, nameText;
    ImageView userImage;
    /**
     * 0 until the first flash Timer tick has posted the animation, then 1 for every later tick.
     */
    int animState =0;
    DraweeController imageController;
    TelecomManager telecomManager;
    Handler ttsHandler;
    /**
     * Decided once per start from the "AnnouncerList" mode. speakRunnable speaks only while it is
     * true, but the loop keeps rescheduling itself either way.
     */
    boolean announce =false;
    /**
     * Lazily supplies CallerData, which holds the flash flag and the default call-screen image
     * folder and name. onCreate fills it before any onStartCommand runs.
     */
    @Inject
    di.LazyProvider<CallerData> callerDataRef;
    @Override
    public void onCreate() {
        super.onCreate();
        ((DalbelixApp) getApplicationContext()).getAppComponent().inject(this);
    }
    @Override
    public void onDestroy() {
        // Both references are null after a button handler, the delayed stop or a failed addView
        // has already removed or dropped the overlay, so the view is never removed twice.
        if (windowManager != null && overlayView != null) {
            if (callerImage.getController() != null && callerImage.getController().getAnimatable() != null) {
                callerImage.getController().getAnimatable().stop();
            }
            startCallAnim.cancelAnimation();
            endCallAnim.cancelAnimation();
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
            }

            // removeViewImmediate detaches the window synchronously, before the references are
            // nulled.
            windowManager.removeViewImmediate(overlayView);
            windowManager = null;
            overlayView = null;
            callLayout = null;
        }

        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Log.d("ServiceTesting", "Destroyed");
        // The pending speakRunnable is removed after shutdown. Otherwise a queued run would call
        // speak on an engine that has already been shut down.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            if (ttsHandler != null) ttsHandler.removeCallbacks(speakRunnable);
        }
        running = false;
        // musicVolume stays -1 unless silent-mode announcing raised the volume, so the user's
        // volume is restored only when it was changed.
        if (musicVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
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

    /**
     * Static camera state is shared with FlashBlinkerThread and guarded by the synchronized
     * toggleTorch and releaseCamera on this instance.
     */
    private static Camera camera;
    /**
     * Created once, on the first openCamera, and reused afterwards because it is static.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Tracks the torch state so that each toggleTorch flips it. Example: false sets
     * FLASH_MODE_TORCH and becomes true, and the next call sets FLASH_MODE_OFF.
     */
    private static boolean torchOn = false;
    private static Camera.Parameters cameraParameters;

    /**
     * Acquires a partial wake lock so the CPU keeps running while the torch blinks, then opens the
     * camera and starts a preview on an off-screen texture, which torch mode is applied through.
     * If the device has no back-facing camera, Camera.open returns null and the calls after it
     * throw, which FlashBlinkerThread catches.
     */
    private void openCamera() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "myApp:NotifFlashlight");
            }
        }
        // Held while blinking; onDestroy releases it.
        if (wakeLock != null) wakeLock.acquire();
        camera = Camera.open();

        // SurfaceTexture to satisfy API requirement
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    /**
     * Re-reads the parameters on each call and flips only the flash mode. It does nothing once
     * releaseCamera has nulled the camera.
     */
    private synchronized void toggleTorch() {
        if (camera != null) {
            cameraParameters = camera.getParameters();

            cameraParameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);

            camera.setParameters(cameraParameters);
            torchOn = !torchOn;
        }
    }

    /**
     * Opens the camera, blinks the torch blinkCount times, and always tries to release the camera,
     * also when an exception cuts the run short.
     */
    private class FlashBlinkerThread extends Thread {
        /**
         * Each blink is two toggles, so 20 blinks mean 40 toggles. Starting from off, the torch
         * ends off, after 39 sleeps of 300 ms, about 11.7 seconds.
         */
        int blinkCount = 20;  // number of blinks
        int blinkIntervalMs = 300; // on/off duration

        @Override
        public void run() {
            try {
                openCamera();
                for (int i = 0; i < blinkCount * 2; i++) {
                    if (running) {
                        toggleTorch();

                        // No sleep follows the final toggle, so the camera is released as soon as
                        // the torch is off.
                        if (i != blinkCount * 2 - 1) {
                            sleep(blinkIntervalMs);
                        }
                    }
                }
                releaseCamera();
            } catch (Exception e) {
                releaseCamera();
            }
        }
    }
    /**
     * The first tick comes after 10 ms and then one every 100 ms. stopTimerTask cancels the Timer
     * after 1000 ms, so roughly ten ticks run, and only the first does any work.
     */
    public void startFlashAnimation() {
        flashTimer = new Timer();
        flashTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {

                        // The task runs on the Timer thread every 100 ms. animState is never reset
                        // here, so the flash animation starts only on the first tick, posted to the
                        // main thread through timerHandler.
                        if(animState ==0){
                            // The animation is loaded on the Timer thread, and only startAnimation
                            // is posted to the main thread, since views may be touched only there.
                            final Animation startAnimation = AnimationUtils.
                                    loadAnimation(ForeGroundStarter.this, R.anim.tech_screen_call_flash);
                            timerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainLayout.startAnimation(startAnimation);
                                }
                            });
                            animState =1;
                        }

                    }
                },
                10,
                100);
    }

    /**
     * Nulls the camera after releasing it, so the calls from the blinker thread and from onDestroy
     * can both run and the second finds nothing to do.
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
     * Needed before contactExists, because the contacts query requires READ_CONTACTS.
     */
    private boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * PhoneLookup's filter URI matches stored numbers by phone-number comparison, not by exact
     * string, so differently formatted numbers can still match. The result is true if at least one
     * row comes back, and false when there are no rows or the query throws.
     */
    private boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(lookupUri,projection, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                Log.i("contactExists","contactExists: "+true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }
        Log.i("contactExists","contactExists: "+false);
        return false;
    }
    /**
     * Maps the stored two-letter "speakingLocale" code to a TTS locale. Any unknown code falls
     * back to US English; for example, "xx" yields Locale.US.
     */
    private Locale localeFor(String code) {
        switch (code) {
            case "us": return Locale.US;
            case "hi": return new Locale("hi");           // Hindi
            case "zh": return Locale.CHINA;               // Chinese (simplified)
            case "fr": return Locale.FRANCE;              // French
            case "de": return Locale.GERMANY;             // German
            case "it": return Locale.ITALY;               // Italian
            case "ja": return Locale.JAPAN;               // Japanese
            case "ru": return new Locale("ru");           // Russian
            case "tr": return new Locale("tr");           // Turkish
            case "pt": return new Locale("pt");           // Portuguese
            default:   return Locale.US;
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);

        // The number is read only when a name extra exists. A number without a name still leaves
        // the "..." placeholder in callingNumber.
        if(intent != null && intent.getStringExtra("callingName") != null){
            callingNumber = intent.getStringExtra("callingNumber");
            callingName = intent.getStringExtra("callingName");
        }else {
            callingNumber = "...";
            callingName = "Unknown";

        }
        Log.d("sKTesting", "Inside Foreground onStartCommand");
        // The notification and the overlay are both inside this check, so below Android O the
        // method only sets the fields above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.myapp.example";
            String channelName = "My Background Service";
            // IMPORTANCE_NONE keeps the channel's notification from making sound or appearing
            // prominently, while still satisfying startForeground.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification=
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.techlauncer_small)
                            .setContentTitle("Announcer running")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("service").build();
            startForeground(2, notification);
            // Overlay handling, both showing and removing, exists only on Android P and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (intent != null && intent.getBooleanExtra("start", false)) {

                    callLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.technoltsactivity_custcalling_screen, null);
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    // Define the window dimensions
                    Point p = new Point();
                    windowManager.getDefaultDisplay().getSize(p);
                    int flag = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

                    // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. Without
                    // it, addView throws, the catch below logs it and drops overlayView, and no
                    // overlay appears.
                    WindowManager.LayoutParams params =
                            new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                    flag,
                                    PixelFormat.TRANSLUCENT);

                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    // The window is made taller than the display. Example: a display height of
                    // 2160, a navigation bar of 126 and no hardware keys give 2160 + 126 + 150 =
                    // 2436 pixels, enough to reach under the bars.
                    int screenHeight = 0;
                    if(hasNoHardwareKeys() == true){
                        screenHeight = windowManager.getDefaultDisplay().getHeight()+getNavigationBarHeight();
                    }else {
                        screenHeight = windowManager.getDefaultDisplay().getHeight();
                    }
                    params.height = screenHeight+150;
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.TOP;

                    params.x = 0; // Set the x position
                    params.y = 0; // Set the y position

                    // Consumes every back-key event, both down and up, so the back button neither
                    // closes the overlay nor reaches the app underneath.
                    overlayView = new RelativeLayout(this) {
                        @Override
                        public boolean dispatchKeyEvent(KeyEvent event)
                        {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                                Log.i("accessiError"," Back Press parent");
                                return true;}
                            return super.dispatchKeyEvent(event);
                        }
                    };


                    callerViewModel = new CallerDataViewModel(this);
                    telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);

                    mainLayout = callLayout.findViewById(R.id.mainCallLayout);
                    userImage = callLayout.findViewById(R.id.userImage);


                    // Both the Handler and stopTimerTask are set up on the main thread, where
                    // onStartCommand runs. Cancelling the Timer after one second ends the ticks,
                    // but it does not stop an animation that has already started.
                    if (callerDataRef.get().isFlashEnabled()) {

                        timerHandler = new Handler();
                        startFlashAnimation();
                        timerHandler.postDelayed(stopTimerTask, 1000);

                    }


                    handler = new Handler();

                    numberText = callLayout.findViewById(R.id.callingNumber);
                    nameText = callLayout.findViewById(R.id.callingName);
                    nameText.bringToFront();
                    numberText.bringToFront();

                    userDataLayout = callLayout.findViewById(R.id.userDataRel);
                    userDataLayout.bringToFront();


                    callerImage = callLayout.findViewById(R.id.dancingImage);

                    // The raw extra is shown, not callingNumber, so a missing extra shows an empty
                    // field rather than "...".
                    numberText.setText(intent.getStringExtra("callingNumber"));

                    // Mode 0, the default, announces every caller. Mode 1 announces only numbers
                    // stored in AnnouncerDatabase. Mode 2 announces only numbers not found in the
                    // contacts. Any other value leaves announce as it was.
                    if(prefs.getInt("AnnouncerList",0) == 0){
                        announce =  true;
                    }else if(prefs.getInt("AnnouncerList",0) == 1){
                        Log.d("contactExists","contactExists: "+1);
                        AnnouncerDatabase announcerDatabase = new AnnouncerDatabase(this);

                        // A null number in mode 1 skips the database checks and leaves announce
                        // unchanged.
                        if(intent.getStringExtra("callingNumber") == null){

                            Log.d("contactExists","contactExists: "+announce);

                        }else if(announcerDatabase.contains(intent.getStringExtra("callingNumber")) ||
                                announcerDatabase.contains(PhoneNumberUtils.formatNumber(intent.getStringExtra("callingNumber"))) ||
                                (intent.getStringExtra("callingNumber").length() > 4 && announcerDatabase.containsSuffix(intent.getStringExtra("callingNumber").substring(4)))){

                            // A match on the raw number, on its PhoneNumberUtils.formatNumber
                            // form, or a partial match on the number without its first four
                            // characters enables announcing. For example, "+14155550123" is tried
                            // partially as "55550123". A number of four characters or fewer has no
                            // such part, so it needs an exact match.
                            announce =  true;
                        }else {
                            announce= false;
                        }

                    }else if(prefs.getInt("AnnouncerList",0) == 2){
                        Log.i("contactExists","contactExists: 2");

                        // Without the contacts permission, mode 2 cannot tell contacts apart, so
                        // nobody is announced.
                        if (hasContactsPermission(this)) {
                            if(contactExists(this,intent.getStringExtra("callingNumber"))){
                                announce = false;
                            }else {
                                announce = true;
                            }
                        }else {
                            announce = false;
                        }
                    }

                    // The blinker runs on its own thread because it sleeps between toggles. That
                    // thread also opens the camera and takes the wake lock.
                    try {
                        if (prefs.getBoolean("flashAlertCaller", false)) {
                            new FlashBlinkerThread().start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The engine initialises asynchronously, and onInit arrives on the main
                    // thread. Speech is scheduled only from there, once a language has been set.
                    if (prefs.getBoolean("call", false)) {
                        ttsHandler = new Handler();
                        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {

                                    try{
                                        // A missing pitch or speed preference falls back to 1, the
                                        // engine's normal value.
                                        tts.setPitch(prefs.getFloat("pitch", 1));
                                        tts.setSpeechRate(prefs.getFloat("speed", 1));
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // set Language
                                    int result = 0;
                                    try{
                                        // A missing preference yields "us", which maps to
                                        // Locale.US. The null branches apply only if a null string
                                        // was stored.
                                        if(prefs.getString("speakingLocale", "us") != null){
                                            String locale = prefs.getString("speakingLocale", "us");
                                            if(locale != null){
                                                result = tts.setLanguage(localeFor(locale));
                                            }else {
                                                result = tts.setLanguage(Locale.US);
                                            }
                                        }else {
                                            result = tts.setLanguage(Locale.US);
                                        }
                                        // When the language is missing or unsupported, nothing is
                                        // scheduled, so no announcement is ever spoken.
                                        if (result == TextToSpeech.LANG_MISSING_DATA
                                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                            Log.d("TTS", "This Language is not supported");
                                        } else {
                                            scheduleSpeech(false);
                                        }

                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Log.d("TestingTTSService", "Error : " + e.getMessage());
                                    }

                                    // The listener is set after scheduleSpeech, but the first run
                                    // is delayed by speechDelayMs, so the listener is already in
                                    // place before the first utterance finishes.
                                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {


                                        @Override
                                        public void onStart(String utteranceId) {
                                            Log.d("TextToSpeechTesting", "On Start");
                                        }

                                        @Override
                                        public void onDone(String utteranceId) {
                                            // Each completed utterance queues the next run 2000 ms
                                            // later. This keeps the announcement repeating until
                                            // the runnable is removed or the engine is stopped.
                                            scheduleSpeech(true);
                                        }

                                        @Override
                                        public void onError(String utteranceId) {
                                            Log.d("TextToSpeechTesting", "On Error");
                                        }
                                    });

                                } else {
                                    Log.d("TTS", "Initilization Failed!");
                                }

                            }

                        });
                    }

                    Log.d("TestingName", "test : " + intent.getStringExtra("callingName"));
                    // An empty or missing name shows "Unknown Number". That text is then what gets
                    // spoken.
                    if (intent.getStringExtra("callingName") == null || intent.getStringExtra("callingName").length() <= 0) {
                        nameText.setText("Unknown Number");
                    } else {
                        nameText.setText(intent.getStringExtra("callingName"));
                    }

                    // The ringer mode is re-read on every run. Silent mode speaks only if
                    // "AnnouncewhileSilentMode" is set, and vibrate mode only if
                    // "AnnouncewhileVibrateMode" is set. Normal mode always speaks. In every case
                    // both the prefix and the displayed name must be non-empty. Example: prefix
                    // "Hey " and name "Alex" speak "Hey Alex is calling you". QUEUE_FLUSH drops
                    // anything still queued.
                    speakRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if(announce){
                            switch (audioManager.getRingerMode()) {
                                case AudioManager.RINGER_MODE_SILENT:
                                    Log.d("TestingTTSService", "Silent");
                                    if (prefs.getBoolean("AnnouncewhileSilentMode", false)) {
                                        // Speech goes to the music stream by default, so that
                                        // stream is raised to one step below its maximum. Example:
                                        // a maximum of 15 sets it to 14. The original level is
                                        // saved only on the first raise, so repeated runs do not
                                        // overwrite it.
                                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        if (musicVolume < 0) musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - 1, 0);
                                        if (prefs.getString("prefixText", "") != null && prefs.getString("prefixText", "").length() > 0 &&
                                                nameText.getText().toString() != null && nameText.getText().toString().length() > 0) {
                                            tts.speak(prefs.getString("prefixText", "") + nameText.getText().toString() + " is calling you", TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                        }
                                    }
                                    break;
                                case AudioManager.RINGER_MODE_VIBRATE:
                                    Log.d("TestingTTSService", "Vibrate");
                                    if (prefs.getBoolean("AnnouncewhileVibrateMode", false)) {
                                        if (prefs.getString("prefixText", "") != null && prefs.getString("prefixText", "").length() > 0 &&
                                                nameText.getText().toString() != null && nameText.getText().toString().length() > 0) {
                                            tts.speak(prefs.getString("prefixText", "") + nameText.getText().toString() + " is calling you", TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                        }
                                    }
                                    break;
                                case AudioManager.RINGER_MODE_NORMAL:
                                    Log.d("TestingTTSService", "Normal");
                                    if (prefs.getString("prefixText", "") != null && prefs.getString("prefixText", "").length() > 0 &&
                                            nameText.getText().toString() != null && nameText.getText().toString().length() > 0) {
                                        tts.speak(prefs.getString("prefixText", "") + nameText.getText().toString() + " is calling you", TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                    }
                                    break;
                            }
                            }
                        }
                    };

                    // Observing with the service as lifecycle owner detaches the observer when the
                    // service is destroyed. onChanged runs on the main thread, so the views can be
                    // updated directly.
                    callerViewModel.getMediaItems().observe(this, new Observer<List<CallerMediaItem>>() {
                        @Override
                        public void onChanged(List<CallerMediaItem> mediaItems) {
                            if (mediaItems != null) {
                                try {
                                    if (mediaItems.size() > 0) {
                                        for (int i = 0; i < mediaItems.size(); i++) {

                                            // Spaces are removed from both numbers before
                                            // comparing, so "+1 415 555" matches "+1415555". The
                                            // loop does not stop at the first match, so the last
                                            // matching item wins. A null number extra throws here,
                                            // and the catch below then skips all image loading.
                                            if (intent.getStringExtra("callingNumber").replace(" ", "").equals(mediaItems.get(i).getNumber().replace(" ", ""))) {
                                                if (mediaItems.get(i).getFileName().endsWith(".gif") || mediaItems.get(i).getFileName().endsWith(".GIF")) {

                                                    if (mediaItems.get(i).getFolderPath().contains("android.resource://")) {

                                                        imageController = Fresco.newDraweeControllerBuilder()
                                                                .setUri(Uri.parse(mediaItems.get(i).getFolderPath() + mediaItems.get(i).getFileName().replace(".gif", "")))
                                                                .setAutoPlayAnimations(true)
                                                                .build();

                                                        callerImage.setController(imageController);


                                                    } else {


                                                        // Files outside resources are loaded by file URI.
                                                        // The controller's auto-play starts GIF playback
                                                        // once the image has loaded.
                                                        mediaFile = new File(mediaItems.get(i).getFolderPath(), mediaItems.get(i).getFileName());

                                                        imageController = Fresco.newDraweeControllerBuilder()
                                                                .setUri(Uri.fromFile(mediaFile))
                                                                .setAutoPlayAnimations(true)
                                                                .build();
                                                        callerImage.setController(imageController);

                                                    }
                                                } else {
                                                    // Any other extension is shown as a still image
                                                    // through setImageURI, with no animation controller.
                                                    mediaFile = new File(mediaItems.get(i).getFolderPath(), mediaItems.get(i).getFileName());
                                                    callerImage.setImageURI(Uri.fromFile(mediaFile));
                                                }
                                                // Set the flag to true if a match is found
                                                mediaLoaded = true;
                                            }
                                        }
                                    }
                                    // Load default images only if no match is found
                                    if (!mediaLoaded) {
                                        // Without a per-number match, the image comes from the
                                        // call-screen choice in CallerData when that is enabled.
                                        // Otherwise the bundled animated drawable is used.
                                        if (callerDataRef.get().isCallScreenEnabled()) {
                                            if (callerDataRef.get().getFolderPath().contains("android.resource://")) {
                                                imageController = Fresco.newDraweeControllerBuilder()
                                                        .setUri(Uri.parse(callerDataRef.get().getFolderPath() + callerDataRef.get().getCallScreenName()))
                                                        .setAutoPlayAnimations(true)
                                                        .build();
                                                callerImage.setController(imageController);

                                            } else {

                                                mediaFile = new File(callerDataRef.get().getFolderPath(), callerDataRef.get().getCallScreenName());
                                                // Only a GIF needs a controller with auto-play.
                                                // Other images load through setImageURI.
                                                if (callerDataRef.get().getCallScreenName().endsWith(".gif") || callerDataRef.get().getCallScreenName().endsWith(".GIF")) {
                                                    imageController = Fresco.newDraweeControllerBuilder()
                                                            .setUri(Uri.fromFile(mediaFile))
                                                            .setAutoPlayAnimations(true)
                                                            .build();
                                                    callerImage.setController(imageController);
                                                } else {
                                                    callerImage.setImageURI(Uri.fromFile(mediaFile));

                                                }

                                            }
                                        } else {
                                            imageController = Fresco.newDraweeControllerBuilder()
                                                    .setUri(Uri.parse("android.resource://" + getPackageName() + "/drawable/" + "techgifnumber1"))
                                                    .setAutoPlayAnimations(true)
                                                    .build();
                                            callerImage.setController(imageController);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                    primaryButtons = callLayout.findViewById(R.id.callButtons1);
                    secondaryButtons = callLayout.findViewById(R.id.callButtons2);
                    startCallAnim = callLayout.findViewById(R.id.anim_call_start);
                    endCallAnim = callLayout.findViewById(R.id.anim_call_end);


                    // The answer button accepts the call only with ANSWER_PHONE_CALLS. Without
                    // that permission it still removes the overlay, but leaves the call ringing.
                    // Either way the service then stops itself.
                    startCallAnim.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (ContextCompat.checkSelfPermission(ForeGroundStarter.this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                                    telecomManager.acceptRingingCall();
                                    if (windowManager != null && overlayView != null) {
                                        if (callerImage.getController() != null && callerImage.getController().getAnimatable() != null) {
                                            callerImage.getController().getAnimatable().stop();
                                        }
                                        startCallAnim.cancelAnimation();
                                        endCallAnim.cancelAnimation();
                                        if (tts != null && tts.isSpeaking()) {
                                            tts.stop();
                                        }

                                        windowManager.removeViewImmediate(overlayView);
                                        windowManager = null;
                                        overlayView = null;
                                        callLayout = null;
                                    }
                                } else {
                                    if (windowManager != null && overlayView != null) {
                                        if (callerImage.getController() != null && callerImage.getController().getAnimatable() != null) {
                                            callerImage.getController().getAnimatable().stop();
                                        }
                                        startCallAnim.cancelAnimation();
                                        endCallAnim.cancelAnimation();
                                        if (tts != null && tts.isSpeaking()) {
                                            tts.stop();
                                        }

                                        windowManager.removeViewImmediate(overlayView);
                                        windowManager = null;
                                        overlayView = null;
                                        callLayout = null;
                                    }
                                }
                                // stopSelf leads to onDestroy, which finds the overlay references
                                // already null and releases only the remaining resources.
                                stopSelf();
                            }
                        }
                    });


                    // The decline button works only with ANSWER_PHONE_CALLS. Without it, a tap
                    // leaves both the call and the overlay in place. endCall requires Android P,
                    // hence the separate version check.
                    endCallAnim.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                if (ContextCompat.checkSelfPermission(ForeGroundStarter.this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                                    telecomManager.endCall();
                                    if (windowManager != null && overlayView != null) {
                                        if (callerImage.getController() != null && callerImage.getController().getAnimatable() != null) {
                                            callerImage.getController().getAnimatable().stop();
                                        }
                                        startCallAnim.cancelAnimation();
                                        endCallAnim.cancelAnimation();
                                        if (tts != null && tts.isSpeaking()) {
                                            tts.stop();
                                        }

                                        windowManager.removeViewImmediate(overlayView);
                                        windowManager = null;
                                        overlayView = null;
                                        callLayout = null;
                                    }
                                    stopSelf();
                                }
                            }
                        }
                    });


                    // The root window is attached first, then the call screen is placed inside it.
                    // If addView throws, callLayout never gets a parent.
                    try {
                        windowManager.addView(overlayView, params);

                        overlayView.addView(callLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Never shown, so no teardown may remove it.
                        overlayView = null;
                    }

                } else {
                    // Speech is stopped at once, and the runnable is removed so it cannot run
                    // again on the shut-down engine.
                    if (tts != null) {
                        if(ttsHandler != null) {
                            ttsHandler.removeCallbacks(
                                    speakRunnable);
                        }
                        tts.stop();
                        tts.shutdown();
                    }

                    // The overlay is removed two seconds later on the main thread, followed by
                    // stopSelf. By then tts has been shut down, so isSpeaking is checked against a
                    // closed engine.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (windowManager != null && overlayView != null) {
                                if (callerImage.getController() != null && callerImage.getController().getAnimatable() != null) {
                                    callerImage.getController().getAnimatable().stop();
                                }
                                startCallAnim.cancelAnimation();
                                endCallAnim.cancelAnimation();
                                if (tts != null && tts.isSpeaking()) {
                                    tts.stop();
                                }

                                windowManager.removeViewImmediate(overlayView);
                                windowManager = null;
                                overlayView = null;
                                callLayout = null;
                            }
                            stopSelf();

                        }
                    }, 2000);
                }
            }
        }
        // By default Service returns START_STICKY. A restart after the process is killed then
        // delivers a null intent, which takes the placeholder names and the teardown branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posted one second after the flash Timer starts. Cancelling it stops further ticks, and a
     * cancelled Timer cannot be scheduled again.
     */
    private Runnable stopTimerTask = new Runnable() {
        @Override
        public void run() {
            if (flashTimer != null) {
                flashTimer.cancel();

            }
        }
    };
    /**
     * Returns true when either the back key or the home key is missing. The device is then treated
     * as having an on-screen navigation bar, which overlay sizing adds to the height.
     */
    private boolean hasNoHardwareKeys()
    {
     boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
     boolean   hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return !hasBackKey || !hasHomeKey;
    }
    /**
     * Reads the framework's "navigation_bar_height" dimension in pixels, or 0 when the resource
     * does not exist.
     */
    private int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Called with false from onInit, for the first run after speechDelayMs, and with true from
     * onDone, for each repeat after 2000 ms. Nothing happens if the TTS handler was never created.
     */
    private void scheduleSpeech(boolean isDelayed) {
        if (ttsHandler != null) {
            ttsHandler.postDelayed(speakRunnable, isDelayed ? 2000 : speechDelayMs);
        }
    }

    /**
     * The delay in milliseconds before the first announcement once the engine is ready.
     */
    int speechDelayMs = 600;

}
