package com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix;

import data.CallerData;

import di.LazyProvider;

/**
 * Helper to assign a {@link LazyProvider} of {@link CallerData} to an instance of {@link ForeGroundStarter}.
 */

public final class ForegroundStarterHelper {
    /**
     * Assigns the provider straight to the target's field. A later call replaces the earlier
     * provider.
     */
    public static void injectCallerData(ForeGroundStarter service, LazyProvider<CallerData> callerDataProvider){
        service.callerDataRef = callerDataProvider;
    }
}
