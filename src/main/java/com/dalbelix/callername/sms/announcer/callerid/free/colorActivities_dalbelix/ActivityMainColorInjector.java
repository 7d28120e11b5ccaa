/*
 * Assigns the given lazy CallerData provider to the activity's settingsHolder field, supplying
 * that dependency from outside.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import di.LazyProvider;
import data.CallerData;

public final class ActivityMainColorInjector {
    public static void inject(ActivityMainColor activity, LazyProvider<CallerData> settingsHolder) {
        activity.settingsHolder = settingsHolder;
    }
}
