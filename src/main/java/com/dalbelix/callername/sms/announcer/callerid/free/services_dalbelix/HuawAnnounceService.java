/*
 * Turns posted notifications from the default SMS app into spoken announcements, with an optional
 * flash blink. handleSmsNotification filters posts by package and pulls sender and body from the
 * ticker text or from the notification extras. It counts posts per cycle, and on a cycle's first
 * post it creates a TextToSpeech engine with this service as its init listener. onInit then sets
 * the language, pitch and rate, marks ServiceReadyState ready and hands the parsed sender to
 * speakSmsAnnouncement. Each utterance completion either ends the cycle or posts a delayed replay
 * to the main looper, until the repeat count is reached. prefs and context are set only in
 * handleSmsNotification, so it must run before any engine callback reaches this service.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.HuaweiFinishActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import shared.DebugConstants;
import state.ServiceReadyState;

/**
 * Announces incoming SMS by speech, with an optional flash blink, reading the sender and body from
 * the default SMS app's notification. State for one announcement cycle (post count, repeat index,
 * captured sender and body) lives in fields, some of them static, and is cleared when the cycle's
 * last utterance completes, or as soon as the cycle says nothing.
 */
public class HuawAnnounceService extends Service implements TextToSpeech.OnInitListener,TextToSpeech.OnUtteranceCompletedListener {
    /**
     * Created anew at the start of a cycle, and stopped and shut down when the cycle ends or the
     * service is destroyed.
     */
    private TextToSpeech tts;
    /**
     * Preferences file "SpeakCallerName"; the engine callbacks read it, so it is null until
     * handleSmsNotification has run once.
     */
    private SharedPreferences prefs;
    AudioManager audioManager ;
    /**
     * Context from the latest handleSmsNotification call; speakSmsAnnouncement and the replay path
     * use it to look up system services.
     */
    Context context;
    /**
     * True makes the next completion end the cycle; false makes it schedule a replay. onInit sets
     * it from the AnnounceRepeatSms preference.
     */
    boolean oneShot= true;
    public String currentSender,currentBody;
    /**
     * Counts completions in the current cycle; it is compared with SmsRepeatTimes and reset to 0
     * when the cycle ends.
     */
    int repeatIndex = 0;
    /**
     * Static, so shared by every instance. notificationCount counts handled posts in the current
     * cycle. announceLimit only takes 5 when a cycle starts and 0 when it ends, so it works as a
     * running flag.
     */
    public  static int announceLimit= 5,notificationCount=0;

    /**
     * Held only while a FlashBlinkThread runs, between openCamera and releaseCamera.
     */
    private Camera camera;
    /**
     * Static torch state; starts false, and toggleFlashLight flips it after each applied parameter
     * change.
     */
    private  static  boolean torchOn ;
    private Camera.Parameters cameraParams  ;
    /**
     * Read before every blink step; while it is false, steps pass with no toggle and no sleep.
     */
    boolean flashAllowed = true;
    /**
     * No setup here; context, prefs and the engine are set up by handleSmsNotification.
     */
    @Override
    public void onCreate() {
    }

    /**
     * Handles one posted notification. It acts only when the post's package equals the default SMS
     * package, and a null default package skips everything. Any exception in the handling is
     * caught and printed, so a malformed notification does not escape this method.
     */
    void handleSmsNotification(Context context, StatusBarNotification statusBarNotification)
    {
        prefs = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Service.AUDIO_SERVICE);
        String packageName = statusBarNotification.getPackageName();
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        Log.i("checkMIUI", "onNotificationPosted: package name"+defaultSmsPackage);
        Log.i("iaminn", "onNotificationPosted: createeeeee 44444"+defaultSmsPackage);
        if(defaultSmsPackage != null)
        {
            try
            {
                if(packageName.equals(defaultSmsPackage))
                {
                    Log.i("iaminn", "onNotificationPosted: createeeeee 555");
                    Log.i("checkMIUI", "onNotificationPosted: yes default package"+defaultSmsPackage);
                    String senderName = null, messageBody = null;
                    CharSequence[] charSequenceArray = new CharSequence[0];
                    Bundle extras;
                    // Ticker path: taken when the notification has non-empty tickerText; otherwise
                    // the extras are parsed further down.
                    if(statusBarNotification.getNotification() != null &&
                            statusBarNotification.getNotification().tickerText != null
                            && statusBarNotification.getNotification().tickerText.toString().length() > 0)
                    {
                        String tickerText = statusBarNotification.getNotification().tickerText.toString();
                        senderName = messageBody = null;
                        Log.i("checkMIUI", "onNotificationPosted: inside >> 000"+tickerText);
                        if(tickerText.length() > 0)
                        {
                            Log.i("checkMIUI", "onNotificationPosted: inside  str2>>000");
                            if(tickerText.contains(":"))
                            {
                                // Splits at the first colon, so "Alice: Hi: there" gives sender
                                // "Alice" and body " Hi: there". The leading space is kept because
                                // this path does not trim. Without any colon, both stay null.
                                senderName = tickerText.substring(0, tickerText.indexOf(":"));
                                messageBody = tickerText.substring(tickerText.indexOf(":") + 1);
                            }
                            // Published for onInit and speakSmsAnnouncement, which read
                            // DebugConstants and not the fields.
                            DebugConstants.senderName = senderName;
                            DebugConstants.messageBody =  messageBody;
                            // This path does not reset the count itself. Only the completion
                            // handling or the extras path returns it to 0, so a post that arrives
                            // mid-cycle counts above 1 and starts nothing new.
                            ++notificationCount;
                            if(notificationCount == 1)
                            {
                                // First post of a cycle: snapshot the texts, which later replays
                                // read.
                                currentSender = DebugConstants.senderName;
                                currentBody = DebugConstants.messageBody;
                                Log.i("repeatDone", "createHuawSms: 121212 ");
                                // When the screen is not interactive, HuaweiFinishActivity is
                                // started in a new task before the engine is created.
                                if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
                                    Log.i("DozeMode", "createHuawSms: sleeping");
                                    Intent finishIntent = new Intent(context, HuaweiFinishActivity.class);
                                    finishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(finishIntent);
                                } else {
                                    Log.i("DozeMode", "createHuawSms: notttt sleeping");
                                }

                                // The engine calls onInit on this service once it is ready;
                                // speaking starts there, not here.
                                tts = new TextToSpeech(context, HuawAnnounceService.this);
                                announceLimit = 5;

                                try {
                                    Log.i("checkFlash", "onNotificationPosted: insideeee 000 ");
                                    // Both branches of AnnounceRepeatSms act the same way: a blink
                                    // of 3 flashes 300 ms apart starts only when flashAlertSMS is
                                    // true.
                                    if(prefs.getBoolean("AnnounceRepeatSms",false)){
                                        if(prefs.getBoolean("flashAlertSMS",false)){
                                            Log.i("checkFlash", "onNotificationPosted: insideeee 111111 ");
                                            Thread flashBlinkThread = new HuawAnnounceService.FlashBlinkThread(3, 300);
                                            flashBlinkThread.start();
                                        }

                                    }else {
                                        if(prefs.getBoolean("flashAlertSMS",false)){
                                            Log.i("checkFlash", "onNotificationPosted: insideeee 222222 ");
                                            Thread flashBlinkThread = new HuawAnnounceService.FlashBlinkThread(3, 300);
                                            flashBlinkThread.start();
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            else
                            {
                                // On Xiaomi devices, the second post of a cycle also captures the
                                // texts and creates a fresh engine, which replaces the one held in
                                // tts. announceLimit is left as it is here.
                                if(Build.MANUFACTURER.equalsIgnoreCase("xiaomi") && notificationCount == 2)
                                {
                                    currentSender = DebugConstants.senderName;
                                    currentBody = DebugConstants.messageBody;
                                    Log.i("repeatDone", "createHuawSms: 131313 ");
                                    if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
                                        Log.i("DozeMode", "createHuawSms: sleeping");
                                        Intent finishIntent = new Intent(context, HuaweiFinishActivity.class);
                                        finishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(finishIntent);
                                    } else {
                                        Log.i("DozeMode", "createHuawSms: notttt sleeping");
                                    }

                                    tts = new TextToSpeech(context, HuawAnnounceService.this);
                                    try {
                                        Log.i("checkFlash", "onNotificationPosted: insideeee 000 ");
                                        if(prefs.getBoolean("AnnounceRepeatSms",false)){
                                            if(prefs.getBoolean("flashAlertSMS",false)){
                                                Log.i("checkFlash", "onNotificationPosted: insideeee 111111 ");
                                                Thread flashBlinkThread = new HuawAnnounceService.FlashBlinkThread(3, 300);
                                                flashBlinkThread.start();
                                            }

                                        }else {
                                            if(prefs.getBoolean("flashAlertSMS",false)){
                                                Log.i("checkFlash", "onNotificationPosted: insideeee 222222 ");
                                                Thread flashBlinkThread = new HuawAnnounceService.FlashBlinkThread(3, 300);
                                                flashBlinkThread.start();
                                            }

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            Log.i("iaminn", "onNotificationPosted: eeeeeee 555");
                            Log.i("checkMIUI", "onNotificationPosted: inside >> 000 >>>>"+currentSender +"\n"+currentBody);

                        }
                        else
                        {
                            Log.i("checkMIUI", "onNotificationPosted: inside >> 000 elseeee");
                            Log.i("checkMIUI", "onNotificationPosted: outsideeeeee  str2>>000");
                        }
                        Log.i("checkFlash", "onNotificationPosted: insideeee 0000011111 ");

                    }
                    else
                    {
                        // Extras path: the ticker text is null or empty, so text is sought first
                        // in android.textLines and then in android.bigText.
                        Log.i("checkMIUI", "onNotificationPosted: lengthttttt <<<<< 0000");
                        if(statusBarNotification.getNotification() != null) {
                            extras = statusBarNotification.getNotification().extras ;
                        } else {
                            extras = null;
                        }
                        if(extras != null) {
                            charSequenceArray = extras.getCharSequenceArray("android.textLines");
                        }
                        // Inbox-style lines: only messageBody is taken from them, and senderName
                        // stays null on this branch.
                        if(charSequenceArray != null && charSequenceArray.length > 0)
                        {
                            String line;
                            for(int i = 0; i < charSequenceArray.length; ++i)
                            {
                                line = "" + charSequenceArray[i];
                                if(line.contains(" @ "))
                                    break;
                            }
                            // Each line holding ": " overwrites messageBody, so the last such line
                            // wins. For example, "Bob: see you" yields " see you", which is
                            // trimmed to "see you". A line without ": " keeps the earlier value.
                            for(int i = 0; i < charSequenceArray.length; ++i)
                            {
                                Log.i("iaminn" , "notiiiiiii  = "+i+"  charSequenceArray.length = "+charSequenceArray.length);
                                line = "" + charSequenceArray[i];

                                if(line.contains(": "))
                                {
                                    try
                                    {
                                        messageBody = line.substring(line.indexOf(": ") + 1);
                                    }
                                    catch (StringIndexOutOfBoundsException exception)
                                    {
                                    }
                                }
                                if(line.contains(": ") && line.indexOf(": ") + 1 == 0)
                                {
                                    messageBody = " " + messageBody;
                                }
                                if(messageBody != null)
                                {
                                    messageBody = messageBody.trim();
                                }
                                if(i == charSequenceArray.length - 1)
                                {
                                    ++i;
                                }
                            }
                        }
                        else
                            if(extras != null && extras.getCharSequence("android.bigText") != null)
                            {
                                // Big-text style: the sender comes from android.title and the body
                                // from android.text, trimmed; the bigText entry only decides that
                                // this branch is taken.
                                Log.i("inside", "create: ");

                                senderName = extras.getString("android.title");
                                String text = " " + extras.getCharSequence("android.text").toString();
                                String emoji = new String(Character.toChars(128247));
                                String emoji1 = new String(Character.toChars(127908));
                                Boolean containsEmoji = text.contains(": "+emoji);
                                Boolean containsEmoji1 = text.contains(": "+emoji1);

                                messageBody = text.trim();
                            }
                        // Published even when both are null, replacing the texts of the previous
                        // post.
                        DebugConstants.senderName = senderName;
                        DebugConstants.messageBody =  messageBody;
                        // This class sets announceLimit to 0 when a cycle ends and back to 5 when one
                        // starts. So this reset applies only while no cycle is running.
                        if(announceLimit == 0) {
                            Log.i("repeatDone", "createHuawSms: 151515 ");
                            notificationCount = 0;
                        }
                        // Counts this post; only the first post of a cycle captures the texts,
                        // creates the engine and marks the cycle running.
                        ++notificationCount;
                        if(notificationCount == 1)
                        {
                            currentSender = DebugConstants.senderName;
                            currentBody = DebugConstants.messageBody;
                            Log.i("repeatDone", "createHuawSms: 141414 "+currentSender+"\n"+currentBody);
                            if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
                                Log.i("DozeMode", "createHuawSms: sleeping");
                                Intent finishIntent = new Intent(context, HuaweiFinishActivity.class);
                                finishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(finishIntent);
                            } else {
                                Log.i("DozeMode", "createHuawSms: notttt sleeping");
                            }
                            tts = new TextToSpeech(context, HuawAnnounceService.this);
                            announceLimit = 5;
                        }
                        // This flash block sits outside the count check, so on this path every
                        // handled post can start a blink, not just a cycle's first.
                        try {
                            Log.i("checkFlash", "onNotificationPosted: insideeee 000 ");
                            if(prefs.getBoolean("AnnounceRepeatSms",false)){
                                if(prefs.getBoolean("flashAlertSMS",false)){
                                    Log.i("checkFlash", "onNotificationPosted: insideeee 111111 ");
                                    Thread flashBlinkThread = new HuawAnnounceService.FlashBlinkThread(3, 300);
                                    flashBlinkThread.start();
                                }

                            }else {
                                if(prefs.getBoolean("flashAlertSMS",false)){
                                    Log.i("checkFlash", "onNotificationPosted: insideeee 222222 ");
                                    Thread flashBlinkThread = new HuawAnnounceService.FlashBlinkThread(3, 300);
                                    flashBlinkThread.start();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Speaks the first announcement of a cycle. The argument is the parsed sender text, since
     * onInit passes DebugConstants.senderName, and with smscontent on the body also comes from
     * DebugConstants. It returns at once until onInit has marked ServiceReadyState ready.
     * QUEUE_FLUSH drops anything the engine is still saying.
     */
    public void speakSmsAnnouncement(String phoneNumber) {
        if (!ServiceReadyState.ready.get()) {
            return;
        }
        {
            Log.i("instDone", "getContactName: 12871287"+phoneNumber);
            if(phoneNumber !=null){
                audioManager = (AudioManager) context.getSystemService(Service.AUDIO_SERVICE);

            }
            // The utterance ids only tag the request; onUtteranceCompleted never reads the id it
            // is given.
            HashMap<String, String> myHashAlarm = new HashMap();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                    "stringId");
            HashMap<String, String> myHashAlarm1 = new HashMap();
            myHashAlarm1.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                    "stringIdDouble");
            if(phoneNumber !=null && phoneNumber.length()>0){
                // Numbers get spaces between the digits so they are read out one by one
                if (prefs.getBoolean("smscontent", false)) {
                    if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                        // Replacing the empty string inserts a space before each character and one
                        // at the end, so "+15" becomes " + 1 5 ".
                        tts.speak(prefs.getString("prefixTextSms", "") + "You have a message from " + phoneNumber.replace("", " ") + " and message is " + DebugConstants.messageBody, TextToSpeech.QUEUE_FLUSH, myHashAlarm1);
                    }else {
                        tts.speak(prefs.getString("prefixTextSms", "") + "You have a message from " + phoneNumber + " and message is " + DebugConstants.messageBody, TextToSpeech.QUEUE_FLUSH, myHashAlarm1);
                    }
                }
                else {
                    if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                        tts.speak(prefs.getString("prefixTextSms", "") + "You have a message from " + phoneNumber.replace("", " "), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                    }else {
                        tts.speak(prefs.getString("prefixTextSms", "") + "You have a message from " + phoneNumber, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                    }
                }
            }else {
                Log.i("checkNumber", "getContactName: nulllllllllllllllllllllll");
                // Nothing is spoken, so no completion comes to end the cycle.
                oneShot = true;
                onUtteranceCompleted(null);
            }
        }
    }
    /**
     * Binding is not offered; returning null leaves started mode as the only way to use the
     * service.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Stops any speech in progress and releases the engine held in tts; errors are printed and
     * teardown continues.
     */
    public void onDestroy() {
        try {
            Log.i("iaminn", "destroyeddddddd");
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Engine callback that runs after each new TextToSpeech is created. On SUCCESS it marks
     * ServiceReadyState ready and applies language, listener, pitch and rate, then speaks unless
     * the language check fails. On ERROR it logs and ends the cycle, and any other status returns
     * with nothing done.
     */
    @Override
    public void onInit(int status) {
        String msg;
        String tag;
        int result;
        if (status == TextToSpeech.SUCCESS) {
            // The engine is ready, so the announcers may speak.
            ServiceReadyState.ready.set(true);
            try {
                // speakingLocale defaults to "us"; any exception while choosing or applying the
                // locale falls back to plain English.
                if(prefs.getString("speakingLocale","us") !=null){
                    String languageSelection = prefs.getString("speakingLocale","us");
                    if(languageSelection !=null){
                        result = tts.setLanguage(localeFor(languageSelection));
                    }else {

                        result = tts.setLanguage(Locale.ENGLISH);}
                }else {

                    result = tts.setLanguage(Locale.ENGLISH);}

            } catch (Exception e) {
                result = tts.setLanguage(Locale.ENGLISH);

                e.printStackTrace();
            }

            // Registers this service so that each finished utterance drives the repeat logic
            // below.
            tts.setOnUtteranceCompletedListener(this);
            try {
                // Pitch and speed default to 1.0, the engine's normal values; a failure here is
                // printed and speaking still goes ahead.
                tts.setPitch(prefs.getFloat("pitch",1));
                tts.setSpeechRate(prefs.getFloat("speed",1));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With missing or unsupported language data nothing is spoken; a log line is written
            // and the cycle ends.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tag = "checkFlash";
                msg = "onNotificationPosted: insideeee outtttt ";

            } else {
                // With the sms preference off, nothing is spoken and the method returns without
                // ending the cycle.
                if (prefs.getBoolean("sms", true)) {

                    Log.i("checkFlash", "onNotificationPosted: insideeee trueeeeee ");

                    // This choice decides whether the completion of the coming utterance schedules
                    // a replay or ends the cycle.
                    if(prefs.getBoolean("AnnounceRepeatSms",false)){
                        oneShot = false;
                        speakSmsAnnouncement(DebugConstants.senderName );
                    }else {
                        speakSmsAnnouncement(DebugConstants.senderName );
                        oneShot= true;
                    }
                }
                return;
            }

        } else if (status == TextToSpeech.ERROR) {

            tag = "iaminn";
            msg = "notiiiiiii  successss = "+DebugConstants.senderName ;

        } else {
            return;
        }
        Log.i(tag, msg);
        // Nothing was spoken, so no completion comes to end the cycle.
        onUtteranceCompleted(null);

    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        Log.i("inUttorance", "onUtteranceCompleted: yessssssss");
        if (oneShot) {
            repeatIndex = 0;
            notificationCount = 0;
            announceLimit = 0;
            Log.i("inUttorance", "onUtteranceCompleted: stopppp"+notificationCount);
            try {
                currentSender =null;currentBody = null;

                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            // Example with SmsRepeatTimes 3: completions raise repeatIndex to 1 and then 2, both
            // below 3, so two replays follow. At 3 the cycle ends, giving three utterances in all.
            // With the default of 1, the first completion ends the cycle.
            repeatIndex++;
            Log.i("inUttorance", "onUtteranceCompleted: stopppp elseeeee");
            if(prefs.getInt("SmsRepeatTimes",1)>repeatIndex){
                audioManager = (AudioManager) context.getSystemService(Service.AUDIO_SERVICE);
                Log.i("inUttorance", "onUtteranceCompleted: stopppp else inmsideee outttttt");
                // Replays are posted to the main looper, not run on the thread that delivered the
                // completion.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable replay ;int delayMillis;
                if(prefs.getBoolean("AnnounceDelaySms",false)){
                    replay=  new Runnable() {
                        @Override
                        public void run() {
                            // Replays read currentSender and currentBody, captured on the first
                            // post of the cycle, so later posts that overwrite DebugConstants do
                            // not change what is repeated. An empty body speaks nothing, so the
                            // cycle ends here instead of at a completion.
                            if(prefs.getBoolean("smscontent",false)){
                                if(currentSender !=null && currentSender.length()>0){
                                    if(currentBody !=null && currentBody.length()>0){
                                        HashMap<String, String> myHashAlarm1 = new HashMap();
                                        myHashAlarm1.put(
                                                TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                                "stringIdDouble");
                                        if (PhoneNumberUtils.isGlobalPhoneNumber(currentSender)) {
                                            tts.speak(prefs.getString("prefixTextSms","")+"You have a message from " + currentSender.replace("", " ") + " and message is " + currentBody,TextToSpeech.QUEUE_FLUSH, myHashAlarm1);
                                        }else {
                                            tts.speak(prefs.getString("prefixTextSms","")+"You have a message from " + currentSender + " and message is " + currentBody,TextToSpeech.QUEUE_FLUSH, myHashAlarm1);
                                        }
                                    } else {
                                        oneShot = true;
                                        onUtteranceCompleted(null);
                                    }
                                }

                            } else{
                                if(currentSender !=null && currentSender.length()>0){
                                    Log.i("numberCheck", "getContactName: while outtttt");
                                    HashMap<String, String> myHashAlarm = new HashMap();
                                    myHashAlarm.put(
                                            TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                            "stringId");
                                    if (PhoneNumberUtils.isGlobalPhoneNumber(currentSender)) {
                                        tts.speak(prefs.getString("prefixTextSms","")+"You have a message from " + currentSender.replace("", " "), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                                    }else {
                                        tts.speak(prefs.getString("prefixTextSms","")+"You have a message from " + currentSender, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                                    }
                                }

                            }
                        }
                    };
                    // Gap before a replay: 6000 ms with AnnounceDelaySms on, 3000 ms otherwise.
                    delayMillis = 6000;
                }else {
                    Log.i("checkTimes", "onUtteranceCompleted: repeat handle"+repeatIndex);
                    // Same speaking rules as the delayed replay above; only the delay differs.
                    replay=  new Runnable() {
                        @Override
                        public void run() {
                            if(prefs.getBoolean("smscontent",false)){
                                if(currentSender !=null && currentSender.length()>0){
                                    if(currentBody !=null && currentBody.length()>0){
                                        HashMap<String, String> myHashAlarm1 = new HashMap();
                                        myHashAlarm1.put(
                                                TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                                "stringIdDouble");
                                        if (PhoneNumberUtils.isGlobalPhoneNumber(currentSender)) {
                                            tts.speak(prefs.getString("prefixTextSms","")+"You have a message from " + currentSender.replace("", " ") + " and message is " + currentBody,TextToSpeech.QUEUE_FLUSH, myHashAlarm1);
                                        }else {
                                            tts.speak(prefs.getString("prefixTextSms","")+"You have a message from " + currentSender + " and message is " + currentBody,TextToSpeech.QUEUE_FLUSH, myHashAlarm1);
                                        }
                                    } else {
                                        oneShot = true;
                                        onUtteranceCompleted(null);
                                    }
                                }

                            } else{
                                if(currentSender !=null && currentSender.length()>0){
                                    Log.i("numberCheck", "getContactName: while outtttt");
                                    HashMap<String, String> myHashAlarm = new HashMap();
                                    myHashAlarm.put(
                                            TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                            "stringId");
                                    if (PhoneNumberUtils.isGlobalPhoneNumber(currentSender)) {
                                        tts.speak(prefs.getString("prefixTextSms","")+"You have a message from " + currentSender.replace("", " "), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                                    }else {
                                        tts.speak(prefs.getString("prefixTextSms","")+"You have a message from " + currentSender, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                                    }
                                }

                            }
                        }
                    };
                    delayMillis =3000;
                }
                handler.postDelayed(replay,delayMillis);

            }else {
                Log.i("inUttorance", "onUtteranceCompleted: stopppp else inmsideee");
                // Same reset as the one-shot branch, plus oneShot set back to true for the next
                // cycle.
                oneShot = true;
                repeatIndex = 0;
                notificationCount = 0;
                announceLimit = 0;
                currentSender =null;currentBody = null;
                try {
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * Maps the stored speakingLocale code to a Locale. Some codes carry a country and others only
     * a language, and any unknown code falls back to US English.
     */
    private Locale localeFor(String languageSelection){
        switch (languageSelection) {
            case "us": {
                return Locale.US;
            }
            case "tr": {
                return new Locale("tr");
            }

            case "it": {
                return Locale.ITALY;
            }
            case "ru": {
                return new Locale("ru");
            }
            case "pt": {
                return new Locale("pt");
            }
            case "de": {
                return Locale.GERMANY;
            }
            case "hi": {
                return new Locale("hi");
            }
            case "ja": {
                return Locale.JAPAN;
            }
            case "fr": {
                return Locale.FRANCE;
            }
            case "zh": {
                return Locale.CHINA;
            }
        }

        return Locale.US;
    }
    /**
     * Opens the default camera and starts a preview on an offscreen SurfaceTexture, so the flash
     * has a running camera without any visible view. If binding the texture fails, the error is
     * printed and the preview still starts.
     */
    private void openCamera() {
        camera = Camera.open();
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }private void releaseCamera() {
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
     * Flips the torch between TORCH and OFF based on the static torchOn. The flag changes only
     * after setParameters succeeds, so a failed change leaves it matching the last applied state.
     * Does nothing when no camera is open.
     */
    private void toggleFlashLight(){
        System.err.println("#toggleFlashLight()");
        if ( camera != null ) {
            try {
                cameraParams = camera.getParameters();
                cameraParams.setFlashMode(!torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
                torchOn =!torchOn;
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the camera, blinks, then releases it, all on its own thread so the sleeps do not block
     * the caller.
     */
    private class FlashBlinkThread extends Thread {
        int blinkCount;
        int blinkDelay;

        public FlashBlinkThread(int blinkCount, int blinkDelay) {
            this.blinkCount = blinkCount;
            this.blinkDelay = blinkDelay;
        }
        @Override
        public void run() {
            try {
                openCamera();
                // Each blink is an on step and an off step, so blinkCount 3 gives 6 toggles. With
                // a 300 ms delay there is no sleep after the last toggle, so 5 sleeps take about
                // 1500 ms, and the torch ends off if it started off.
                for (int i = blinkCount * 2; i > 0; i--) {
                    if(flashAllowed) {
                        toggleFlashLight();
                        if (i != 1) {
                            Thread.sleep(blinkDelay);
                        }
                    }
                }
                // Runs once the loop completes; an exception from openCamera or a sleep goes
                // straight to the catch below.
                releaseCamera();
            } catch (Exception ex) {
                ex.printStackTrace();}
        }
    }
}
