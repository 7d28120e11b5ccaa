package com.dalbelix.callername.sms.announcer.callerid.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import component.AppComponent;
import component.DaggerAppComponent;
import data.CallerData;
import di.LazyProvider;
import modules.AppModule;
import modules.DataModule;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final DalbelixApp app = (DalbelixApp) RuntimeEnvironment.getApplication();

    /** A component built as DalbelixApp builds it, as after a restart of the app. */
    private CallerData restartedCallerData() {
        return DaggerAppComponent.builder().appModule(new AppModule(app))
                .dataModule(new DataModule()).build().callerDataProvider().get();
    }

    @Test
    public void appStartsWithFrescoAndItsComponent() {
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(app.getAppComponent());
    }

    @Test
    public void callerDataSettingsSurviveARestartUnderEachOfTheirNames() {
        CallerData settings = app.getAppComponent().callerDataProvider().get();
        settings.setColorEnabled(true);
        settings.setCallAnnounceEnabled(true);
        settings.setScreenName("party.gif");

        CallerData restarted = restartedCallerData();
        assertTrue(restarted.isColorCallEnabled());
        assertTrue(restarted.isEnabled());
        assertTrue(restarted.isAnnouncementOn());
        assertTrue(app.getSharedPreferences("CallScreening", 0).getBoolean("isEnabled", false));
        assertEquals("party.gif", restarted.getCallScreenName());
        assertEquals("party.gif", restarted.getFileName());

        restarted.setCallerEnabled(false);
        assertFalse(restartedCallerData().isCallEnabled());
    }

    @Test
    public void appliedCallScreenDefaultsToTheFirstBuiltInGif() {
        CallerData settings = restartedCallerData();
        assertEquals("techgifnumber1", settings.getSelectedGif());
        assertEquals("android.resource://" + app.getPackageName() + "/drawable/", settings.getFolderPath());
    }

    @Test
    public void componentHandsOutOneCallerData() {
        AppComponent component = app.getAppComponent();
        LazyProvider<CallerData> provider = component.callerDataProvider();
        assertSame(provider.get(), provider.get());
        assertSame(provider.get(), component.callerDataProvider().get());
    }
}
