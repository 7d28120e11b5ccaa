package com.dalbelix.callername.sms.announcer.callerid.free;

import data.CallerData;
import di.LazyProvider;

/**
 * Lives in the activity's package because launchCounter is package-private.
 */
public final class MainActivityInjector {
    public static void injectLaunchCounter(MainActivity activity, LazyProvider<CallerData> launchCounter) {
        activity.launchCounter = launchCounter;
    }
}
