/*
 * Assigns the given CallerData LazyProvider to the service's settingsProvider field, replacing
 * whatever it held before.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import data.CallerData;
import di.LazyProvider;

public final class NotificationListenerSetter {

    public static void injectSettingsProvider(DalbelixNotificationListnerService service,  LazyProvider<CallerData> provider) {
        service.settingsProvider = provider;
    }
}
