/*
 * Assigns a LazyProvider of CallerData to a DalbelixIncomingCallReceiver's package-private
 * stateProvider field, which onReceive reads after injection.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix;

import di.LazyProvider;

import data.CallerData;

public final class StateProviderInjector {
    public static void injectStateProvider(DalbelixIncomingCallReceiver instance, LazyProvider<CallerData> stateProvider) {
        instance.stateProvider = stateProvider;
    }
}
