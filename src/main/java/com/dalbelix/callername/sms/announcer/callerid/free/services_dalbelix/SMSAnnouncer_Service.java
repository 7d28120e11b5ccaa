/*
 * Speaks incoming SMS and WhatsApp notices and battery states through TextToSpeech, driven by the
 * "events" extra of each start intent. SMS and WhatsApp commands build a runnable that is posted
 * to a Handler after a short delay. When it runs, it checks the ringer mode and the
 * SharedPreferences switches, then builds a sentence and speaks it through say. The handler field
 * acts as a one-at-a-time gate shared by the runnables, the UtteranceProgressListener attached in
 * onInit and the "stop" command; onDone either replays the last SMS for configured repeats or
 * reopens the gate. Battery announcements come from a receiver that commands register and
 * unregister, and they speak without touching the gate.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.util.Locale;

/**
 * Implements OnInitListener so each TextToSpeech built in onCreate or onStartCommand reports back
 * to onInit, where the language and the completion listener are attached.
 */
public class SMSAnnouncer_Service extends Service implements
        TextToSpeech.OnInitListener
{
    /**
     * Sender and body last passed to announceSms; both are overwritten on every call, whether or
     * not anything is spoken.
     */
    public String senderName;
    public String messageContent;
    /**
     * Null after onDestroy or a "stop" command; onStartCommand builds a new engine whenever it
     * finds this null.
     */
    private TextToSpeech tts;
    /**
     * Opened in onCreate, reopened in onStartCommand if null, and cleared in onDestroy;
     * batteryReceiver returns early while it is null.
     */
    SharedPreferences prefs;
    AudioManager audioManager;
    /**
     * Refreshed from AudioManager on every start command.
     */
    int savedRingerMode;
    /**
     * Once set, this is never reset to empty, so while the handler is null it only records the
     * kind of the last announcement scheduled.
     */
    String announcerType = "";
    /**
     * These three notification fields are filled only on Android O and later, by
     * startForegroundNotification.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    Notification notification;
    /**
     * Each matching start command rebuilds this runnable before the handler gate is checked, so it
     * always holds the newest one built.
     */
    Runnable smsRunnable;
    Runnable whatsAppRunnable;
    /**
     * Non-null from scheduling until the sequence ends; each announcement gets a fresh Handler,
     * and setting this back to null is what lets the next SMS or WhatsApp command be scheduled.
     */
    Handler handler;
    /** Set when a scheduled announcement speaks; a runnable that speaks nothing reopens scheduling. */
    boolean spoke;

    /**
     * Captured when the SMS runnable runs with both extras present; onDone passes them back to
     * announceSms for each repeat.
     */
    String lastTitle,lastMessage;
    /**
     * Calls to announceSms for the current SMS; announceSms increments it, onDone compares it with
     * SmsRepeatTimes, and it returns to 0 when a sequence ends.
     */
    int repeatCount = 0;
    /**
     * Delay before the SMS runnable runs: 5000 ms with AnnounceDelaySms on, otherwise 600 ms;
     * WhatsApp always uses a fixed 600 ms.
     */
    int delayMillis = 600;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("smsAnnouncerService","created");
        // These settings are read from the private "SpeakCallerName" file.
        this.prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        // Initialization is asynchronous: onInit receives the status and only then applies the
        // language and the listener.
        tts = new TextToSpeech(this, this);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        startForegroundNotification();

    }



    @Override
    public void onDestroy() {
        Log.d("smsAnnouncerService","destroyed");
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // A pending announcement would otherwise run after prefs are cleared below.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (audioManager != null) {
            audioManager = null;
        }
        if(prefs!=null)
        {
            prefs = null;
        }

        super.onDestroy();
    }



    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {

                int result;
                if (prefs.getString("speakingLocale", "us") != null) {
                    String localeCode = prefs.getString("speakingLocale", "us");
                    Locale selectedLocal;
                    if (localeCode != null) {
                        selectedLocal = localeFromCode(localeCode);
                        result = tts.setLanguage(selectedLocal);
                    } else {
                        result = tts.setLanguage(Locale.US);
                    }
                } else {
                    result = tts.setLanguage(Locale.US);
                }

                // A missing or unsupported language is only logged; nothing else here reacts to
                // it.
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.d("SmsTesting", "This Language is not supported");
                }


            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SmsTesting", "Error : " + e.getMessage());
            }

            // Guards against the field having been nulled by onDestroy or "stop" before this
            // callback arrived.
            if(tts!=null){
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
                {
                    @Override
                    public void onStart(String s)
                    {
                        Log.d("smsAnnouncerService","On Start Speaking");
                    }

                    @Override
                    public void onDone(String s)
                    {

                        Log.d("smsAnnouncerService","On Done Speaking");
                        // announcerType starts as "" and is set when an announcement is scheduled.
                        // Completions with no announcement pending or repeating, such as the
                        // battery messages', do nothing.
                        if (announcerType != null && !announcerType.equals("") && handler != null)
                        {
                            switch (announcerType)
                            {
                                // Worked example with AnnounceRepeatSms on and SmsRepeatTimes 2:
                                // the runnable's call leaves repeatCount at 1, this branch sees 2
                                // > 1 and speaks again, raising it to 2, and the next completion
                                // sees 2 > 2 as false and closes the sequence. The message is
                                // heard twice in all.
                                case "SMSAnnouncer":

                                    if (prefs.getBoolean("AnnounceRepeatSms", false))
                                    {
                                        // A SmsRepeatTimes of 0 or 1 never passes here, because
                                        // the first call has already raised repeatCount to 1.
                                        if (prefs.getInt("SmsRepeatTimes", 0) > repeatCount)
                                        {
                                            // A repeat that says nothing, as when the ringer has
                                            // since gone silent, reopens scheduling like the runnable.
                                            spoke = false;
                                            announceSms(lastTitle,lastMessage);
                                            if (!spoke) {
                                                handler = null;
                                                repeatCount = 0;
                                            }
                                        }
                                        else
                                        {
                                            // Ends the sequence: removes any runnable still
                                            // posted, reopens the gate and resets the counter for
                                            // the next SMS.
                                            if (handler != null)
                                            {
                                                handler.removeCallbacks(smsRunnable);
                                                handler = null;
                                                repeatCount = 0;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // With repeats switched off, the first completion ends the
                                        // sequence the same way.
                                        if (handler != null)
                                        {
                                            handler.removeCallbacks(smsRunnable);
                                            handler = null;
                                            repeatCount = 0;
                                        }
                                    }


                                    break;
                                // WhatsApp announcements never repeat; their first completion
                                // reopens scheduling and also clears the SMS counter.
                                case "WhatsAppAnnouncer":

                                    if (handler != null)
                                    {
                                        handler.removeCallbacks(whatsAppRunnable);
                                        handler = null;
                                        repeatCount = 0;
                                    }

                                    break;
                            }
                        }


                        Log.d("smsAnnouncerService",handler!=null?"Handler not Null":"Handler is Null");


                    }

                    @Override
                    public void onError(String s) {
                        Log.d("TextToSpeech","On Error");
                    }
                });
            }

        } else {
            Log.d("SmsTesting", "Initilization Failed!");
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("checkTest", "check 1");

        if (prefs == null) {
            prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        }
        // After a "stop", the engine is rebuilt here, which triggers a fresh onInit that reapplies
        // the language and the listener.
        if (tts == null) {
            tts = new TextToSpeech(SMSAnnouncer_Service.this, SMSAnnouncer_Service.this);
        }

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        savedRingerMode = this.audioManager.getRingerMode();
        audioManager.setRingerMode(savedRingerMode);




        // An intent that is null or has no "events" extra gets only the setup above.
        if (intent != null && intent.getStringExtra("events")!=null) {

            String type = intent.getStringExtra("events");

            boolean isEnabled = prefs.getBoolean("isEnabled", true);
            Log.d("enabledTest", "IsEnabled : " + isEnabled);
            // isEnabled defaults to true and wraps the whole switch, so with it off even "stop"
            // and "unregister" are ignored.
            if (isEnabled)
            {
                if (type != null) {
                    // announcerType is set only when an SMS or WhatsApp announcement is
                    // scheduled, so other commands leave it naming the pending one. onDone and
                    // "stop" use it to choose which runnable to cancel.
                    Log.d("smsAnnouncerService", "type : "+type);


                    switch (type) {
                        case "unregister": {
                            try {
                                // unregisterReceiver throws IllegalArgumentException for a
                                // receiver that is not registered, so an "unregister" without a
                                // prior "startBattery" ends up in the catch below.
                                if (batteryReceiver != null) {
                                    unregisterReceiver(batteryReceiver);
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();

                            }

                            break;

                        }
                        case "startBattery": {

                            IntentFilter filter = new IntentFilter();
                            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering
                            // delivers the current battery state to the receiver immediately, and
                            // again on every later change.
                            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                            filter.addAction(Intent.ACTION_POWER_CONNECTED);

                            try {
                                registerReceiver(batteryReceiver, filter);
                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                            break;
                        }
                        case "SMSAnnouncer": {
                            // Below Android O, SMS commands are dropped without scheduling
                            // anything.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {

                                if (intent.getStringExtra("title")!=null)
                                {
                                    Log.d("smsAnnouncerService","announcerSMS");

                                    // The runnable reads title and message from the captured start
                                    // intent when it fires, not when it is built.
                                    smsRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("smsAnnouncerService","inside Runnable");
                                            spoke = false;
                                            if(intent.getStringExtra("title")!=null)
                                            {
                                                if(intent.getStringExtra("message")!=null)
                                                {

                                                    lastTitle = intent.getStringExtra("title");
                                                    lastMessage = intent.getStringExtra("message");

                                                    announceSms(intent.getStringExtra("title"), intent.getStringExtra("message"));
                                                }
                                            }
                                            if (!spoke) {
                                                handler = null;
                                                repeatCount = 0;
                                            }
                                        }
                                    };


                                    // A non-null handler means an announcement is pending or still
                                    // repeating, so an SMS arriving in that window is not
                                    // scheduled. Scheduling reopens once onDone or "stop" clears
                                    // the handler, or once the runnable has spoken nothing.
                                    if (handler == null)
                                    {
                                        // The delay choice is read again for each SMS that passes
                                        // the gate, so a changed preference takes effect on the
                                        // next one.
                                        if (prefs.getBoolean("AnnounceDelaySms", false)) {
                                            delayMillis = 5000;
                                        }
                                        else {
                                            delayMillis = 600;
                                        }
                                        // onStartCommand runs on the main thread, so this posts to
                                        // the main looper.
                                        handler = new Handler(Looper.myLooper());
                                        announcerType = type;
                                        handler.postDelayed(smsRunnable,delayMillis);
                                    }
                                }
                            }


                            break;
                        }
                        case "WhatsAppAnnouncer": {


                            // Only the presence of WhatsAppName is checked here, with no Android
                            // version test; speakWhatsAppMessage returns before speaking below O.
                            if (intent.getStringExtra("WhatsAppName")!=null)
                            {
                                whatsAppRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // spoke is cleared before the attempt so that a run
                                        // returning early reopens the gate; unlike the SMS
                                        // runnable, this one leaves repeatCount untouched.
                                        spoke = false;
                                        announceWhatsApp();
                                        if (!spoke) {
                                            handler = null;
                                        }
                                    }

                                    // Goes on only if the sender or content switch is on and the
                                    // ringer mode allows it. Silent needs
                                    // AnnouncewhileSilentModeWhats, vibrate needs
                                    // AnnouncewhileVibrateModeWhats, normal needs nothing more,
                                    // and any other mode returns.
                                    private void announceWhatsApp() {

                                        if (prefs.getBoolean("whatsAppSenderName", false) || prefs.getBoolean("whatsAppMessageContent", false)) {

                                            int ringermode = SMSAnnouncer_Service.this.audioManager.getRingerMode();
                                            switch (ringermode) {
                                                case AudioManager.RINGER_MODE_SILENT: {
                                                    Log.d("TestingTTSService", "Silent");
                                                    // The empty statement after the if lets a true
                                                    // preference fall through to the volume code; false
                                                    // returns.
                                                    if (prefs.getBoolean("AnnouncewhileSilentModeWhats", false));
                                                    else {
                                                        return;
                                                    }

                                                    int maxVolume = SMSAnnouncer_Service.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                    int currentVolume = SMSAnnouncer_Service.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                                                    // TextToSpeech plays on the music stream by default.
                                                    // A muted stream is raised to four steps below its
                                                    // maximum, for example 11 when the maximum is 15; a
                                                    // non-zero level is written back unchanged.
                                                    if (currentVolume == 0)
                                                    {
                                                        SMSAnnouncer_Service.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - 4, 0);
                                                    }
                                                    else
                                                    {
                                                        SMSAnnouncer_Service.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                                                    }
                                                    if (prefs.getBoolean("whatsAppSenderName", false) || prefs.getBoolean("whatsAppMessageContent", false));
                                                    else return;

                                                }
                                                break;
                                                case AudioManager.RINGER_MODE_VIBRATE: {
                                                    Log.d("TestingTTSService", "Vibrate");
                                                    if (prefs.getBoolean("AnnouncewhileVibrateModeWhats", false))
                                                    {
                                                        if (prefs.getBoolean("whatsAppSenderName", false) || prefs.getBoolean("whatsAppMessageContent", false));
                                                        else return;

                                                    }
                                                    else return;
                                                }

                                                break;
                                                case AudioManager.RINGER_MODE_NORMAL: {

                                                    Log.d("WhatsappTesting", "Normal");
                                                    if (prefs.getBoolean("whatsAppSenderName", false) || prefs.getBoolean("whatsAppMessageContent", false));
                                                    else return;
                                                }

                                                break;
                                                default:
                                                // don't announce anything
                                                return;
                                            }
                                            // The name is read from the captured start intent at
                                            // run time.
                                            speakWhatsAppMessage(intent.getStringExtra("WhatsAppName"));
                                        }
                                    }
                                };

                                if (handler == null)
                                {
                                    handler = new Handler(Looper.myLooper());
                                    announcerType = type;
                                    handler.postDelayed(whatsAppRunnable,600L);
                                }


                            }

                            break;

                        }

                        // Cancels the runnable that announcerType names, shuts the engine down and
                        // ends the service; repeatCount is not reset here.
                        case "stop": {

                            if (announcerType != null)
                            {
                                switch (announcerType)
                                {
                                    case "SMSAnnouncer":

                                        if (handler!=null)
                                        {
                                            handler.removeCallbacks(smsRunnable);
                                            handler = null;
                                        }
                                        break;

                                    case "WhatsAppAnnouncer":

                                        if (handler!=null)
                                        {
                                            handler.removeCallbacks(whatsAppRunnable);
                                            handler = null;
                                        }
                                        break;

                                }
                            }

                            if (tts != null) {
                                tts.stop();
                                tts.shutdown();
                                tts = null;
                            }
                            // stopSelf leads to onDestroy, which repeats the engine and handler
                            // cleanup on whatever is still non-null.
                            stopSelf();
                        }
                    }

                }
            }

        }
        // By default Service returns START_STICKY here, so the system may restart the service with
        // a null intent, which the checks above accept.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by the SMS runnable and by onDone for repeats. title must be non-null because of the
     * matches call. It chooses a sentence from the ringer mode and the sms and smscontent
     * switches, and it raises repeatCount on every call.
     */
    private void announceSms(String title, String message)
    {
        Log.d("repreatingTesting", "total : " + prefs.getInt("SmsRepeatTimes", 0));
        Log.d("repreatingTesting", "times : " + repeatCount);

        senderName = title;
        messageContent = message;

        // numeric senders are spaced out so each digit is spoken
        String spokenName = title.matches("[0-9]+") ? spaceOut(senderName) : senderName;
        Log.d("smsAnnouncerService","Name : "+senderName);
        Log.d("smsAnnouncerService","Content : "+messageContent);
        // Only silent, vibrate and normal modes are handled; any other value speaks nothing but
        // still counts toward repeatCount.
        int ringermode = this.audioManager.getRingerMode();
        switch (ringermode) {
            case AudioManager.RINGER_MODE_SILENT: {
                Log.d("slientTesting", "ringer mode silent ");

                // Silent mode speaks only with AnnouncewhileSilentModeSms on, and it first makes
                // the muted music stream audible as in the WhatsApp path.
                if (prefs.getBoolean("AnnouncewhileSilentModeSms", false)) {
                    Log.d("slientTesting", "ringer mode silent enabled");
                    int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    if (currentVolume == 0) {
                        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - 4,
                                0);
                    } else {
                        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,
                                0);
                    }


                    // The three sms and smscontent tests are mutually exclusive: sender only,
                    // content only, or both. With both switches off, nothing is spoken, spoke
                    // stays false and the caller reopens scheduling.
                    if (prefs.getBoolean("sms", false) && !prefs.getBoolean("smscontent", false)) {
                        if (senderName != null) {
                            if (senderName.length() > 0) {
                                String finalNumber = spokenName;
                                // A leading plus sends the name through spellOut; a digits-only
                                // name was already spaced out and cannot start with a plus, so at
                                // most one of the two applies.
                                if (finalNumber.startsWith("+")) {
                                    finalNumber = spellOut(finalNumber);
                                }
                                Log.d("numTest", "final : " + finalNumber);
                                try {
                                    // prefixTextSms is joined with no separator, so it must carry
                                    // its own trailing space or punctuation. QUEUE_FLUSH drops
                                    // whatever the engine is still saying.
                                    say(prefs.getString("prefixTextSms", "") +"You have a message from " + finalNumber, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }



                    // Content-only wording needs a non-empty body but ignores the sender entirely.
                    if (!prefs.getBoolean("sms", false) && prefs.getBoolean("smscontent", false))
                    {
                        if (messageContent != null) {
                            if (messageContent.length() > 0) {
                                try {
                                    say(prefs.getString("prefixTextSms", "") + "You have a message and message is "+messageContent, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                    // The combined sentence is skipped entirely if either the sender or the body
                    // is empty; it does not fall back to the other wording.
                    if (prefs.getBoolean("sms", false) && prefs.getBoolean("smscontent", false)) {
                        if (senderName != null) {
                            if (senderName.length() > 0) {
                                if (messageContent != null) {
                                    if (messageContent.length() > 0) {
                                        String finalNumber = spokenName;
                                        if (finalNumber.startsWith("+")) {
                                            finalNumber = spellOut(finalNumber);
                                        }
                                        Log.d("numTest", "final : " + finalNumber);
                                        try {
                                            say(prefs.getString("prefixTextSms", "")+"You have a message from " + finalNumber + " and message is " + messageContent, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }
                                }
                            }
                        }
                    }
                }
            }
            break;
            // Vibrate mirrors the silent branch but leaves the volume alone, and it needs
            // AnnouncewhileVibrateModeSms.
            case AudioManager.RINGER_MODE_VIBRATE: {
                Log.d("slientTesting", "ringer mode vibrate ");
                if (prefs.getBoolean("AnnouncewhileVibrateModeSms", false)) {
                    Log.d("slientTesting", "ringer mode vibrate enabled");
                    if (prefs.getBoolean("sms", false) && !prefs.getBoolean("smscontent", false)) {
                        if (senderName != null) {
                            if (senderName.length() > 0) {
                                String finalNumber = spokenName;
                                if (finalNumber.startsWith("+")) {
                                    finalNumber = spellOut(finalNumber);
                                }
                                Log.d("numTest", "final : " + finalNumber);
                                try {
                                    say(prefs.getString("prefixTextSms", "") + "You have a message from " + finalNumber, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }



                    if (!prefs.getBoolean("sms", false) && prefs.getBoolean("smscontent", false)) {
                        if (messageContent != null) {
                            if (messageContent.length() > 0) {
                                try {
                                    say(prefs.getString("prefixTextSms", "") +"You have a message and message is "+messageContent, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                    if (prefs.getBoolean("sms", false) && prefs.getBoolean("smscontent", false)) {
                        if (senderName != null) {
                            if (senderName.length() > 0) {
                                if (messageContent != null) {
                                    if (messageContent.length() > 0) {
                                        String finalNumber = spokenName;
                                        if (finalNumber.startsWith("+")) {
                                            finalNumber = spellOut(finalNumber);
                                        }
                                        Log.d("numTest", "final : " + finalNumber);
                                        try {
                                            say(prefs.getString("prefixTextSms", "")+"You have a message from " + finalNumber + " and message is " + messageContent, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }
                                }
                            }
                        }
                    }
                }
            }
            break;
            // Normal mode needs no ringer switch at all.
            case AudioManager.RINGER_MODE_NORMAL: {

                Log.d("SmsTesting", "Testing : " + spokenName);

                if (prefs.getBoolean("sms", false) && !prefs.getBoolean("smscontent", false))
                {

                    if (senderName != null) {
                        if (senderName.length() > 0) {
                            String finalNumber = spokenName;
                            if (finalNumber.startsWith("+")) {
                                finalNumber = spellOut(finalNumber);
                            }
                            Log.d("numTest", "final : " + finalNumber);
                            try {
                                // Only this branch queues with QUEUE_ADD, so it waits behind
                                // speech already in progress instead of cutting it off.
                                say(prefs.getString("prefixTextSms", "")+"You have a message from " + finalNumber, TextToSpeech.QUEUE_ADD, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("SmsTesting", "Error : " + e.getMessage());
                            }
                        }
                    }

                }



                if (!prefs.getBoolean("sms", false) && prefs.getBoolean("smscontent", false)) {
                    if (messageContent != null) {
                        if (messageContent.length() > 0) {
                            try {
                                say(prefs.getString("prefixTextSms", "")+"You have a message and message is " + messageContent, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }


                if (prefs.getBoolean("sms", false) && prefs.getBoolean("smscontent", false))
                {
                    if (senderName != null) {
                        if (senderName.length() > 0) {
                            if (messageContent != null) {
                                if (messageContent.length() > 0) {
                                    String finalNumber = spokenName;
                                    if (finalNumber.startsWith("+")) {
                                        finalNumber = spellOut(finalNumber);
                                    }
                                    Log.d("numTest", "final : " + finalNumber);
                                    try {
                                        say(prefs.getString("prefixTextSms", "")+"You have a message from " + finalNumber + " and message is " + messageContent, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }
                            }
                        }
                    }
                }
            }
        }
        // This is counted even when nothing was spoken; with repeats on and SmsRepeatTimes 3, the
        // sequence ends after the third call.
        repeatCount++;
    }

    /**
     * Maps the stored code to a Locale. Six codes map to country constants, "ru", "pt", "tr" and
     * "hi" map to language-only locales, and any other code falls back to Locale.US.
     */
    private Locale localeFromCode(String code) {

        switch (code) {
            case "us":
                return Locale.US;

            case "it":
                return Locale.ITALY;

            case "fr":
                return Locale.FRANCE;

            case "de":
                return Locale.GERMANY;

            case "ru":
                return new Locale("ru");

            case "ja":
                return Locale.JAPAN;

            case "zh":
                return Locale.CHINA;

            case "pt":
                return new Locale("pt");

            case "tr":
                return new Locale("tr");

            case "hi":
                return new Locale("hi");

        }
        return Locale.US;
    }

    /**
     * Parses the WhatsApp notification text. Text without "call" is lowercased and stripped of
     * "message from", e.g. "Message from Bob Stone" gives "bob stone". Text containing "missed" is
     * stripped of "missed call from" and marked missed. A number loses all its spaces, so
     * "Message from +1 555" gives "+1555". Any call-like or empty text clears isNumber.
     */
    private void speakWhatsAppMessage(String message) {
        // isNumber starts true and stays true for every non-call text, so ordinary sender names
        // take the isNumber branch below too.
        boolean isNumber = true;
        boolean isMissed;
        // The "call" test is case-sensitive, while the "missed" test lowercases first.
        if (message != null && message.length() > 0 && !message.contains("call")) {
            message = message.toLowerCase().replace("message from", "").trim();
            isMissed = false;
        } else {
            // Call text without "missed", for example "Incoming voice call", keeps its case. Since
            // it is not a phone number and isNumber is false, it ends as "You have a new whatsApp
            // Incoming voice call".
            if (message != null && message.length() > 0 && message.toLowerCase().contains("missed")) {
                message = message.toLowerCase().replace("missed call from", "").trim();
                isMissed = true;
            } else {
                Log.i("checkNum", "speakWhatsApp:founddddd " + message);
                isMissed = false;
            }
            isNumber = false;
        }

        // Spaces are removed only when the spaceless form passes isGlobalPhoneNumber, so names
        // keep their spaces.
        if (message != null && PhoneNumberUtils.isGlobalPhoneNumber(message.replace(" ", ""))) message = message.replace(" ", "");
        String announcement;
        // For a phone number, messages are gated by whatsAppSenderName and missed calls by
        // whatsAppMessageContent; every branch below returns before Android O.
        if (PhoneNumberUtils.isGlobalPhoneNumber(message)) {
            Log.d("WhatsappTesting", "speakWhatsApp: inside" + message);
            if (!isMissed) {
                if (!prefs.getBoolean("whatsAppSenderName", false) || message == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return;
                }
                announcement = "You have a new whatsApp Message from";
            } else {
                if (!prefs.getBoolean("whatsAppMessageContent", false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return;
                }
                announcement = "You have a new whatsApp missed call from";
            }
        } else if (isNumber) {
            if (!prefs.getBoolean("whatsAppSenderName", false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            announcement = "You have a new whatsApp message from";
        } else {
            if (!prefs.getBoolean("whatsAppMessageContent", false)) {
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            if (!isMissed) {
                announcement = "You have a new whatsApp";
            } else {
                announcement = "You have a new whatsApp missed call from";
            }
        }

        // A number with a leading plus is spelled out, so "+15551234567" is read character by
        // character.
        String number = message;
        if (number.startsWith("+")) {
            number = spellOut(number);
        }
        Log.d("numTest", "final : " + number);
        say(announcement + " " + number, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
    }

    /** Speaks a scheduled SMS or WhatsApp announcement, noting that it said something. */
    private void say(String text, int queueMode, android.os.Bundle params, String utteranceId) {
        // Setting the flag before speaking lets the runnables and onDone tell an attempt that
        // reached the engine from one that every check rejected; the return value of speak is not
        // examined.
        spoke = true;
        tts.speak(text, queueMode, params, utteranceId);
    }

    // follows every character with a non-breaking space
    private String spellOut(String value) {
        // For example, "+12" becomes "+", NBSP, "1", NBSP, "2", NBSP; unlike spaceOut, it also
        // adds one after the last character.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            stringBuilder.append(value.charAt(i));
            stringBuilder.append("\u00A0");
        }
        return stringBuilder.toString();
    }

    /**
     * Used only for battery messages. It leaves spoke untouched and skips null text and text of
     * one character or less.
     */
    private void speak(String message) {

        Log.d("BatteryTesting", "Text : " + message);
        if (message != null) {
            if (message.length() > 1) {
                // QUEUE_FLUSH here cuts off an SMS or WhatsApp announcement that is still being
                // spoken.
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
            }
        }
    }

    /**
     * Registered by "startBattery" and removed by "unregister", so every battery-changed broadcast
     * meeting the conditions below is announced again.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            // EXTRA_LEVEL is compared raw against 20 below, without dividing by EXTRA_SCALE. An
            // intent lacking these extras gets level 0, status -1 and plugged -1, and falls
            // through every branch without speaking.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only USB and AC count as plugged; any other EXTRA_PLUGGED value takes the unplugged
            // branch.
            boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;


            Log.d("BatteryTesting", "level : " + level);
            Log.d("BatteryTesting", "isFull : " + isFull);
            Log.d("BatteryTesting", "Usb charge : " + usbCharge);
            Log.d("BatteryTesting", "AC Charge : " + acCharge);

            // Silent and vibrate modes each need their own switch, as in DalbelixBatteryAnnounceService.
            int ringerMode = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            // && binds tighter than ||, so this returns when prefs is null, in silent mode without
            // AnnouncewhileSilentModeBat, or in vibrate mode without AnnouncewhileVibrateModeBat;
            // normal mode always passes.
            if (prefs == null || ringerMode == AudioManager.RINGER_MODE_SILENT && !prefs.getBoolean("AnnouncewhileSilentModeBat", false)
                    || ringerMode == AudioManager.RINGER_MODE_VIBRATE && !prefs.getBoolean("AnnouncewhileVibrateModeBat", false)) {
                return;
            }
            String message = "";

            // Both full-battery messages need batteryFullSpeak and isBatteryAnnounce; USB gets the
            // cable wording and AC gets the charger wording.
            if (usbCharge || acCharge) {
                if (isFull) {
                    if (prefs != null) {
                        if (prefs.getBoolean("batteryFullSpeak", false) && prefs.getBoolean("isBatteryAnnounce", false)) {

                            if (usbCharge) {
                                message = "Battery fully charged. Please unplug your cable";
                            }else
                            {
                                message = "Battery fully charged. Please unplug your charger";
                            }

                            speak(message);

                        }
                    }
                }
            } else {
                // A full report while not plugged into USB or AC gets the short wording without
                // any unplug request.
                if (isFull) {
                    if (prefs != null) {
                        if (prefs.getBoolean("batteryFullSpeak", false) && prefs.getBoolean("isBatteryAnnounce", false)) {
                            message = "Battery fully charged";
                            speak(message);
                        }
                    }
                } else {
                    // Low battery is announced only when unplugged and for a level from 1 to 19,
                    // and it needs batteryLowSpeak and isBatteryAnnounce.
                    if (level > 0 && level < 20) {
                        if (usbCharge || acCharge) {
                        } else {
                            if (prefs != null) {
                                if (prefs.getBoolean("batteryLowSpeak", false) && prefs.getBoolean("isBatteryAnnounce", false)) {
                                    message = "Battery low. Please connect your charger";
                                    speak(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Puts one space between characters and none after the last, so "123" gives "1 2 3" and the
     * engine reads each digit.
     */
    public String spaceOut(String text) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            stringBuilder.append(text.charAt(i));
            if (i == text.length() - 1) {
                break;
            }
            stringBuilder.append(' ');
        }
        return stringBuilder.toString();
    }

    /**
     * Only on Android O and later: creates the default-importance channel and posts an ongoing
     * notification as the foreground one. On earlier versions, the service runs without foreground
     * status.
     */
    private void startForegroundNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID1 = "CHANNEL_ID";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID1);
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID1, "Notification", importance);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.techlauncer_small);
            notificationBuilder.setContentTitle("Call Announcer");
            notificationBuilder.setContentText("Announcer Service is active");
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.build();
            notification = notificationBuilder.build();

            // The id passed to startForeground must be non-zero; 12 identifies this ongoing
            // notification for as long as the service runs in the foreground.
            startForeground(12, notification);

        }
    }
}
