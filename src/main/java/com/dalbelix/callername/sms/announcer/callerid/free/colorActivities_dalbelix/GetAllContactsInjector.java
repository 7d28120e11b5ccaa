/*
 * Gives a DalbelixGetAllContacts activity its two lazy dependencies, a CallerData provider and a
 * Context provider, by assigning each field directly; the two calls do not depend on each other.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.content.Context;

import di.LazyProvider;

import data.CallerData;

public final class GetAllContactsInjector {
	public static void injectCallerDataProvider(DalbelixGetAllContacts activity, LazyProvider<CallerData> callerDataProvider) {
		activity.callerDataProvider = callerDataProvider;
	}

	public static void injectContext(DalbelixGetAllContacts activity, LazyProvider<Context> context) {
		activity.context = context;
	}
}
