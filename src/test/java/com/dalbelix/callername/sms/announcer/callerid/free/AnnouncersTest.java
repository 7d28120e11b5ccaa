/*
 * Robolectric tests drive the announcers from start to end. Switches go into the "SpeakCallerName"
 * preferences, a posted notification is handed to DalbelixNotificationListnerService, and the
 * Intent it starts is run through SMSAnnouncer_Service. The checks read the shadow TextToSpeech's
 * spoken text. Helpers share the service field, so again only works after start has built a
 * service in the same test. Timing is driven by idling the main looper for fixed spans, so the
 * assertions follow the service's scheduled delays. Battery, boot, screen wake and the
 * below-API-28 HuawAnnounceService path are driven the same way.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.HuaweiFinishActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixBatteryAnnounceService;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixNotificationListnerService;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.HuawAnnounceService;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.SMSAnnouncer_Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/**
 * Robolectric gives each test a fresh application, so preferences, the started-service queue and
 * shadow engines start empty in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncersTest {
    /**
     * Registered as the default SMS package in setUp; only notifications posted under it count as
     * SMS, which smsSettingsChooseContentAndPrefix checks against another package.
     */
    private static final String SMS_APP = "com.example.sms";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp; set and the direct edits write to the same store the announcers read at
     * announce time.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Mode 0 is Context.MODE_PRIVATE; the name has to match the store the app reads, or none
        // of the switches set here would take effect.
        prefs = app.getSharedPreferences("SpeakCallerName", 0);
        // Without a default SMS package, posts from SMS_APP would not be recognised as SMS at all.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
    }

    /**
     * Turns each named switch on; apply updates the in-memory values at once, so a post on the
     * next line already sees them.
     */
    private void set(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.putBoolean(key, true);
        }
        editor.apply();
    }

    /**
     * The ringer is read at announce time, so a test can change it between posts without
     * rebuilding anything.
     */
    private void ringerMode(int mode) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
    }

    /** Hands a notification with this ticker text to the listener, as Android does; returns the service it started. */
    private Intent post(String pkg, String ticker) {
        // A new listener is built for each post; create runs onCreate, and the test then calls
        // onNotificationPosted itself instead of binding the listener.
        DalbelixNotificationListnerService listener =
                Robolectric.buildService(DalbelixNotificationListnerService.class).create().get();
        listener.onNotificationPosted(sbn(pkg, ticker(ticker)));
        // getNextStartedService removes the intent from the queue and returns null when nothing
        // was started, which the tests read as "not announced".
        return shadowOf(app).getNextStartedService();
    }

    private static Notification ticker(String ticker) {
        Notification notification = new Notification();
        // Only the ticker is set, because the listener takes sender and text from it; "Mom: hi"
        // gives the sender Mom and the body " hi" with its leading space.
        notification.tickerText = ticker;
        return notification;
    }

    private static StatusBarNotification sbn(String pkg, Notification notification) {
        // The package serves as both package and op package, with id 7, no tag, the test process's
        // uid, pid and user, and the current time as post time.
        return new StatusBarNotification(pkg, pkg, 7, null, Process.myUid(),
                Process.myPid(), notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** Hands an SMS notification to the announcer the listener uses below API 28; returns the engine it built, if any, once it has spoken. */
    private ShadowTextToSpeech huawei(HuawAnnounceService announcer, Notification notification) {
        // Kept so the method can tell whether the call built an engine: the shadow's last instance
        // changes only when a TextToSpeech is constructed.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // handleSmsNotification is not public, so reflection calls it with its exact parameter
        // types.
        ReflectionHelpers.callInstanceMethod(announcer, "handleSmsNotification", ClassParameter.from(Context.class, app),
                ClassParameter.from(StatusBarNotification.class, sbn(SMS_APP, notification)));
        // The same instance means no engine was built, as for the ticker-less post at the end of
        // belowApi28SmsAnnouncerEndsEveryCycle.
        if (ShadowTextToSpeech.getLastTextToSpeechInstance() == before) {
            return null;
        }
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric never calls onInit by itself; reporting SUCCESS lets the announcer speak,
        // and the idle then runs the speech it posted.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    /**
     * Set by start and reused by again and by the stop and destroy checks; each start replaces it
     * with a new service.
     */
    private ServiceController<SMSAnnouncer_Service> service;

    /** Runs a start of SMSAnnouncer_Service with its engine ready; returns that engine. */
    private ShadowTextToSpeech start(Intent intent) {
        // The engine is built during create, so right afterwards it is the shadow's last instance.
        service = Robolectric.buildService(SMSAnnouncer_Service.class, intent).create();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine is initialised before startCommand, so the command finds it ready.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The first command uses start id 1; later commands through again use 2.
        service.startCommand(0, 1);
        return tts;
    }

    private String spoken(Intent intent) {
        ShadowTextToSpeech tts = start(intent);
        // 600 ms lets a plain start's scheduled announcement run; the 5000 ms AnnounceDelaySms
        // delay is tested separately.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return tts.getLastSpokenText();
    }

    /** Hands the next command to the service already running; returns what it then says. */
    private String again(ShadowTextToSpeech tts, Intent intent) {
        // Lets the previous command's announcement finish first, so the count taken next does not
        // include it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int said = tts.getSpokenTextList().size();
        service.withIntent(intent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Sizes are compared instead of the last text because the same sentence can be said twice;
        // null means this command added nothing.
        return tts.getSpokenTextList().size() > said ? tts.getLastSpokenText() : null;
    }

    private static Intent battery(int level, int status, int plugged) {
        // The broadcast the battery receiver reads; plugged 0 means running on battery.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void smsFromTheDefaultAppIsSpokenBySender() {
        set("sms");
        // The listener starts SMSAnnouncer_Service with events "SMSAnnouncer"; spoken then runs
        // that intent.
        Intent intent = post(SMS_APP, "Mom: hi");
        assertEquals(SMSAnnouncer_Service.class.getName(), intent.getComponent().getClassName());
        assertEquals("SMSAnnouncer", intent.getStringExtra("events"));
        assertEquals("You have a message from Mom", spoken(intent));
    }

    @Test
    public void smsSettingsChooseContentAndPrefix() {
        set("sms", "smscontent");
        prefs.edit().putString("prefixTextSms", "Hello. ").apply();
        // The prefix comes first, and the body keeps the space after the colon, hence the two
        // spaces after "is".
        assertEquals("Hello. You have a message from Mom and message is  hi", spoken(post(SMS_APP, "Mom: hi")));

        prefs.edit().putBoolean("sms", false).apply();
        // With "sms" off, the listener starts no service.
        assertNull(post(SMS_APP, "Mom: hi"));
        assertNull("only the default SMS app is announced", post("com.other.app", "Mom: hi"));
    }

    @Test
    public void whatsAppMessageAndMissedCallAreSpoken() {
        set("whatsAppSenderName");
        Intent intent = post("com.whatsapp", "Message from Alice");
        assertEquals("WhatsAppAnnouncer", intent.getStringExtra("events"));
        assertEquals("Message from Alice", intent.getStringExtra("WhatsAppName"));
        // The sender is lower-cased in the sentence: "Alice" becomes "alice".
        assertEquals("You have a new whatsApp message from alice", spoken(intent));
        // A number as sender keeps "Message" capitalised, drops the space in "+1 555" and follows
        // each remaining character with a non-breaking space.
        assertEquals("You have a new whatsApp Message from +\u00A01\u00A05\u00A05\u00A05\u00A0",
                spoken(post("com.whatsapp", "Message from +1 555")));

        prefs.edit().putBoolean("whatsAppSenderName", false).putBoolean("whatsAppMessageContent", true).apply();
        // A missed call is announced with only the message-content switch on, and both words of
        // the sender are lower-cased.
        assertEquals("You have a new whatsApp missed call from bob stone", spoken(post("com.whatsapp", "Missed call from Bob Stone")));

        // An announcement that says nothing leaves the running service free for the next ones.
        set("sms", "smscontent");
        // The WhatsApp announcement starts the service, which then stays alive for the commands
        // passed through again.
        ShadowTextToSpeech tts = start(post("com.whatsapp", "Message from Alice"));
        // "Bob:" has a sender but no body and says nothing; the two commands after it are still
        // spoken, so the empty one left nothing pending.
        assertNull(again(tts, post(SMS_APP, "Bob:")));
        assertEquals("You have a message from Dana and message is  hi", again(tts, post(SMS_APP, "Dana: hi")));
        assertEquals("You have a new whatsApp missed call from carl", again(tts, post("com.whatsapp", "Missed call from Carl")));
    }

    @Test
    public void batteryFullAndLowAreSpokenUntilUnregistered() {
        set("isBatteryAnnounce", "batteryFullSpeak", "batteryLowSpeak");
        // "startBattery" registers the battery receiver in the service; the engine was built in
        // create.
        ServiceController<SMSAnnouncer_Service> service = Robolectric.buildService(SMSAnnouncer_Service.class,
                new Intent(app, SMSAnnouncer_Service.class).putExtra("events", "startBattery")).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        app.sendBroadcast(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();
        // Full status while plugged into AC gives the full-charge sentence.
        assertEquals("Battery fully charged. Please unplug your charger", tts.getLastSpokenText());

        app.sendBroadcast(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Level 10 while discharging gives the low-battery sentence.
        assertEquals("Battery low. Please connect your charger", tts.getLastSpokenText());

        // Silent mode speaks only with its own switch.
        ringerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent and AnnouncewhileSilentModeBat still off, the count stays at 2.
        app.sendBroadcast(battery(7, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tts.getSpokenTextList().size());
        set("AnnouncewhileSilentModeBat");
        app.sendBroadcast(battery(7, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tts.getSpokenTextList().size());

        int said = tts.getSpokenTextList().size();
        // "unregister" removes the receiver, so the full-charge broadcast after it adds nothing.
        service.withIntent(new Intent(app, SMSAnnouncer_Service.class).putExtra("events", "unregister")).startCommand(0, 2);
        app.sendBroadcast(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(said, tts.getSpokenTextList().size());
    }

    @Test
    public void bootStartsTheAnnouncerAsTheSavedSettingsAsk() {
        set("isBatteryAnnounce");
        // With battery announcing on, the boot receiver starts the service with "startBattery".
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SMSAnnouncer_Service.class.getName(), intent.getComponent().getClassName());
        assertEquals("startBattery", intent.getStringExtra("events"));

        // With battery announcing off, a running SMS announcer is left be.
        app.getSharedPreferences("SpeakCallerName", 0).edit().putBoolean("isBatteryAnnounce", false).putBoolean("sms", true).apply();
        // The shadow ActivityManager reports SMSAnnouncer_Service as already running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SMSAnnouncer_Service.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Null means nothing was started; the first boot's intent was already taken off the queue
        // above.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenOffWakesTheScreenWithTheFinishActivity() {
        set("sms");
        // A non-interactive power manager stands for a screen that is off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        post(SMS_APP, "Mom: hi");
        // The listener starts HuaweiFinishActivity from a non-activity context, hence
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HuaweiFinishActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<HuaweiFinishActivity> screen = Robolectric.buildActivity(HuaweiFinishActivity.class, intent).setup();
        // The activity finishes itself 2000 ms after setup: it is still open at 1900 ms and
        // finishing at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(screen.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void ringerModeGatesNeedTheirOwnSwitches() {
        set("sms", "whatsAppSenderName");
        // Silent and vibrate each block SMS and WhatsApp until that mode's own switch is on.
        ringerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(post(SMS_APP, "Mom: hi"));
        ringerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertNull(post(SMS_APP, "Mom: hi"));
        assertNull(post("com.whatsapp", "Message from Alice"));

        set("AnnouncewhileVibrateModeSms", "AnnouncewhileVibrateModeWhats");
        assertEquals("You have a message from Mom", spoken(post(SMS_APP, "Mom: hi")));
        assertEquals("You have a new whatsApp message from alice", spoken(post("com.whatsapp", "Message from Alice")));

        ringerMode(AudioManager.RINGER_MODE_SILENT);
        set("AnnouncewhileSilentModeSms");
        assertEquals("You have a message from Mom", spoken(post(SMS_APP, "Mom: hi")));
    }

    @Test
    public void smsRepeatsAsOftenAsSetAndWaitsForTheDelay() {
        set("sms", "AnnounceRepeatSms");
        // With repeat on and SmsRepeatTimes 2, exactly two sentences are said within 10 s.
        prefs.edit().putInt("SmsRepeatTimes", 2).apply();
        ShadowTextToSpeech tts = start(post(SMS_APP, "Mom: hi"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, tts.getSpokenTextList().size());

        set("AnnounceDelaySms");
        tts = start(post(SMS_APP, "Mom: hi"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(tts.getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("You have a message from Mom", tts.getLastSpokenText());
    }

    @Test
    public void aPendingAnnouncementIsDroppedOnStopAndDestroy() {
        set("sms", "whatsAppSenderName");
        ShadowTextToSpeech tts = start(post("com.whatsapp", "Message from Alice"));
        // "stop" comes before the 600 ms wait, so the scheduled WhatsApp announcement never runs.
        service.withIntent(new Intent(app, SMSAnnouncer_Service.class).putExtra("events", "stop")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(tts.getLastSpokenText());

        tts = start(post(SMS_APP, "Mom: hi"));
        // destroy drops the pending SMS in the same way.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void smsSchedulingReopensWhateverComesBetween() {
        set("sms", "AnnounceRepeatSms", "isBatteryAnnounce", "batteryLowSpeak");
        prefs.edit().putInt("SmsRepeatTimes", 2).apply();
        // A battery command while the SMS is pending.
        ShadowTextToSpeech tts = start(post(SMS_APP, "Mom: hi"));
        // The battery command comes while the first SMS is still scheduled; the next SMS is spoken
        // all the same, so scheduling was not left blocked.
        service.withIntent(new Intent(app, SMSAnnouncer_Service.class).putExtra("events", "startBattery")).startCommand(0, 2);
        assertEquals("You have a message from Dana", again(tts, post(SMS_APP, "Dana: hi")));

        // The battery message's completion repeats no SMS.
        app.sendBroadcast(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The last sentence after idle is the battery one, with no SMS repeat queued after it.
        assertEquals("Battery low. Please connect your charger", tts.getLastSpokenText());

        // The ringer silenced before the repeat.
        service.withIntent(post(SMS_APP, "Mom: hi")).startCommand(0, 3);
        // runOneTask advances the looper by a single task, so the switch to vibrate lands while
        // the SMS cycle is still under way.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ringerMode(AudioManager.RINGER_MODE_VIBRATE);
        shadowOf(Looper.getMainLooper()).idle();
        ringerMode(AudioManager.RINGER_MODE_NORMAL);
        // Back on normal, the next SMS is spoken, so the cycle cut short by vibrate did not stay
        // open.
        assertEquals("You have a message from Dana", again(tts, post(SMS_APP, "Dana: hi")));
    }

    @Test
    public void batteryServiceSpeaksOnOneEngineAndRestoresTheVolume() {
        set("isBatteryAnnounce", "batteryFullSpeak", "batteryLowSpeak");
        // Makes Locale.US available to engines in this test only.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set beforehand, and the assertion at the end checks that the service puts it
        // back after speaking.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Robolectric.buildService(DalbelixBatteryAnnounceService.class).create();
        // A power-connected broadcast alone builds no engine.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        app.sendBroadcast(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();
        // The first full broadcast builds an engine; the second shuts that one down before
        // building another, so only one engine is live at a time.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        app.sendBroadcast(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(first).isShutdown());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Only the newer engine is initialised, and it is the one that speaks.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Battery fully charged. Please unplug your charger", tts.getLastSpokenText());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void belowApi28SmsAnnouncerEndsEveryCycle() {
        set("AnnounceRepeatSms", "smscontent");
        prefs.edit().putInt("SmsRepeatTimes", 2).apply();
        // These counters are static and would otherwise keep values from earlier use, so they are
        // set before the announcer is built.
        HuawAnnounceService.notificationCount = 0;
        HuawAnnounceService.announceLimit = 5;
        // Constructed directly instead of through Robolectric, because the test only calls
        // handleSmsNotification on it.
        HuawAnnounceService announcer = new HuawAnnounceService();
        // A language the engine lacks, or no sender: nothing said, and the next SMS is announced all the same.
        assertNull(huawei(announcer, ticker("Mom: hi")).getLastSpokenText());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // "hello" has no colon, so there is no sender and nothing is said.
        assertNull(huawei(announcer, ticker("hello")).getLastSpokenText());

        // An empty body: the replay says nothing and ends the cycle.
        ShadowTextToSpeech tts = huawei(announcer, ticker("Mom:"));
        // With smscontent on and an empty body, the sentence ends right after "is ".
        assertEquals("You have a message from Mom and message is ", tts.getLastSpokenText());
        // Three seconds covers that cycle's repeat; Dan's message then gets its own engine and is
        // spoken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tts = huawei(announcer, ticker("Dan: yo"));
        assertEquals("You have a message from Dan and message is  yo", tts.getLastSpokenText());

        // A post without ticker waits while that cycle repeats.
        Notification bigText = new Notification();
        bigText.extras.putString("android.title", "Eve");
        bigText.extras.putCharSequence("android.text", "hey");
        bigText.extras.putCharSequence("android.bigText", "hey");
        // No engine is built while Dan's cycle is still repeating, so huawei returns null.
        assertNull(huawei(announcer, bigText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Dan's engine has by now said its sentence twice, matching SmsRepeatTimes 2.
        assertEquals(2, tts.getSpokenTextList().size());
    }
}
