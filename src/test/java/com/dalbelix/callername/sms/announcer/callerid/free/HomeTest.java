/*
 * Robolectric tests drive the home grid activity, the FAQ screen and the preferences screen on the
 * JVM, and check which screen, dialog, permission request or service each action produces. Most
 * tests build the home activity through launch, which runs the full lifecycle and then drains the
 * main looper, so anything posted during setup has run before the assertions. Helpers set up the
 * app's access through shadows: runtime permissions, the call screening role, overlay drawing and
 * notification listener access. They then click views and read back the next started activity or
 * the latest dialog. Within one test, launches share the Application, its SharedPreferences and
 * the shadow's record of started activities, services and dialogs, so the order of launches
 * matters.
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
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColor;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixSelectedThemes;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixFaqsActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.Dalbelix_PreferencesEdit;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixNotificationListnerService;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.SMSAnnouncer_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixAnnouncer_list_Activity;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixBatteryAlerts;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_CallerNameSettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_FlashAlert_SettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_SettingsChoiceMenuFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_SmsSpeakSettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_TorchLightActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.WhatsAppSpeak;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;
import utils.AutoStartIntents;

/**
 * The runner supplies the simulated framework that RuntimeEnvironment, the shadows and
 * Robolectric.buildActivity depend on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Activities built by Robolectric run under this Application, so permissions granted,
     * preferences written and services started through it are what every launched activity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper so far. Without it, dialogs, permission requests
     * and callbacks that an activity posts would not yet have run when the assertions read them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() moves the activity through create, start, resume and visible. The extra idle then
     * runs work those callbacks posted, such as the first permission request or the rate dialog.
     */
    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    /**
     * The setting holds flattened component names (package/class), so writing the listener
     * service's name makes it look as if the user granted notification access.
     */
    private void allowNotificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, DalbelixNotificationListnerService.class).flattenToString());
    }

    /**
     * Grants every kind of access the tiles check for. If any one is missing, a tile asks for it
     * instead of starting its screen, as tilesAskForWhatTheyMiss shows.
     */
    private void grantEverything() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        ShadowSettings.setCanDrawOverlays(true);
        allowNotificationAccess();
    }

    /**
     * Gives the class name of the activity the click started, or null when the tile only asked for
     * access. Clearing first keeps an earlier start from being read as this click's result. For
     * example, flashLight without CAMERA gives null.
     */
    private String opens(MainActivity home, int tile) {
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(tile).performClick();
        idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Fails if the newest dialog is missing or already dismissed, so a closed dialog can't hand
     * back a stale view. The lookup returns null if that dialog lacks the id.
     */
    private static View latestDialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    /**
     * With everything granted, each of the eight tiles starts exactly its own screen. The clear
     * after launch drops anything the launch itself started.
     */
    @Test
    public void everyTileOpensItsScreenWithItsAccessHeld() {
        grantEverything();
        MainActivity home = launch();
        assertNotNull(home.findViewById(R.id.mainlayout));
        // Clears whatever the launch itself started, so the first tile's result is not mixed up
        // with it.
        shadowOf(home).clearNextStartedActivities();

        assertEquals(Dalbelix_CallerNameSettingsFragment.class.getName(), opens(home, R.id.callerSpeaker));
        assertEquals(Dalbelix_SmsSpeakSettingsFragment.class.getName(), opens(home, R.id.smsSpeaker));
        assertEquals(WhatsAppSpeak.class.getName(), opens(home, R.id.whatsappAnnounce));
        assertEquals(DalbelixBatteryAlerts.class.getName(), opens(home, R.id.batteryAnnounce));
        assertEquals(Dalbelix_FlashAlert_SettingsFragment.class.getName(), opens(home, R.id.flashAlert));
        assertEquals(Dalbelix_TorchLightActivity.class.getName(), opens(home, R.id.flashLight));
        assertEquals(DalbelixAnnouncer_list_Activity.class.getName(), opens(home, R.id.anouncer_list));
        assertEquals(ActivityMainColor.class.getName(), opens(home, R.id.colorCall));
    }

    /**
     * Access is granted step by step, so each tile stops at a different missing item: camera,
     * notification access, the call screening role, then overlay drawing.
     */
    @Test
    public void tilesAskForWhatTheyMiss() {
        MainActivity home = launch();
        // The grid asks for the phone permissions as soon as it opens.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // The flashlight tile starts nothing without the camera permission and requests CAMERA
        // instead.
        assertNull(opens(home, R.id.flashLight));
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // The SMS tile shows the notification access dialog, which is found by its cbNotification
        // checkbox.
        assertNull(opens(home, R.id.smsSpeaker));
        assertNotNull(latestDialogView(R.id.cbNotification));

        // With the phone and contacts permissions held, the caller tile moves past the permission
        // step to the call screening dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        assertNull(opens(home, R.id.callerSpeaker));
        assertNotNull(latestDialogView(R.id.txtTitle));

        // Holding the role leaves overlay drawing as the colour tile's only gap. The dialog's
        // Allow button sends the user to the overlay settings.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        assertNull(opens(home, R.id.colorCall));
        View allow = latestDialogView(R.id.btnAllow);
        allow.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(home).getNextStartedActivity().getAction());
    }

    /** Answers the latest permission request as the system does. */
    private static void answer(MainActivity home, int result) {
        // Activity keeps this private flag set until the system delivers a result, and it turns
        // down new requests while the flag is set. Clearing it by hand stands in for that
        // delivery, so the activity can request again. The single result covers the one permission
        // being answered.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        ReflectionHelpers.setField(home, "mHasCurrentPermissionsRequest", false);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle();
    }

    /**
     * Denying contacts while a rationale may be shown gives the retry dialog. Its positive button
     * asks again, and granting that request moves setup on to the call screening dialog.
     */
    @Test
    public void contactsRetryCarriesTheSetupOn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
        // With the phone permissions held, the grid asks for contacts as soon as it opens.
        MainActivity home = launch();
        // With a rationale allowed, the denial counts as one that may be asked again, so the
        // activity shows the retry dialog rather than the settings dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        answer(home, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The grant is recorded in the shadow before the result is delivered, so any later
        // permission check agrees with the answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        answer(home, PackageManager.PERMISSION_GRANTED);
        // Both permissions held: the setup goes on to the call screening dialog.
        assertNotNull(latestDialogView(R.id.txtTitle));
    }

    /**
     * The first launch shows no dialog, and a launch with the noRate extra shows none and is not
     * counted. The next plain launch is the second counted one and shows the stars. A fourth
     * launch shows nothing.
     */
    @Test
    public void rateDialogShowsOnTheSecondCountedLaunchOnly() {
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        launch(new Intent(app, MainActivity.class).putExtra("noRate", true));
        assertNull(ShadowDialog.getLatestDialog());

        launch();
        assertNotNull(latestDialogView(R.id.rateStars));

        // Clears the dialog left from the previous launch; otherwise getLatestDialog would still
        // return it.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Five stars opens the store page for this package and marks the app rated. Three stars opens
     * a mailto intent instead.
     */
    @Test
    public void rateChoiceOpensTheStoreOrTheFeedbackMail() {
        launch();
        MainActivity home = launch();
        MaterialRatingBar stars = (MaterialRatingBar) latestDialogView(R.id.rateStars);
        stars.setRating(5);
        latestDialogView(R.id.rateUsAllow).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + app.getPackageName()));
        assertTrue(((DalbelixApp) app).getAppComponent().callerDataProvider().get().isRated());

        ((DalbelixApp) app).getAppComponent().callerDataProvider().get().setRated(false);
        ((DalbelixApp) app).getAppComponent().callerDataProvider().get().setLaunchCount(1);
        // Resetting the rated flag and setting the count to 1 makes this launch the second counted
        // one, so the dialog appears again.
        home = launch();
        stars = (MaterialRatingBar) latestDialogView(R.id.rateStars);
        stars.setRating(3);
        latestDialogView(R.id.rateUsAllow).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));

        // With no mail app the feedback choice just closes the dialog.
        shadowOf(app).checkActivities(true);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.rate_us, 0);
        ((MaterialRatingBar) latestDialogView(R.id.rateStars)).setRating(3);
        latestDialogView(R.id.rateUsAllow).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backShowsTheExitDialogWithThePromotedAppsAndYesLeaves() {
        // Before any ad data is stored, the exit dialog shows built-in names; the second slot
        // reads "Caller ID".
        MainActivity home = launch();
        home.onBackPressed();
        assertEquals("Caller ID", ((TextView) latestDialogView(R.id.secAdName)).getText().toString());

        Map<String, Object> ads = new HashMap<>();
        ads.put("firstAdName", "Alpha");
        ads.put("secAdName", "Beta");
        ads.put("thirdAdName", "Gamma");
        ads.put("forthAdName", "Delta");
        ads.put("firstAdLink", "https://example.org/alpha");
        // The document is written before the next launch, so that launch's read gets the new
        // names, and the first slot's button opens firstAdLink.
        FirebaseFirestore.getInstance().collection("gpsAdsArea").document("gpsAdsList").set(ads);
        home = launch(new Intent(app, MainActivity.class).putExtra("noRate", true));
        home.onBackPressed();
        assertEquals("Beta", ((TextView) latestDialogView(R.id.secAdName)).getText().toString());
        assertEquals("Delta", ((TextView) latestDialogView(R.id.fourthAdName)).getText().toString());
        latestDialogView(R.id.btnAnnouncer).performClick();
        assertEquals("https://example.org/alpha", shadowOf(home).getNextStartedActivity().getDataString());

        // Yes on the exit dialog finishes the home activity.
        latestDialogView(R.id.txtYes).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void privacyIconShowsThePolicyAndTheDrawerOpensItsScreens() throws Exception {
        MainActivity home = launch();
        home.findViewById(R.id.privacy_policy).performClick();
        TextView policy = (TextView) latestDialogView(R.id.privacyData);
        // The policy text arrives some time after the dialog opens. The loop polls up to 50 times
        // with a 20 ms sleep, about one second, and idles the main looper each time so a result
        // posted back to it gets applied.
        for (int i = 0; i < 50 && policy.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(policy.getText().toString().startsWith("Privacy Policy"));

        // Each drawer item starts its own screen, and each assertion consumes the start it just
        // caused.
        NavigationView drawer = home.findViewById(R.id.nav_view);
        shadowOf(home).clearNextStartedActivities();
        drawer.getMenu().performIdentifierAction(R.id.faqs_drawer, 0);
        assertEquals(DalbelixFaqsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(Dalbelix_SettingsChoiceMenuFragment.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.contact_themes, 0);
        assertEquals(DalbelixSelectedThemes.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The announcer service starts only when a saved preference asks for it, and only when it
     * isn't already running. The battery flag still sends a start carrying the "startBattery"
     * event while the service is listed as running.
     */
    @Test
    public void launchStartsTheAnnouncerServiceAsTheSavedSettingsAsk() {
        launch();
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("SpeakCallerName", 0).edit().putBoolean("sms", true).apply();
        shadowOf(app).clearStartedServices();
        launch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SMSAnnouncer_Service.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("events"));

        // Once it runs, a launch leaves it be.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SMSAnnouncer_Service.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        shadowOf(app).clearStartedServices();
        launch();
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("SpeakCallerName", 0).edit().putBoolean("isBatteryAnnounce", true).apply();
        shadowOf(app).clearStartedServices();
        launch();
        assertEquals("startBattery", shadowOf(app).getNextStartedService().getStringExtra("events"));
    }

    /**
     * The first click on a question hides its short answer and shows the complete one; a second
     * click restores both.
     */
    @Test
    public void faqQuestionsToggleTheirAnswersAndTheNotificationButtonAsksForAccess() {
        DalbelixFaqsActivity faq = Robolectric.buildActivity(DalbelixFaqsActivity.class).setup().get();
        int[][] rows = {
                {R.id.question1, R.id.answer1Short, R.id.answer1Complete},
                {R.id.question2, R.id.answer2Short, R.id.answer2Complete},
                {R.id.question3, R.id.answer3Short, R.id.answer3Complete},
                {R.id.question4, R.id.answer4Short, R.id.answer4Complete},
                {R.id.question5, R.id.answer5Short, R.id.answer5Complete}};
        for (int[] row : rows) {
            faq.findViewById(row[0]).performClick();
            assertEquals(View.GONE, faq.findViewById(row[1]).getVisibility());
            assertEquals(View.VISIBLE, faq.findViewById(row[2]).getVisibility());
            faq.findViewById(row[0]).performClick();
            assertEquals(View.VISIBLE, faq.findViewById(row[1]).getVisibility());
            assertEquals(View.GONE, faq.findViewById(row[2]).getVisibility());
        }

        // The notification dialog's settings button opens the app's notification settings.
        faq.findViewById(R.id.notiEnable).performClick();
        latestDialogView(R.id.notiDialogSettings).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(faq).getNextStartedActivity().getAction());
    }

    /**
     * Only the first AutoStartIntents entry is registered as resolvable. The button opens that
     * entry, because the shadow package manager resolves none of the others.
     */
    @Test
    public void autoStartButtonOpensTheFirstSettingsScreenFound() {
        Intent first = AutoStartIntents.intents.get(0);
        ResolveInfo found = new ResolveInfo();
        found.activityInfo = new ActivityInfo();
        found.activityInfo.packageName = first.getComponent().getPackageName();
        found.activityInfo.name = first.getComponent().getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(first, found);
        DalbelixFaqsActivity faq = Robolectric.buildActivity(DalbelixFaqsActivity.class).setup().get();
        faq.findViewById(R.id.protectedApps).performClick();
        latestDialogView(R.id.btnOpenSettings).performClick();
        assertEquals(first.getComponent(), shadowOf(faq).getNextStartedActivity().getComponent());
    }

    /**
     * Two permission dialogs are open at once: the settings dialog after a denial with no
     * rationale, and the retry dialog after a denial that allows one. Destroying the activity has
     * to dismiss both.
     */
    @Test
    public void permissionDialogsCloseWithTheHomeScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity home = controller.get();
        // Contacts denied for good: the settings dialog.
        answer(home, PackageManager.PERMISSION_DENIED);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Asked again from the tile and denied while a reason may be given: the retry dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // The caller tile asks for contacts again, and answer then denies that second request.
        home.findViewById(R.id.callerSpeaker).performClick();
        answer(home, PackageManager.PERMISSION_DENIED);
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing() && retry.isShowing() && settings != retry);

        controller.pause().stop().destroy();
        assertFalse(settings.isShowing());
        assertFalse(retry.isShowing());
    }

    /**
     * Setting up the preferences screen copies the saved "ringtone" value into the system RINGTONE
     * setting.
     */
    @Test
    public void ringtonePreferencesBecomeTheSystemDefaults() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ringtone", "content://settings/system/alarm_alert").apply();
        Robolectric.buildActivity(Dalbelix_PreferencesEdit.class).setup();
        assertEquals("content://settings/system/alarm_alert",
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
