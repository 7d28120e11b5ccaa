/*
 * Assigns the given lazy CallerData provider to the screen's userDataHolder field, supplying that
 * dependency from outside the activity.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import di.LazyProvider;
import data.CallerData;

public final class DalbelixCustCallingScreenInjector {
    public static void inject(DalbelixCustCallingScreen activity, LazyProvider<CallerData> callerDataProvider) {
        activity.userDataHolder = callerDataProvider;
    }
}
