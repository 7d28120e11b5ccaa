/*
 * Announces SMS and WhatsApp notifications as they are posted, depending on the ringer mode and
 * saved preferences. onNotificationPosted routes by package. Notifications from the default SMS
 * app go through resetState and processSmsNotification, which pulls a sender and message from the
 * ticker text or the notification extras and passes them to announceSms. WhatsApp notifications
 * keep their ticker text as a name and are dispatched right there. Below API 28 the announcement
 * runs in-process through helper objects; from API 28 it is handed to SMSAnnouncer_Service as a
 * foreground service, with an "events" extra and the notification key. The counters and cached
 * text are cleared on every removal and on a "clearNotifications" start command, which also
 * cancels the notification by key.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.HuaweiFinishActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;

import shared.DebugConstants;
import data.CallerData;
import di.LazyProvider;

public class DalbelixNotificationListnerService extends NotificationListenerService {
    /**
     * In-process SMS announcer, used only below API 28; it receives the raw StatusBarNotification
     * rather than the parsed sender and message.
     */
    HuawAnnounceService huaweiAnnouncer = new HuawAnnounceService();
    /**
     * In-process WhatsApp announcer, used only below API 28 in onNotificationPosted.
     */
    DalbelixWhatsAppAnnounceService whatsAppAnnouncer = new DalbelixWhatsAppAnnounceService();
    /**
     * Obtained in onCreate. While it is null, onNotificationPosted drops SMS notifications and
     * returns early for WhatsApp ones, so no announcement starts.
     */
    AudioManager audioManager;
    public DalbelixNotificationListnerService self;
    /**
     * The private "SpeakCallerName" preferences, holding the on/off toggles ("sms",
     * "whatsAppSenderName" and so on) that the ringer-mode switches check.
     */
    SharedPreferences preferences;

    /**
     * Static, so it is shared by every instance of the service in the process. It counts SMS
     * notifications since the last reset, and an announcement fires only when the count equals 1,
     * or 2 on Xiaomi in the ticker path.
     */
    public static int notificationCounter = 0;
    /**
     * Sender and message most recently handed to announceSms, copied from DebugConstants just
     * before the call.
     */
    String lastSender;
    String lastMessage;
    /**
     * Ticker text of the latest WhatsApp notification, sent as the "WhatsAppName" extra; it stays
     * null when the ticker is empty or just "WhatsApp".
     */
    public String whatsAppName;
    public int retryCount=0;
    /**
     * Starts at 5, but resetState and onNotificationRemoved set it to 0. While it is 0, the extras
     * path in processSmsNotification zeroes notificationCounter before counting.
     */
    public static int silentCheckCount = 5;

    /**
     * Injected in onCreate through the application component; it records whether this listener is
     * running, true in onCreate and false in onDestroy.
     */
    LazyProvider<CallerData> settingsProvider;

    /**
     * Returns the counters and cached text to their starting state so the next SMS notification
     * counts from zero. It runs before each SMS or WhatsApp notification is handled and after a
     * "clearNotifications" command.
     */
    public void resetState(){
        Log.d("notiRemovingTest","removed");
        notificationCounter = 0;
        silentCheckCount = 0;
        lastSender = null;
        lastMessage = null;
        whatsAppName = null;
    }

    /**
     * Extracts a sender and message from an SMS notification in one of two ways. A non-empty
     * ticker is split at its first colon. Otherwise the text is read from the "android.textLines"
     * or "android.bigText"/"android.text" extras. Either way the result is stored in
     * DebugConstants, counted, and passed to announceSms when the count allows.
     */
    public void processSmsNotification(StatusBarNotification statusBarNotification){
        String smsPakage = statusBarNotification.getPackageName();
        String defaultPakage = Telephony.Sms.getDefaultSmsPackage(this);
        String sender = null;
        String message = null;

        try {
            // Repeats the caller's default-SMS-app check; for any other package the method does
            // nothing.
            if (smsPakage.equals(defaultPakage)) {
                Log.i("iaminn", "onNotificationPosted: createeeeee 555");
                Log.i("checkMIUI", "onNotificationPosted: yes default package" + defaultPakage);

                if (statusBarNotification.getNotification() != null && statusBarNotification.getNotification().tickerText != null && statusBarNotification.getNotification().tickerText.toString().length() > 0) {
                    String tickerText = statusBarNotification.getNotification().tickerText.toString();
                    Log.i("checkMIUI", "onNotificationPosted: inside >> 000" + tickerText);
                    if (tickerText.length() > 0) {
                        Log.i("checkMIUI", "onNotificationPosted: inside  str2>>000");
                        if (tickerText.contains(":")) {
                            // The split is at the first colon, with no trimming. Example: "Alice:
                            // Hi: there" gives sender "Alice" and message " Hi: there". A ticker
                            // without a colon leaves both null, and that null pair is still
                            // announced.
                            sender = tickerText.substring(0, tickerText.indexOf(":"));
                            message = tickerText.substring(tickerText.indexOf(":") + 1);
                        }
                        DebugConstants.sender = sender;
                        DebugConstants.message = message;

                        // When called right after resetState, the count becomes 1 and the first
                        // branch runs. The Xiaomi branch needs the count to reach exactly 2
                        // without a reset in between.
                        notificationCounter = notificationCounter + 1;
                        if (notificationCounter == 1) {
                            lastSender = DebugConstants.sender;
                            lastMessage = DebugConstants.message;
                            Log.d("NotificationTesting","Upper 1 Notification From : "+lastSender);
                            announceSms(lastSender,lastMessage,statusBarNotification);
                            Log.i("repeatDone", "createHuawSms: 121212 ");
                            // isInteractive false means the screen is off. Then
                            // HuaweiFinishActivity is launched, and FLAG_ACTIVITY_NEW_TASK is
                            // required because a service has no activity task of its own to start
                            // it in.
                            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                            boolean isScreenOn = powerManager.isInteractive();
                            if(!isScreenOn){
                                Log.i("DozeMode", "createHuawSms: sleeping");

                                Intent finishActivity = new Intent(this, HuaweiFinishActivity.class);
                                finishActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(finishActivity);

                            }
                            else{
                                Log.i("DozeMode", "createHuawSms: notttt sleeping");
                            }

                            try {
                                Log.i("checkFlash", "onNotificationPosted: insideeee 000 ");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                            if (notificationCounter == 2) {
                                lastSender = DebugConstants.sender;
                                lastMessage = DebugConstants.message;
                                Log.d("NotificationTesting","Upper 2 Notification From : "+lastSender);
                                announceSms(lastSender,lastMessage,statusBarNotification);
                                Log.i("repeatDone", "createHuawSms: 131313 ");
                                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                                boolean isScreenOn = powerManager.isInteractive();
                                if(!isScreenOn){
                                    Log.i("DozeMode", "createHuawSms: sleeping");

                                    Intent finishActivity = new Intent(this, HuaweiFinishActivity.class);
                                    finishActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(finishActivity);

                                }
                                else{
                                    Log.i("DozeMode", "createHuawSms: notttt sleeping");
                                }

                                try {
                                    Log.i("checkFlash", "onNotificationPosted: insideeee 000 ");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        Log.i("iaminn", "onNotificationPosted: eeeeeee 555");

                    } else {
                        Log.i("checkMIUI", "onNotificationPosted: inside >> 000 elseeee");
                        Log.i("checkMIUI", "onNotificationPosted: outsideeeeee  str2>>000");
                    }
                    Log.i("checkFlash", "onNotificationPosted: insideeee 0000011111 ");

                } else {
                    Log.i("checkMIUI", "onNotificationPosted: lengthttttt <<<<< 0000");
                    // Fallback when the notification or its ticker text is missing or empty.
                    Bundle extras = null;
                    if (statusBarNotification.getNotification() != null) {
                        extras = statusBarNotification.getNotification().extras;
                    }
                    // Starts as an empty array so the textLines branch is skipped when there are
                    // no extras. getCharSequenceArray can also return null, which the check below
                    // covers.
                    CharSequence[] charSequenceArray = new CharSequence[0];
                    if (extras != null) {
                        charSequenceArray = extras.getCharSequenceArray("android.textLines");
                    }
                    if (charSequenceArray != null && charSequenceArray.length > 0) {

                        int i=0;
                        while(i<charSequenceArray.length){
                            String line = "" + charSequenceArray[i];
                            if( line.contains(" @ ")) {
                                break;

                            }
                            else i++;


                        }

                        // Visits every line. message ends up holding the text after ": " from the
                        // last line that has one, trimmed; lines without ": " keep the previous
                        // value. Example: ["A: one", "B: two"] gives "two". The sender stays null
                        // on this path.
                        for (int lineIndex = 0; lineIndex < charSequenceArray.length; lineIndex++) {
                            Log.i("iaminn", "notiiiiiii  = " + lineIndex + "  charSequenceArray.length = " + charSequenceArray.length);
                            // Concatenating with "" turns a null entry into the text "null"
                            // instead of throwing.
                            String line = "" + charSequenceArray[lineIndex];

                            if (line.contains(": ")) {

                            } else {
                            }
                            try {
                                if (line.contains(": ")) {
                                    message = line.substring(line.indexOf(": ") + 1);
                                }
                            } catch (StringIndexOutOfBoundsException e) {
                            }
                            if (line.contains(": ") && line.indexOf(": ") + 1 == 0) {
                                message = " " + message;
                            }
                            if (message != null) {
                                message = message.trim();
                            }
                            if (lineIndex == charSequenceArray.length - 1) {
                                break;
                            }
                        }
                    } else if (extras == null || extras.getCharSequence("android.bigText") == null) {
                    } else {
                        Log.i("inside", "create: ");
                        // Only the presence of "android.bigText" is checked; the message comes
                        // from "android.text". If that extra is missing, toString throws, and the
                        // outer catch ends the method before any announcement.
                        sender = extras.getString("android.title");
                        String text = " " + extras.getCharSequence("android.text").toString();
                        if (!text.contains(": 📷")) {
                            text.contains(": 🎤");
                        }
                        message = text.trim();
                    }
                    DebugConstants.sender = sender;
                    DebugConstants.message = message;
                    // silentCheckCount is 0 after resetState or after a removal, so the counter
                    // restarts and this call counts as the first one, which is announced.
                    if(silentCheckCount==0){
                        Log.i("repeatDone", "createHuawSms: 151515 ");
                        notificationCounter = 0;
                    }

                    notificationCounter = notificationCounter + 1;
                    if (notificationCounter == 1) {
                        lastSender = DebugConstants.sender;
                        lastMessage = DebugConstants.message;
                        Log.d("NotificationTesting","Lower 1 Notification From : "+lastSender);
                        announceSms(lastSender,lastMessage,statusBarNotification);
                        Log.i("repeatDone", "createHuawSms: 141414 "+lastSender +"\n"+ lastMessage);
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        boolean isScreenOn = powerManager.isInteractive();
                        if(!isScreenOn){
                            Log.i("DozeMode", "createHuawSms: sleeping");

                            Intent finishActivity = new Intent(this, HuaweiFinishActivity.class);
                            finishActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(finishActivity);

                        }
                        else{
                            Log.i("DozeMode", "createHuawSms: notttt sleeping");
                        }


                    }
                }

            }
        }
        catch (Exception e){
            // Any failure here, for example a null extra, is only logged, so the notification is
            // silently not announced.
            e.printStackTrace();
        }
    }

    /**
     * Chooses how to announce an SMS from the current ringer mode. Silent mode needs both
     * "AnnouncewhileSilentModeSms" and "sms". Vibrate mode needs "AnnouncewhileVibrateModeSms" and
     * "sms". Normal mode needs only "sms". Below API 28 the in-process announcer is called and
     * title and message are not used. From API 28 they go to SMSAnnouncer_Service as extras.
     */
    public void announceSms(String title,String message,StatusBarNotification statusBarNotification){
        Intent intent;
        // audioManager comes from onCreate; the only caller in this class runs this only when it
        // is non-null.
        int ringerMode = audioManager.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                if (preferences.getBoolean("AnnouncewhileSilentModeSms", false) == true
                        && preferences.getBoolean("sms", false) == true) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        huaweiAnnouncer.handleSmsNotification(DalbelixNotificationListnerService.this, statusBarNotification);
                        return;
                    } else {
                        intent = new Intent(DalbelixNotificationListnerService.this, SMSAnnouncer_Service.class);
                    }
                    intent.putExtra("events", "SMSAnnouncer");
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("notificationKey", statusBarNotification.getKey());
                    // startForegroundService needs API 26, which holds on this API 28+ branch. The
                    // started service must call startForeground soon, or the platform stops the
                    // app.
                    startForegroundService(intent);
                }
                else {
                    Log.i("iaminn", "onNotificationPosted: createeeeee 3333");
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (preferences.getBoolean("AnnouncewhileVibrateModeSms", false) == true) {
                    if (preferences.getBoolean("sms", false) == true) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            huaweiAnnouncer.handleSmsNotification(DalbelixNotificationListnerService.this, statusBarNotification);
                            return;
                        } else {
                            intent = new Intent(DalbelixNotificationListnerService.this, SMSAnnouncer_Service.class);
                        }
                        intent.putExtra("events", "SMSAnnouncer");
                        intent.putExtra("title", title);
                        intent.putExtra("message", message);
                        intent.putExtra("notificationKey", statusBarNotification.getKey());
                        startForegroundService(intent);
                    }
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (preferences.getBoolean("sms", false) == true) {
                    Log.d("checkTest","check 11");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        huaweiAnnouncer.handleSmsNotification(DalbelixNotificationListnerService.this, statusBarNotification);
                        return;
                    } else {
                        Log.d("testingNotificationKey",statusBarNotification.getKey());
                        Log.d("checkTest","check 12");
                        intent = new Intent(DalbelixNotificationListnerService.this, SMSAnnouncer_Service.class);
                    }
                    intent.putExtra("events", "SMSAnnouncer");
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("notificationKey", statusBarNotification.getKey());
                    startForegroundService(intent);
                }

                break;
        }

    }

    /**
     * Injection has to come before settingsProvider is used. The "notiServiceRun" preference and
     * setServiceRunning(true) mark the listener as active until onDestroy clears both.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ((DalbelixApp)getApplicationContext()).getAppComponent().inject(this);

        this.preferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        preferences.edit().putBoolean("notiServiceRun",true).apply();
        settingsProvider.get().setServiceRunning(true);
        preferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate failed before preferences was set.
        settingsProvider.get().setServiceRunning(false);
        if (preferences != null) {
            preferences.edit().putBoolean("notiServiceRun", false).apply();
        }

        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.d("smsAnnouncerService" , "disconnected");
    }

    /**
     * If the lookup fails, packageName stays null and neither branch runs. The default-SMS check
     * comes first, so a package matching both takes the SMS path.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        super.onNotificationPosted(statusBarNotification);
        self = this;
        String packageName = null;
        String defaultPackage = null;

        try {
            // If either lookup throws, packageName stays null or defaultPackage stays null, and
            // with a null default package no notification matches the SMS branch.
            packageName = statusBarNotification.getPackageName();
            defaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (packageName != null && packageName.equals(defaultPackage)) {
                try {
                    if (audioManager != null) {
                        // Resetting first makes notificationCounter reach 1 inside
                        // processSmsNotification, so each SMS notification is announced on its
                        // own.
                        resetState();
                        processSmsNotification(statusBarNotification);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if (packageName != null && packageName.equals("com.whatsapp")) {
                Log.d("WhatsappTesting","inside Notification Listener");
                resetState();
                // The ticker text ("Message from ...", "Missed call from ...") is what
                // SMSAnnouncer_Service parses; an empty one or the bare "WhatsApp" summary is not.
                CharSequence ticker = statusBarNotification.getNotification() != null ? statusBarNotification.getNotification().tickerText : null;
                // The name is recorded even when audioManager is null and the method returns just
                // below.
                if (ticker != null && ticker.length() > 0 && !ticker.toString().equalsIgnoreCase("whatsapp")) {
                    whatsAppName = ticker.toString();
                }
                if (audioManager == null) {
                    return;
                }

                // Silent and vibrate modes need their own WhatsApp toggle plus the sender-name or
                // message-content toggle; normal mode needs only one of the latter. Below API 28
                // the in-process announcer runs. From API 28 SMSAnnouncer_Service gets
                // "WhatsAppAnnouncer" with the name and the key. Any other ringer value falls
                // through with no action.
                int ringerMode = audioManager.getRingerMode();
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_SILENT:
                        if (preferences.getBoolean("AnnouncewhileSilentModeWhats", false) == true) {
                            if (preferences.getBoolean("whatsAppSenderName", false) == true ||
                                    preferences.getBoolean("whatsAppMessageContent", false) == true) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    whatsAppAnnouncer.handleNotification(this, statusBarNotification);
                                    return;
                                } else {
                                    Intent intent = new Intent(DalbelixNotificationListnerService.this, SMSAnnouncer_Service.class);
                                    intent.putExtra("events", "WhatsAppAnnouncer");
                                    intent.putExtra("WhatsAppName", whatsAppName);
                                    intent.putExtra("notificationKey", statusBarNotification.getKey());
                                    startForegroundService(intent);
                                }
                                return;
                            }
                        }
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        if (preferences.getBoolean("AnnouncewhileVibrateModeWhats", false) == true) {
                            if (preferences.getBoolean("whatsAppSenderName", false) == true ||
                                    preferences.getBoolean("whatsAppMessageContent", false) == true) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    whatsAppAnnouncer.handleNotification(this, statusBarNotification);
                                    return;
                                } else {
                                    Intent intent = new Intent(DalbelixNotificationListnerService.this, SMSAnnouncer_Service.class);
                                    intent.putExtra("events", "WhatsAppAnnouncer");
                                    intent.putExtra("WhatsAppName", whatsAppName);
                                    intent.putExtra("notificationKey", statusBarNotification.getKey());
                                    startForegroundService(intent);
                                }
                                return;
                            }
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        if (preferences.getBoolean("whatsAppSenderName", false) == true ||
                                preferences.getBoolean("whatsAppMessageContent", false) == true) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                whatsAppAnnouncer.handleNotification(this, statusBarNotification);
                                return;
                            } else {
                                Intent intent = new Intent(DalbelixNotificationListnerService.this, SMSAnnouncer_Service.class);
                                intent.putExtra("events", "WhatsAppAnnouncer");
                                intent.putExtra("WhatsAppName", whatsAppName);
                                intent.putExtra("notificationKey", statusBarNotification.getKey());
                                startForegroundService(intent);
                            }
                            return;
                        }
                        return;
                }


            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        super.onNotificationRemoved(statusBarNotification);
        // Runs for a removal from any package, not only SMS or WhatsApp, and clears the same state
        // as resetState.
        notificationCounter = 0;
        silentCheckCount = 0;
        lastSender = null;
        lastMessage = null;
        whatsAppName = null;
        Log.d("NotificationTesting", "Notification Removed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key;
        // With the "clearNotifications" extra, the notification named by "key" is dismissed
        // through the listener API, and the counters are reset so the next notification is
        // announced again.
        if (intent != null && intent.getBooleanExtra("clearNotifications", false)){
            key = intent.getStringExtra("key");
            if(key.length()>0 ){
                Log.d("testingNotificationKey",key);
                cancelNotification(key);
            }
            resetState();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
