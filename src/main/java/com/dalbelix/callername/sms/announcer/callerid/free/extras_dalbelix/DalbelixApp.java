/*
 * Application class that sets up process-wide libraries once per process. onCreate initialises
 * Fresco, builds the Dagger AppComponent from an AppModule holding this application and a new
 * DataModule, and sets Calligraphy's default font and font attribute. Activities reach the
 * component through getApp(activity).getAppComponent(), which returns null until onCreate has run.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.app.Activity;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

import component.AppComponent;
import component.DaggerAppComponent;

import modules.AppModule;
import modules.DataModule;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import androidx.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;

public class DalbelixApp extends MultiDexApplication {

    private AppComponent appComponent;


    public static DalbelixApp getApp(Activity activity) {
        // The cast holds only while DalbelixApp is the process's Application class.
        return (DalbelixApp) activity.getApplication();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Fresco is initialised before the component is built and before fonts are configured.
        Fresco.initialize(this);

        appComponent = DaggerAppComponent.builder().appModule(new AppModule(this))
                .dataModule(new DataModule()).build();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("font/nexa_regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Returns the same component instance on every call after onCreate.
     */
    public AppComponent getAppComponent() {
        return appComponent;
    }

}
