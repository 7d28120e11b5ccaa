/*
 * Hands out the application object as a Context; it lives as long as the process, so holding it
 * cannot keep an activity alive.
 */
package modules;

import android.content.Context;

import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;

/**
 * Provides the application as the app-wide Context.
 */
public class AppModule {
    private final DalbelixApp app;

    public AppModule(DalbelixApp app) {
        this.app = app;
    }

    public Context provideContext() {
        return app;
    }
}
