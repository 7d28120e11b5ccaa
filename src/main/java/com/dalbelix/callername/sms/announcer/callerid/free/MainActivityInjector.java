/*
 * Gives a MainActivity the shared CallerData provider; the field stays null until
 * inject(MainActivity) on the component runs.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import data.CallerData;
import di.LazyProvider;

/**
 * Lives in the activity's package because callerDataProvider is package-private.
 */
public final class MainActivityInjector {
    public static void injectCallerDataProvider(MainActivity activity, LazyProvider<CallerData> callerDataProvider) {
        activity.callerDataProvider = callerDataProvider;
    }
}
