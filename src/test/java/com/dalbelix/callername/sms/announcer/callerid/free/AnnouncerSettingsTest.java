/*
 * Robolectric tests that open each settings screen and tap its views. They check what lands in the
 * shared "SpeakCallerName" preferences, which announcer-service intents were started, and which
 * dialogs, toasts and activities appeared. They also check what text-to-speech said. Every open
 * and click drains the main looper, so work the screens post runs before the asserts.
 * Started-service intents queue up and nextService takes one at a time, so each start must be
 * consumed in order. Robolectric builds a fresh application for each test, so stored data does not
 * carry over.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixGetContacts;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.SMSAnnouncer_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixAnnouncer_List_Add;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixAnnouncer_list_Activity;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixBatteryAlerts;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixSelectSpeakingLang;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_CallerNameSettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_FlashAlert_SettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_SettingsChoiceMenuFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_SmsSpeakSettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_TorchLightActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.WhatsAppSpeak;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import database.AnnouncerDatabase;
import database.ContactEntry;

@RunWith(RobolectricTestRunner.class)
public class AnnouncerSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file the screens write, read after each click to see what they stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

    @Before
    public void grantPolicyAccess() {
        // Silent-mode switches store their key only once notification policy access is granted.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    /**
     * In paused-looper mode, posted runnables wait until idled; this runs everything queued now
     * but not tasks delayed into the future.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible, like a normal launch.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    private <T extends Activity> T open(Class<T> screen) {
        return open(screen, null).get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Flushes anything the click listener posted, such as a dialog or a deferred update.
        idle();
    }

    private Intent nextService() {
        // Pops the oldest started-service intent, so each call consumes one start; a null here
        // fails the test.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(SMSAnnouncer_Service.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void assertSwitchStores(Activity activity, int id, String key, boolean expected) {
        click(activity, id);
        // Defaulting to the opposite value makes an unwritten key fail: expecting true with no key
        // stored reads false.
        assertEquals(key, expected, prefs.getBoolean(key, !expected));
    }

    /**
     * Taps each caller-name switch once from its opening state, then saves a prefix and speaks it
     * through the test engine.
     */
    @Test
    public void callerNameSwitchesPrefixAndTestSpeech() {
        Dalbelix_CallerNameSettingsFragment screen = open(Dalbelix_CallerNameSettingsFragment.class);
        assertSwitchStores(screen, R.id.silent_mode_announce, "AnnouncewhileSilentMode", true);
        assertSwitchStores(screen, R.id.announce_vibrate_mode, "AnnouncewhileVibrateMode", true);
        assertSwitchStores(screen, R.id.announce_delay, "AnnounceDelay", true);
        assertSwitchStores(screen, R.id.announce_repeat, "AnnounceRepeat", false);
        // RepeatSpeakCount must have been written, since the default 0 would fail.
        assertEquals(1, prefs.getInt("RepeatSpeakCount", 0));
        assertSwitchStores(screen, R.id.speak_during_call, "AnnounceInCall", true);

        // With the call-screening role held, the caller switch stores "call".
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // The role is added after the screen opened, so the switch reads it at tap time rather
        // than at start.
        assertSwitchStores(screen, R.id.switch1, "call", true);

        click(screen, R.id.layout_caller_prefix);
        ((EditText) screen.findViewById(R.id.prefix_ET)).setText("Doctor");
        click(screen, R.id.save_prefix_btn);
        assertEquals("Doctor", prefs.getString("prefixText", null));

        // Marks US English available so the engine's language check passes.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        click(screen, R.id.test_prefix_btn);
        TextToSpeech testEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test fires onInit with SUCCESS itself. The 100 ms idle then lets speech posted that
        // far ahead run, and the line spoken is the saved prefix plus " is calling you".
        shadowOf(testEngine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Doctor is calling you", shadowOf(testEngine).getLastSpokenText());
    }

    @Test
    public void callerSwitchIsRefusedWithoutTheScreeningRoleOrTheDialer() {
        Dalbelix_CallerNameSettingsFragment screen = open(Dalbelix_CallerNameSettingsFragment.class);
        CompoundButton caller = screen.findViewById(R.id.switch1);
        click(screen, R.id.switch1);
        assertEquals("Please enable dialer first.", ShadowToast.getTextOfLatestToast());
        // With a default of true, reading false proves the screen wrote false rather than leaving
        // the key missing.
        assertFalse(prefs.getBoolean("call", true));
        assertFalse(caller.isChecked());
    }

    /**
     * Walks the SMS screen's switches, checks which service intents each on or off tap sends, then
     * sets repeat times and a prefix.
     */
    @Test
    public void smsSettingsStoreSenderRepeatAndPrefix() {
        Dalbelix_SmsSpeakSettingsFragment screen = open(Dalbelix_SmsSpeakSettingsFragment.class);
        assertSwitchStores(screen, R.id.switchSmsSender, "sms", true);
        // Turning the first SMS switch on starts the service with no events extra.
        assertNull(nextService().getStringExtra("events"));
        assertSwitchStores(screen, R.id.smscontent, "smscontent", true);
        assertNull(nextService().getStringExtra("events"));
        assertSwitchStores(screen, R.id.silent_mode_announce_sms, "AnnouncewhileSilentModeSms", true);
        assertSwitchStores(screen, R.id.announce_vibrate_mode_sms, "AnnouncewhileVibrateModeSms", true);
        assertSwitchStores(screen, R.id.announce_delay_sms, "AnnounceDelaySms", true);
        assertSwitchStores(screen, R.id.speak_during_call_sms, "AnnounceInCallSmsDisable", false);

        // Either SMS switch off stops the service only when nothing else needs it.
        assertSwitchStores(screen, R.id.switchSmsSender, "sms", false);
        // The content switch is still on, so turning the sender switch off starts no service at
        // all.
        assertNull(shadowOf(app).getNextStartedService());
        click(screen, R.id.smscontent);
        assertEquals("stop", nextService().getStringExtra("events"));
        click(screen, R.id.switchSmsSender);
        // Turning the sender switch back on starts the service again; this start is drained so
        // that the stop after it is next in the queue.
        nextService();
        click(screen, R.id.switchSmsSender);
        assertEquals("stop", nextService().getStringExtra("events"));

        assertSwitchStores(screen, R.id.announce_repeat_sms, "AnnounceRepeatSms", true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.repeat_times_layout).getVisibility());
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(2);
        // Spinner selection callbacks are posted, so the idle is needed before reading the
        // preference; position 2 is stored as 3 times.
        idle();
        assertEquals(3, prefs.getInt("SmsRepeatTimes", 0));

        click(screen, R.id.layout_sms_prefix);
        ((EditText) screen.findViewById(R.id.prefix_ET_sms)).setText("Boss");
        click(screen, R.id.save_prefix_btn_sms);
        assertEquals("Boss", prefs.getString("prefixTextSms", null));
        // The spoken line is the saved prefix, a space and the screen's sample sender sentence,
        // checked here without firing onInit.
        click(screen, R.id.test_prefix_btn_sms);
        assertEquals("Boss You have a message from Brightwave ",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    /**
     * Saves pitch and speed from the seek bars, resets them from the system values, then picks a
     * language and checks that the choice shows on return.
     */
    @Test
    public void voiceSettingsSavePitchSpeedAndTheLanguagePickerMarksItsChoice() {
        ActivityController<Dalbelix_SettingsChoiceMenuFragment> controller = open(Dalbelix_SettingsChoiceMenuFragment.class, null);
        Dalbelix_SettingsChoiceMenuFragment screen = controller.get();
        // Opens the panel holding the pitch and speed seek bars.
        click(screen, R.id.pitch_settings_tv);
        ((SeekBar) screen.findViewById(R.id.seekBarPitch)).setProgress(15);
        ((SeekBar) screen.findViewById(R.id.seekBarSpeed)).setProgress(8);
        click(screen, R.id.save_pitch_settings);
        // Progress maps to tenths: 15 gives pitch 1.5 and 8 gives speed 0.8, and the raw progress
        // is stored as well.
        assertEquals(1.5f, prefs.getFloat("pitch", 0), 0.001f);
        assertEquals(15, prefs.getInt("pitchValueInt", 0));
        assertEquals(0.8f, prefs.getFloat("speed", 0), 0.001f);
        assertEquals(8, prefs.getInt("speedInt", 0));

        // Reset follows the system's rate and pitch, kept in hundredths and normal when unset.
        click(screen, R.id.reset_defaults);
        // With no system rate or pitch set, both bars reset to 10, the normal 1.0.
        assertEquals(10, ((SeekBar) screen.findViewById(R.id.seekBarPitch)).getProgress());
        assertEquals(10, ((SeekBar) screen.findViewById(R.id.seekBarSpeed)).getProgress());
        // A system rate of 150 hundredths is 1.5, so the speed bar resets to 15.
        Settings.Secure.putInt(screen.getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE, 150);
        click(screen, R.id.reset_defaults);
        assertEquals(15, ((SeekBar) screen.findViewById(R.id.seekBarSpeed)).getProgress());

        click(screen, R.id.speakingLang);
        // The language row starts the picker as an activity, so its intent is taken and opened by
        // hand.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(DalbelixSelectSpeakingLang.class.getName(), picker.getComponent().getClassName());
        DalbelixSelectSpeakingLang languages = open(DalbelixSelectSpeakingLang.class, picker).get();
        Button english = languages.findViewById(R.id.English);
        Button portuguese = languages.findViewById(R.id.Português);
        // Index 2 of the compound drawables is the right-hand one, the mark beside the chosen
        // language; English carries it while nothing has been chosen.
        assertNotNull(english.getCompoundDrawables()[2]);
        portuguese.performClick();
        assertEquals("pt", prefs.getString("speakingLocale", null));
        assertNotNull(portuguese.getCompoundDrawables()[2]);
        assertNull(english.getCompoundDrawables()[2]);

        // Pausing and resuming makes the settings screen re-read the stored locale and show its
        // code.
        controller.pause().resume();
        assertEquals("pt", ((TextView) screen.findViewById(R.id.select_language_small_tv)).getText().toString());
    }

    /**
     * Same pattern on the chat-message screen: the first switch on starts the service, and the
     * last switch off sends stop.
     */
    @Test
    public void whatsAppSwitchesStoreTheirKeysAndDriveTheService() {
        WhatsAppSpeak screen = open(WhatsAppSpeak.class);
        assertSwitchStores(screen, R.id.whatsAppSenderName, "whatsAppSenderName", true);
        nextService();
        assertSwitchStores(screen, R.id.whatsAppMessageContent, "whatsAppMessageContent", true);
        // With a default of true, only an explicit start=false extra passes, and the second
        // switch's start carries exactly that.
        assertFalse(nextService().getBooleanExtra("start", true));
        assertSwitchStores(screen, R.id.whatsAppSenderName, "whatsAppSenderName", false);
        // The content switch is still on, so turning the sender switch off starts nothing; content
        // off then sends stop.
        assertNull(shadowOf(app).getNextStartedService());
        assertSwitchStores(screen, R.id.whatsAppMessageContent, "whatsAppMessageContent", false);
        assertEquals("stop", nextService().getStringExtra("events"));

        assertSwitchStores(screen, R.id.silent_mode_announce_whats, "AnnouncewhileSilentModeWhats", true);
        assertSwitchStores(screen, R.id.announce_vibrate_mode_whats, "AnnouncewhileVibrateModeWhats", true);
        assertSwitchStores(screen, R.id.speak_during_call_whats, "speakDuringCallWhats", false);
    }

    @Test
    public void silentSwitchesGoOffWhenThePolicyDialogIsCancelled() {
        // Revoking policy access makes each silent switch ask for it through a dialog before it
        // stores anything.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        // Pairs of screen class and silent switch id; the battery screen reuses the SMS switch id.
        Object[][] screens = {{Dalbelix_CallerNameSettingsFragment.class, R.id.silent_mode_announce},
                {Dalbelix_SmsSpeakSettingsFragment.class, R.id.silent_mode_announce_sms},
                {WhatsAppSpeak.class, R.id.silent_mode_announce_whats}, {DalbelixBatteryAlerts.class, R.id.silent_mode_announce_sms}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<Activity>) screen[0]);
            CompoundButton silent = activity.findViewById((int) screen[1]);
            // Back or a tap outside cancels the dialog, which turns the switch off again.
            click(activity, (int) screen[1]);
            ShadowDialog.getLatestDialog().cancel();
            idle();
            assertFalse(screen[0].toString(), silent.isChecked());
            // Accepting keeps it on while the grant is awaited.
            click(activity, (int) screen[1]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button leaves access still revoked, yet the switch stays on.
            idle();
            assertTrue(screen[0].toString(), silent.isChecked());
        }
    }

    @Test
    public void giftIconsOnADeviceWithNoAppStoreLeaveTheScreenOpen() {
        // Makes startActivity throw ActivityNotFoundException for intents nothing resolves, as on
        // a phone with no app store, so the gift tap must catch it.
        shadowOf(app).checkActivities(true);
        Class<?>[] screens = {DalbelixAnnouncer_list_Activity.class, DalbelixBatteryAlerts.class, WhatsAppSpeak.class,
                Dalbelix_SettingsChoiceMenuFragment.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<Activity>) screen);
            click(activity, R.id.gift);
            // A screen that let the exception escape or finished itself would fail here.
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }

    /**
     * Battery on starts the service with the startBattery event; the other battery switches only
     * store keys.
     */
    @Test
    public void batterySwitchesStoreTheirKeysAndDriveTheService() {
        DalbelixBatteryAlerts screen = open(DalbelixBatteryAlerts.class);
        assertSwitchStores(screen, R.id.batteryEnable, "isBatteryAnnounce", true);
        assertEquals("startBattery", nextService().getStringExtra("events"));
        assertSwitchStores(screen, R.id.batteryfull, "batteryFullSpeak", true);
        assertSwitchStores(screen, R.id.batteryLow, "batteryLowSpeak", true);
        assertSwitchStores(screen, R.id.silent_mode_announce_sms, "AnnouncewhileSilentModeBat", true);
        assertSwitchStores(screen, R.id.announce_vibrate_mode_sms, "AnnouncewhileVibrateModeBat", true);
        assertSwitchStores(screen, R.id.speak_during_call_battery, "speakDuringCallBat", false);

        // Off: "unregister" while an SMS announcement still runs, "stop" once nothing does.
        prefs.edit().putBoolean("sms", true).apply();
        // The SMS key was written just before the tap, so the screen reads it at tap time and only
        // unregisters battery events.
        assertSwitchStores(screen, R.id.batteryEnable, "isBatteryAnnounce", false);
        assertEquals("unregister", nextService().getStringExtra("events"));
        prefs.edit().putBoolean("sms", false).apply();
        click(screen, R.id.batteryEnable);
        // Drains the start from switching battery back on.
        nextService();
        click(screen, R.id.batteryEnable);
        assertEquals("stop", nextService().getStringExtra("events"));
    }

    @Test
    public void flashAlertSwitchesStoreTheirKeys() {
        // Granted up front so the flash switches store their keys without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Dalbelix_FlashAlert_SettingsFragment screen = open(Dalbelix_FlashAlert_SettingsFragment.class);
        assertSwitchStores(screen, R.id.switchFlashAlertCaller, "flashAlertCaller", true);
        assertSwitchStores(screen, R.id.switchFlashAlertSMS, "flashAlertSMS", true);
        assertSwitchStores(screen, R.id.switchFlashAlertCaller, "flashAlertCaller", false);
        // None of the three flash taps started the announcer service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void announcerChoicesStoreZeroOneTwo() {
        // Contacts permission is granted so the screen opens without asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DalbelixAnnouncer_list_Activity screen = open(DalbelixAnnouncer_list_Activity.class);
        TextView selected = screen.findViewById(R.id.selected_name_textview);
        // With no AnnouncerList key stored, the label shows the all-calls text.
        assertEquals(app.getString(R.string.all_calls), selected.getText().toString());
        // Opens the three radio choices; all calls, announcer list and unknown numbers store 0, 1
        // and 2.
        click(screen, R.id.image_tv_list);
        click(screen, R.id.radio_announcer_list);
        assertEquals(1, prefs.getInt("AnnouncerList", -1));
        click(screen, R.id.radio_unknown_number);
        assertEquals(2, prefs.getInt("AnnouncerList", -1));
        assertEquals(app.getString(R.string.unknown_number), selected.getText().toString());
        click(screen, R.id.radio_all_calls);
        assertEquals(0, prefs.getInt("AnnouncerList", -1));

        click(screen, R.id.announcer_list_add);
        assertEquals(DalbelixAnnouncer_List_Add.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Shows the empty view first, then two stored rows, then checks that the add button hands over
     * to the contact picker.
     */
    @Test
    public void announcerListShowsTheStoredNumbersOrItsEmptyView() {
        DalbelixAnnouncer_List_Add empty = open(DalbelixAnnouncer_List_Add.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.nothing_found).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.listViewContacts).getVisibility());

        // Rows written straight to the database are read the next time the screen opens, as the
        // second open shows.
        AnnouncerDatabase db = new AnnouncerDatabase(app);
        db.addContact(new ContactEntry("Ann", "07700900123"));
        db.addContact(new ContactEntry("Bob", "07700900456"));
        DalbelixAnnouncer_List_Add list = open(DalbelixAnnouncer_List_Add.class);
        ListView rows = list.findViewById(R.id.listViewContacts);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.nothing_found).getVisibility());
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 is the second contact added, since rows come back in id order.
        assertEquals("07700900456", ((TextView) rowOf(rows, 1).findViewById(R.id.contactNumber)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(list, R.id.add_contacts);
        Intent picker = shadowOf(list).getNextStartedActivity();
        assertEquals(DalbelixGetContacts.class.getName(), picker.getComponent().getClassName());
        // The picker is told Number 1 through the bundle, and the list screen closes itself behind
        // it.
        assertEquals(1, picker.getBundleExtra("bundle").getInt("Number"));
        assertTrue(list.isFinishing());
    }

    /** Lays the list out so its rows exist as views, as on screen. */
    private static View rowOf(ListView list, int position) {
        // Rows exist as child views only after measure and layout; the fixed 480 by 800 size
        // leaves room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible row, so the position is offset by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Feeds the picker two fake phone contacts, ticks the first and checks that only that one
     * reaches the announcer database.
     */
    @Test
    public void contactPickerListsThePhoneContactsAndNextStoresTheChosen() {
        // Routes contacts-provider queries to the fake provider below.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneContacts());
        // Runs AsyncTask background work inline, so the contact list is loaded before the activity
        // finishes opening.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Bundle bundle = new Bundle();
        // Number 1 is the value the announcer list screen sends when it opens the picker.
        bundle.putInt("Number", 1);
        Intent intent = new Intent(app, DalbelixGetContacts.class).putExtra("bundle", bundle);
        DalbelixGetContacts picker = open(DalbelixGetContacts.class, intent).get();

        ListView rows = picker.findViewById(R.id.lv);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is the first provider row, and its checkbox carries the name as its text.
        CheckBox ann = rowOf(rows, 0).findViewById(R.id.contactCheck);
        assertEquals("Ann", ann.getText().toString());
        ann.performClick();
        // Next stores the ticked contacts, opens the list screen and finishes the picker.
        click(picker, R.id.next);

        // The own country prefix became a leading 0; the unticked contact was not stored.
        List<ContactEntry> stored = new AnnouncerDatabase(app).getAllContacts();
        assertEquals(1, stored.size());
        assertEquals("Ann", stored.get(0).getName());
        // The provider's +447700900123 comes back as 07700900123.
        assertEquals("07700900123", stored.get(0).getNumber());
        assertEquals(DalbelixAnnouncer_List_Add.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(picker.isFinishing());
    }

    /** The phone's contacts, as the contacts provider lists them. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same two rows whatever its projection, selection or order: one
            // number in international form and one in national form.
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER});
            cursor.addRow(new Object[]{"Ann", "+447700900123"});
            cursor.addRow(new Object[]{"Bob", "07700900456"});
            return cursor;
        }

        /**
         * The provider is only read; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void everyAdScreenOpensWithItsPlaceholderText() {
        // Each screen must show its placeholder text and hide the native ad template.
        Class<?>[] screens = {Dalbelix_CallerNameSettingsFragment.class, Dalbelix_SmsSpeakSettingsFragment.class,
                Dalbelix_SettingsChoiceMenuFragment.class, WhatsAppSpeak.class, DalbelixBatteryAlerts.class,
                Dalbelix_FlashAlert_SettingsFragment.class, DalbelixAnnouncer_list_Activity.class,
                Dalbelix_TorchLightActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<Activity>) screen);
            TextView placeholder = activity.findViewById(R.id.adPlaceText);
            assertEquals(screen.getSimpleName(), View.VISIBLE, placeholder.getVisibility());
            assertEquals(app.getString(R.string.ad_placeholder), placeholder.getText().toString());
            assertEquals(screen.getSimpleName(), View.GONE, activity.findViewById(R.id.my_template).getVisibility());
        }
    }
}
