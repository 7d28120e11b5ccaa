/*
 * Checks that starting the Robolectric application as DalbelixApp initialises Fresco and builds
 * the component that getAppComponent returns.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The cast works only because Robolectric builds the manifest's application class.
     */
    private final DalbelixApp app = (DalbelixApp) RuntimeEnvironment.getApplication();

    @Test
    public void appStartsWithFrescoAndItsComponent() {
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(app.getAppComponent());
    }
}
