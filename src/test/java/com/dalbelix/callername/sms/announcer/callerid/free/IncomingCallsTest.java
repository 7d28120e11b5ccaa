/*
 * Drives the caller-announcer app under Robolectric the way the phone would: each test feeds
 * call-screening events and phone-state broadcasts into the app, then follows the services,
 * overlay windows, speech and activities that result. The helpers chain together. phoneState
 * screens a number and broadcasts a state, and nextStarted checks which service the app asked to
 * start. ringToOverlay and ringToSpeech then build that service from the recorded intent and run
 * the main looper so queued work happens. Shared state comes from fake providers and shadows
 * installed in setUp, plus static counters and receiver flags reset before every test, so tests do
 * not depend on their order.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.ForeGroundStarter;
import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.MyCallScreeningService_Dalbelix;
import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.TTS_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.DalbelixIncomingCallReceiver;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustCallingScreen;
import com.dalbelix.callername.sms.announcer.callerid.free.custRoomDatabase_dalbelix.DalbelixContactsRoomDatabase;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixGetContacts;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.Dalbelix_PreferencesEdit;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;
import com.facebook.drawee.view.SimpleDraweeView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import adapters.ContactAdapter;
import data.CallerData;
import database.AnnouncerDatabase;
import database.ContactEntry;
import entities.CallerMediaItem;

/**
 * The class-level Config installs RecordingTelecomManager for every test; one test also names
 * RefusingWindowManager in its own Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallsTest.RecordingTelecomManager.class)
public class IncomingCallsTest {
    /**
     * The only number the fake Contacts provider resolves to a name; tests also add it to the
     * announcer list and assign it a gif.
     */
    private static final String SAM = "+15551234567";
    /**
     * A number no provider knows, so the app is expected to treat it as an unknown caller.
     */
    private static final String STRANGER = "+15559876543";
    /**
     * The cast holds because Robolectric creates the manifest's application class; its component
     * is where CallerData comes from.
     */
    private final DalbelixApp app = (DalbelixApp) RuntimeEnvironment.getApplication();
    /**
     * Base resource URI that gifs are stored under; the overlay is expected to show a stored
     * "techgifnumber3.gif" as this prefix plus "techgifnumber3", with the suffix dropped.
     */
    private final String drawables = "android.resource://" + app.getPackageName() + "/drawable/";

    /** TelecomManager that records answer and hang-up, as the phone would act on them. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecomManager extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow itself and tests cannot reach that
         * instance; setUp zeroes both counters, so a test can check that one click gave exactly
         * one answer or hang-up.
         */
        static int accepted, ended;

        /**
         * Replaces the framework call, so answering only counts instead of touching a real call.
         */
        @Implementation
        protected void acceptRingingCall() {
            accepted++;
        }

        @Implementation
        public boolean endCall() {
            // The counter rises before returning true, which reports the hang-up as done to the
            // caller.
            ended++;
            return true;
        }
    }

    /** The phone's contacts: one contact, Sam. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers phone lookups: the last path segment of the lookup URI is the number asked for,
         * and only SAM gets a row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A caller that passes no projection still gets a display-name column, so a matching
            // row always carries a name.
            String[] columns = projection != null ? projection : new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Any other number yields an empty cursor, which the app sees as "no contact".
            if (SAM.equals(uri.getLastPathSegment())) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Each requested column is filled by its name: the display-name column gets
                    // "Sam", "_id" gets 1, and every other column gets the number itself.
                    row[i] = columns[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? "Sam" : columns[i].equals("_id") ? 1 : SAM;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the write methods do nothing because the
         * tests only read contacts.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone book's numbers, as the contacts provider lists them: one British, one American. */
    public static class PhoneBook extends Contacts {
        /**
         * Ignores the URI, projection and selection, so every query against the authority, lookups
         * included, returns both rows once this provider is installed.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER});
            // Numbers are in normalized international form; the import test expects only the one
            // carrying the SIM's own country prefix to be rewritten.
            cursor.addRow(new Object[]{"Alex", "+447700900123"});
            cursor.addRow(new Object[]{"Sam", SAM});
            return cursor;
        }
    }

    /** A window manager that refuses the overlay, as Android does without the draw-over-apps grant. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Throws the exception type the platform raises for a refused window, so the overlay
            // service's failure path runs instead of a view being added.
            throw new WindowManager.BadTokenException("permission denied for window type 2038");
        }
    }

    @Before
    public void setUp() {
        // The app's statics outlive a test in Robolectric's sandbox: start each call afresh.
        for (String flag : new String[]{"busy", "ringing", "offHook", "offHookHandled", "alreadyAttended"}) {
            // Each named static flag of the receiver is reset by reflection; setStaticField throws
            // if a name no longer matches a field, so this list must follow the receiver's fields.
            ReflectionHelpers.setStaticField(DalbelixIncomingCallReceiver.class, flag, false);
        }
        // Clearing the singleton makes getInstance build a fresh database for this test rather
        // than reuse one tied to an earlier test's application.
        DalbelixContactsRoomDatabase.INSTANCE = null;
        // The chained assignment zeroes both counters at once.
        RecordingTelecomManager.accepted = RecordingTelecomManager.ended = 0;
        // Registers Contacts under the contacts authority so name lookups resolve; the import test
        // installs PhoneBook over it later.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Declares US English available to the shadow TextToSpeech, so a language check against
        // that locale does not fail.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Name lookups need READ_CONTACTS; without this grant the caller's name could not be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // "call" turns announcing on and "prefixText" is spoken before the name, which gives the
        // expected "Hello Sam is calling you"; apply suffices because SharedPreferences updates
        // its in-memory values at once.
        prefs().edit().putBoolean("call", true).putString("prefixText", "Hello ").apply();
    }

    /**
     * The app's own preference file, the one that announcing, the announcer-list filter and the
     * ringer-mode options are read from in these tests.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
    }

    /**
     * Asks the app component's provider each time; tests switch colour calls, the applied screen
     * and its folder through the returned object.
     */
    private CallerData callerData() {
        return app.getAppComponent().callerDataProvider().get();
    }

    /**
     * Runs every task due now on the main looper; delayed tasks stay queued until a test advances
     * the clock with idleFor.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system screens the call, then broadcasts the phone state as Android sends it. */
    private void phoneState(String state, String number) {
        // A null number skips screening, so no number is handed over for that state; IDLE and
        // OFFHOOK are always sent this way.
        if (number != null) {
            screenCall(number);
        }
        // The broadcast carries only the state and no number extra, so the number reaches the app
        // only through the screening step above.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    private MyCallScreeningService_Dalbelix screenCall(String number) {
        // Builds and creates a fresh screening service on every call, so no state carries over
        // from one screened call to the next.
        MyCallScreeningService_Dalbelix service = Robolectric.buildService(MyCallScreeningService_Dalbelix.class).create().get();
        // The number is wrapped as a tel URI handle; null gives a call without a handle, like a
        // withheld number.
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(number == null ? null : Uri.fromParts("tel", number, null)).build());
        return service;
    }

    private Intent nextStarted(Class<?> service) {
        // Pops the oldest recorded startService intent, so each call consumes one and calls must
        // follow the order the starts happened; it fails if nothing was started or if the intent
        // targets another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds the running-services list the ActivityManager shadow reports, so the app can see the
     * given services as running.
     */
    private void markRunning(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> running = new java.util.ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        // setServices replaces any earlier list instead of adding to it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * The views added through the window manager, that is, the overlay windows; the list is empty
     * once the service has removed them.
     */
    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Rings, takes the start request the app made for the overlay service, creates the service and
     * delivers that intent with startId 1, then idles. The returned controller lets a test deliver
     * a later intent with startId 2 or destroy the service.
     */
    private ServiceController<ForeGroundStarter> ringToOverlay(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        ServiceController<ForeGroundStarter> service =
                Robolectric.buildService(ForeGroundStarter.class, nextStarted(ForeGroundStarter.class)).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The TTS engine comes up; the first announcement is due 600 ms later. */
    private String spokenAfterInit() {
        // The newest engine is the one the speech service just created, so this must run after the
        // service has started.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init success is delivered by hand, so the service goes on as it would with a working
        // engine.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Null when nothing has been spoken, which is how the tests detect a caller who was not
        // announced.
        return shadowOf(tts).getLastSpokenText();
    }

    /**
     * Runs a full call: ring, run the speech service, collect what it said, then send IDLE and
     * destroy the service so the next ring in the same test starts clean.
     */
    private String ringToSpeech(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // nextStarted fails the test if ringing did not start TTS_Service, so even filtered-out
        // callers must get the service started; their null result shows the filtering happens
        // inside it.
        ServiceController<TTS_Service> tts = Robolectric.buildService(TTS_Service.class, nextStarted(TTS_Service.class)).create().startCommand(0, 1);
        String spoken = spokenAfterInit();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        tts.destroy();
        return spoken;
    }

    /**
     * The gif arrives asynchronously from the database. This polls up to 500 times, 10 ms apart
     * (about 5 s), and idles each round so posted results reach the view; if no controller
     * appears, the reflective call below fails.
     */
    private String gifShown(View overlay) throws InterruptedException {
        SimpleDraweeView gif = overlay.findViewById(R.id.dancingImage);
        for (int i = 0; i < 500 && gif.getController() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // getMainUri is read by reflection and gives the URI the image controller loads.
        return ReflectionHelpers.callInstanceMethod(gif.getController(), "getMainUri").toString();
    }

    private void assignGif(String number, String gifName) throws InterruptedException {
        // The insert runs on its own thread because Room rejects main-thread database access
        // unless that is allowed; join guarantees the row exists before the phone rings.
        Thread insert = new Thread(() -> DalbelixContactsRoomDatabase.getInstance(app).contactDao()
                .insert(new CallerMediaItem(number, "Sam", drawables, gifName, true)));
        insert.start();
        insert.join();
    }

    private String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    @Test
    public void colourScreenRingingShowsTheOverlayWithTheContactsGifAndSpeaksTheName() throws Exception {
        // Colour calls switched on send ringing to the overlay service instead of straight to the
        // speech service.
        callerData().setColorCallEnabled(true);
        assignGif(SAM, "techgifnumber3.gif");

        ringToOverlay(SAM);
        View overlay = overlays().get(0);
        assertEquals("Sam", text(overlay, R.id.callingName));
        assertEquals(SAM, text(overlay, R.id.callingNumber));
        // The gif is the one assignGif stored for this number, not the built-in default.
        assertEquals(drawables + "techgifnumber3", gifShown(overlay));

        // Taken before spokenAfterInit so the count below reads the same engine.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Hello Sam is calling you", spokenAfterInit());
        // Repeated two seconds after each announcement ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two entries: the first announcement at 600 ms and the repeat after the next 2000 ms.
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void colourScreenOffRingingStartsSpeechWithTheSavedPrefix() {
        // Colour calls stay off here, so ringing is expected to start the speech service directly.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, SAM);
        Intent start = nextStarted(TTS_Service.class);
        // The saved prefix travels to the speech service as an intent extra.
        assertEquals("Hello ", start.getStringExtra("prefixText"));
        ServiceController<TTS_Service> tts = Robolectric.buildService(TTS_Service.class, start).create().startCommand(0, 1);
        // The speech service is expected to have posted a foreground notification.
        assertNotNull(shadowOf(tts.get()).getLastForegroundNotification());
        assertEquals("Hello Sam is calling you", spokenAfterInit());
        // No overlay window appears in this mode.
        assertTrue(overlays().isEmpty());

        // Every screened call is let through; a withheld one after it is not announced by Sam's name.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        tts.destroy();
        // A call without a handle, screened on a fresh service.
        ShadowCallScreeningService screening = Shadow.extract(screenCall(null));
        // The recorded response does not disallow the call.
        assertFalse(screening.getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
        // Drops earlier start requests so the check below sees only what the withheld call starts.
        shadowOf(app).clearStartedServices();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        // With no screened number, ringing starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void announcerListFilterChoosesWhomToAnnounce() {
        // "AnnouncerList" 1 announces only numbers saved in AnnouncerDatabase, while 2 announces
        // only numbers not saved there, as the asserts below show.
        prefs().edit().putInt("AnnouncerList", 1).apply();
        new AnnouncerDatabase(app).addContact(new ContactEntry("Sam", SAM));
        assertEquals("Hello Sam is calling you", ringToSpeech(SAM));
        assertNull(ringToSpeech(STRANGER));

        prefs().edit().putInt("AnnouncerList", 2).apply();
        assertNull(ringToSpeech(SAM));
        // An unknown caller is read as "An Unknown Number" followed by the number, between the
        // prefix and " is calling you".
        assertEquals("Hello An Unknown Number " + STRANGER + " is calling you", ringToSpeech(STRANGER));
    }

    @Test
    public void offHookAndIdleStopTheOverlayService() throws Exception {
        callerData().setColorCallEnabled(true);
        ServiceController<ForeGroundStarter> answered = ringToOverlay(SAM);
        gifShown(overlays().get(0));
        // OFFHOOK makes the receiver restart the overlay service with "start" set to false; the
        // default of true means a missing extra fails the check.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Intent stop = nextStarted(ForeGroundStarter.class);
        assertFalse(stop.getBooleanExtra("start", true));
        // The stop intent is delivered to the same running service with startId 2, as a second
        // start would be.
        answered.withIntent(stop).startCommand(0, 2);
        // Teardown is given up to 2 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(answered.get()).isStoppedBySelf());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // An IDLE after an answered call requests no further service start.
        assertNull(shadowOf(app).getNextStartedService());

        // A missed call: IDLE without OFFHOOK stops the overlay while it runs.
        ServiceController<ForeGroundStarter> missed = ringToOverlay(STRANGER);
        gifShown(overlays().get(0));
        // The missed-call path stops the overlay only while the service is reported running, so it
        // is marked running first.
        markRunning(ForeGroundStarter.class);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        missed.withIntent(nextStarted(ForeGroundStarter.class)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(missed.get()).isStoppedBySelf());
    }

    @Test
    public void answerAndDeclineButtonsUseTheTelecomManager() throws Exception {
        callerData().setColorCallEnabled(true);
        // Granted so the answer button may use the telecom manager.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);

        ServiceController<ForeGroundStarter> first = ringToOverlay(SAM);
        View overlay = overlays().get(0);
        gifShown(overlay);
        // One click is expected to answer once, remove the overlay and make the service stop
        // itself.
        overlay.findViewById(R.id.anim_call_start).performClick();
        assertEquals(1, RecordingTelecomManager.accepted);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        // Ends the first call so the second ring starts from an idle state.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        ServiceController<ForeGroundStarter> second = ringToOverlay(SAM);
        overlay = overlays().get(0);
        gifShown(overlay);
        // The decline button takes the same path through endCall.
        overlay.findViewById(R.id.anim_call_end).performClick();
        assertEquals(1, RecordingTelecomManager.ended);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
    }

    // The rules those jobs rest on

    @Test
    public void ringerModeGatesSpeechBySilentAndVibrateSettings() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode blocks speech until "AnnouncewhileSilentMode" is set.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(ringToSpeech(SAM));
        prefs().edit().putBoolean("AnnouncewhileSilentMode", true).apply();
        assertEquals("Hello Sam is calling you", ringToSpeech(SAM));

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate mode has its own flag; the silent-mode flag set above does not cover it.
        assertNull(ringToSpeech(SAM));
        prefs().edit().putBoolean("AnnouncewhileVibrateMode", true).apply();
        assertEquals("Hello Sam is calling you", ringToSpeech(SAM));

        // No saved prefix: nothing is spoken.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        prefs().edit().putString("prefixText", "").apply();
        assertNull(ringToSpeech(SAM));
    }

    @Test
    public void flashAlertBlinksTheTorchWhileTheCallerIsAnnounced() throws Exception {
        // "flashAlertCaller" makes the speech service drive the camera torch while it announces.
        prefs().edit().putBoolean("flashAlertCaller", true).apply();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, SAM);
        ServiceController<TTS_Service> tts = Robolectric.buildService(TTS_Service.class, nextStarted(TTS_Service.class)).create().startCommand(0, 1);
        boolean torchLit = false;
        // The loop never idles the looper, so it waits on work done off the main thread, polling
        // the static camera up to 500 times 10 ms apart.
        for (int i = 0; i < 500 && !torchLit; i++) {
            Thread.sleep(10);
            Camera camera = ReflectionHelpers.getStaticField(TTS_Service.class, "camera");
            // Lit means a camera is held and its flash mode is torch.
            torchLit = camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
        }
        assertTrue(torchLit);
        // Destroying the service is expected to release the camera, clearing the static field
        // within about 3 s.
        tts.destroy();
        for (int i = 0; i < 300 && ReflectionHelpers.getStaticField(TTS_Service.class, "camera") != null; i++) {
            Thread.sleep(10);
        }
        assertNull(ReflectionHelpers.getStaticField(TTS_Service.class, "camera"));
    }

    @Test
    public void overlayFallsBackToTheAppliedScreenThenTheBuiltInOne() throws Exception {
        callerData().setColorCallEnabled(true);
        // The gif assigned to SAM must not leak to other callers.
        assignGif(SAM, "techgifnumber3.gif");
        ServiceController<ForeGroundStarter> builtIn = ringToOverlay(STRANGER);
        // An unknown caller with no applied screen gets the built-in techgifnumber1 and the name
        // "Unknown Number".
        assertEquals(drawables + "techgifnumber1", gifShown(overlays().get(0)));
        assertEquals("Unknown Number", text(overlays().get(0), R.id.callingName));
        // Destroying the service on its own removes the overlay.
        builtIn.destroy();
        assertTrue(overlays().isEmpty());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // An applied screen is this folder plus this name; once enabled, it replaces the built-in
        // gif for callers without their own.
        callerData().setFolderPath(drawables);
        callerData().setCallScreenName("techgifnumber2");
        callerData().setCallScreenEnabled(true);
        ringToOverlay(STRANGER);
        assertEquals(drawables + "techgifnumber2", gifShown(overlays().get(0)));
    }

    @Test
    public void callingScreenBelowApi28ShowsTheCallerAndClosesWhenTheCallEnds() throws Exception {
        assignGif(SAM, "techgifnumber4.gif");
        // Opened directly with the number and name extras that the activity reads to fill its
        // views.
        Intent open = new Intent(app, DalbelixCustCallingScreen.class).putExtra("callingNumber", SAM).putExtra("callingName", "Sam");
        ActivityController<DalbelixCustCallingScreen> screen = Robolectric.buildActivity(DalbelixCustCallingScreen.class, open).setup();
        View content = screen.get().findViewById(android.R.id.content);
        assertEquals("Sam", text(content, R.id.callingName));
        assertEquals(SAM, text(content, R.id.callingNumber));
        assertEquals(drawables + "techgifnumber4", gifShown(content));

        // The receiver's OFFHOOK event closes it.
        DalbelixGifModel answered = new DalbelixGifModel();
        // A model with both active and activityShouldFinish set to true is the event that finishes
        // the screen.
        answered.setActive(true);
        answered.setActivityShouldFinish(true);
        EventBus.getDefault().post(answered);
        idle();
        assertTrue(screen.get().isFinishing());
        screen.destroy();

        // The receiver's IDLE broadcast closes the next one.
        screen = Robolectric.buildActivity(DalbelixCustCallingScreen.class, open).setup();
        // Action "avengers" with "flashAven" set to "finish" is the broadcast this screen listens
        // for.
        app.sendBroadcast(new Intent("avengers").putExtra("flashAven", "finish"));
        idle();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void overlayTeardownBeforeTheGifLoads() {
        // The call screens' database has not answered yet when the call ends.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            // Disk work is dropped, so the database never returns a gif; main-thread posts still
            // run through a real Handler.
            @Override public void executeOnDiskIO(Runnable runnable) { }
            @Override public void postToMainThread(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
            @Override public boolean isMainThread() { return Looper.getMainLooper().isCurrentThread(); }
        });
        try {
            callerData().setColorCallEnabled(true);
            // Destroyed while the gif lookup is still pending; the overlay must be gone all the
            // same.
            ringToOverlay(SAM).destroy();
            assertTrue(overlays().isEmpty());
        } finally {
            // Restoring the default executor in finally gives later tests working disk IO even if
            // an assert fails.
            ArchTaskExecutor.getInstance().setDelegate(null);
        }
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void overlayRefusedByTheSystemStopsCleanly() {
        callerData().setColorCallEnabled(true);
        // With RefusingWindowManager, adding the overlay throws, so no window is ever shown.
        ServiceController<ForeGroundStarter> service = ringToOverlay(SAM);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The OFFHOOK stop request must still reach the service and make it stop itself, even
        // though no overlay was ever added.
        service.withIntent(nextStarted(ForeGroundStarter.class)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void flashScreenAnimationDoesNotCrashItsTimer() throws Exception {
        // A thread-safe list, because crashes are recorded from the Timer's thread while the test
        // thread reads them.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on other threads would not fail the test by themselves, so the default
        // handler collects them for the assert.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            callerData().setColorCallEnabled(true);
            // "flashEnabled" lives in the "CallerData" preference file, not the announcer's own
            // file.
            app.getSharedPreferences("CallerData", Context.MODE_PRIVATE).edit().putBoolean("flashEnabled", true).apply();
            ringToOverlay(SAM);
            // The Timer's first tick, 10 ms in, starts the flash animation.
            Thread.sleep(500);
            // Runs whatever the Timer posted to the main thread, so crashes there are caught too.
            idle();
            assertTrue(crashes.isEmpty());
        } finally {
            // Restores the previous handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void databaseOnlyModeTellsShortNumbersApartWithoutCrashing() {
        // Database-only mode, with SAM as the sole saved number.
        prefs().edit().putInt("AnnouncerList", 1).apply();
        new AnnouncerDatabase(app).addContact(new ContactEntry("Sam", SAM));
        // Short numbers that are not in the list must be refused without throwing; both are
        // shorter than SAM.
        assertNull(ringToSpeech("123"));
        assertNull(ringToSpeech("1234"));

        callerData().setColorCallEnabled(true);
        // The overlay path must also skip speech for the short number.
        ringToOverlay("123");
        assertNull(spokenAfterInit());
    }

    @Test
    public void speechServiceIsNotRestartedWithoutItsCall() {
        TTS_Service tts = Robolectric.buildService(TTS_Service.class).create().get();
        // Started with an intent that carries no call extras, the service asks not to be recreated
        // after the system kills it.
        assertEquals(Service.START_NOT_STICKY, tts.onStartCommand(new Intent(app, TTS_Service.class), 0, 1));
    }

    @Test
    public void contactsImportTurnsOnlyTheOwnCountryPrefixIntoZero() throws Exception {
        // Replaces the Contacts provider with PhoneBook for this test only.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // SIM country "gb" makes +44 the own prefix, so "+447700900123" is expected as
        // "07700900123" while SAM's US number stays international.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        Bundle phoneContacts = new Bundle();
        phoneContacts.putInt("Number", 1);
        DalbelixGetContacts screen = Robolectric.buildActivity(DalbelixGetContacts.class,
                new Intent(app, DalbelixGetContacts.class).putExtra("bundle", phoneContacts)).setup().get();
        ListView list = screen.findViewById(R.id.lv);
        // The adapter is set asynchronously; polls up to about 5 s, idling each round.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // ContactAdapter.items is a static list whose order follows the provider's rows.
        assertEquals("07700900123", ContactAdapter.items.get(0).getNumber());
        assertEquals(SAM, ContactAdapter.items.get(1).getNumber());
    }

    @Test
    public void soundSettingsLeaveTheSystemDefaultsUntilASoundIsChosen() {
        ActivityController<Dalbelix_PreferencesEdit> screen = Robolectric.buildActivity(Dalbelix_PreferencesEdit.class).setup();
        // Pausing is when the screen would write sound settings; with nothing chosen, none of the
        // three may be set.
        screen.pause();
        for (String setting : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
            assertNull(Settings.System.getString(app.getContentResolver(), setting));
        }

        String chosen = "content://media/internal/audio/media/7";
        // Choosing a sound stores its URI under "ringtone" in the default preferences; the next
        // resume is expected to copy it into the system RINGTONE setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ringtone", chosen).apply();
        screen.resume();
        assertEquals(chosen, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
