/*
 * Clicks the tiles of the torch screen under Robolectric and checks which intents they send and
 * what the receiving services and activities then do. Robolectric only records started services,
 * so each test pops the recorded start intent, checks its action and then builds the service by
 * hand with that intent. Whether a click sends "Turn On" or "Turn Off" follows the running-service
 * list, which markRunning sets before each click that should find a service already up.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.TechnoltsblinkLight;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixMyTorchLightServiceControler;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixSOSLight_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixScreenBrightnessControl;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_TorchLightActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TorchToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles after setup so that work the screen posted while starting runs before any click.
     */
    private Dalbelix_TorchLightActivity openTorchScreen() {
        Dalbelix_TorchLightActivity activity = Robolectric.buildActivity(Dalbelix_TorchLightActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lists the given services as running, as ActivityManager does once Android started them. */
    private void markRunning(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * Sets the write-settings app-op for this app's uid; when it is denied, the screen-light tile
     * opens the system page instead of the brightness screen.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Pops the oldest start intent still queued on the shadow application, so calls must follow
     * the order of the starts; an empty queue fails the assertNotNull.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void torchTileTurnsTheTorchServiceOnAndOff() {
        Dalbelix_TorchLightActivity activity = openTorchScreen();
        activity.findViewById(R.id.torchLight).performClick();

        // Nothing is marked running yet, so the first click must ask for "Turn On".
        Intent on = nextStarted(DalbelixMyTorchLightServiceControler.class);
        assertEquals("Turn On", on.getAction());
        // create() runs onCreate, then startCommand(0, 1) delivers the intent with no flags and
        // start id 1; the later off intent uses id 2.
        ServiceController<DalbelixMyTorchLightServiceControler> torch =
                Robolectric.buildService(DalbelixMyTorchLightServiceControler.class, on).create().startCommand(0, 1);
        assertNotNull(shadowOf(torch.get()).getLastForegroundNotification());
        // Read by reflection from the private field named camera, so renaming that field breaks
        // this line.
        Camera camera = ReflectionHelpers.getField(torch.get(), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // The second click must find the torch running in order to send Turn Off.
        markRunning(DalbelixMyTorchLightServiceControler.class);
        activity.findViewById(R.id.torchLight).performClick();
        Intent off = nextStarted(DalbelixMyTorchLightServiceControler.class);
        assertEquals("Turn Off", off.getAction());
        torch.withIntent(off).startCommand(0, 2);
        assertTrue(shadowOf(torch.get()).isStoppedBySelf());
    }

    @Test
    public void sosTileBlinksAndStopsTheTorchFirst() {
        Dalbelix_TorchLightActivity activity = openTorchScreen();
        activity.findViewById(R.id.torchLight).performClick();
        nextStarted(DalbelixMyTorchLightServiceControler.class);
        markRunning(DalbelixMyTorchLightServiceControler.class);

        // With the torch still running, SOS first sends Turn Off to it and starts nothing else
        // yet, which the empty queue below confirms.
        activity.findViewById(R.id.sosLight).performClick();
        assertEquals("Turn Off", nextStarted(DalbelixMyTorchLightServiceControler.class).getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // The torch service is gone; the retry a second later starts SOS.
        markRunning();
        // Advances the paused main-looper clock by one second, which runs the retry due then; a
        // shorter advance would leave it queued and nextStarted would fail.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        Intent on = nextStarted(DalbelixSOSLight_Service.class);
        assertEquals("Turn On", on.getAction());
        ServiceController<DalbelixSOSLight_Service> sos =
                Robolectric.buildService(DalbelixSOSLight_Service.class, on).create().startCommand(0, 1);
        assertNotNull(shadowOf(sos.get()).getLastForegroundNotification());

        markRunning(DalbelixSOSLight_Service.class);
        activity.findViewById(R.id.sosLight).performClick();
        Intent off = nextStarted(DalbelixSOSLight_Service.class);
        assertEquals("Turn Off", off.getAction());
        sos.withIntent(off).startCommand(0, 2);
        assertTrue(shadowOf(sos.get()).isStoppedBySelf());
        // Runs onDestroy; the last test checks that this releases the wake lock.
        sos.destroy();
    }

    @Test
    public void screenLightNeedsWriteSettingsAndSetsBrightness() throws Exception {
        // Write access is denied first, so the tile must open the system write-settings page.
        allowWriteSettings(false);
        Dalbelix_TorchLightActivity activity = openTorchScreen();
        activity.findViewById(R.id.screenLight).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        allowWriteSettings(true);
        activity = openTorchScreen();
        activity.findViewById(R.id.screenLight).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DalbelixScreenBrightnessControl.class.getName(), opened.getComponent().getClassName());

        ActivityController<DalbelixScreenBrightnessControl> screen =
                Robolectric.buildActivity(DalbelixScreenBrightnessControl.class, opened).setup();
        // Opening the brightness screen sets the system brightness to 255, the top of its 0 to 255
        // range, and pausing sets 140; getInt throws if the setting was never written.
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        screen.pause();
        assertEquals(140, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void screenBlinkTogglesTheBlackScreen() throws Exception {
        allowWriteSettings(true);
        Dalbelix_TorchLightActivity activity = openTorchScreen();
        activity.findViewById(R.id.led_blink).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TechnoltsblinkLight.class.getName(), opened.getComponent().getClassName());

        ActivityController<TechnoltsblinkLight> blink = Robolectric.buildActivity(TechnoltsblinkLight.class, opened).setup();
        View blackScreen = blink.get().findViewById(R.id.blackScreen);
        Set<Integer> seen = new HashSet<>();
        // Runs up to 20 rounds of a 40 ms real sleep followed by an idle, at most about 800 ms,
        // and stops once both VISIBLE and GONE were seen; sleeping lets wall-clock time pass,
        // which idling alone does not.
        for (int i = 0; i < 20 && seen.size() < 2; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
            seen.add(blackScreen.getVisibility());
        }
        // Destroyed before the assertion, so the blinking activity is torn down even when the
        // check fails.
        blink.destroy();
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.GONE));
    }

    @Test
    public void sosKeepsTheCpuAwakeWhileBlinking() throws Exception {
        // Started directly with a Turn On intent, without going through the torch screen.
        ServiceController<DalbelixSOSLight_Service> sos = Robolectric.buildService(DalbelixSOSLight_Service.class,
                new Intent(app, DalbelixSOSLight_Service.class).setAction("Turn On")).create().startCommand(0, 1);
        PowerManager.WakeLock lock = null;
        // Polls without idling the looper, up to 50 rounds of 20 ms, until the latest wake lock
        // exists and is held; getLatestWakeLock gives null until some lock is created.
        for (int i = 0; i < 50 && (lock == null || !lock.isHeld()); i++) {
            Thread.sleep(20);
            lock = ShadowPowerManager.getLatestWakeLock();
        }
        assertTrue(lock != null && lock.isHeld());
        sos.destroy();
        // Destroying the service must release the lock it held while blinking.
        assertFalse(lock.isHeld());
    }
}
