package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.content.Context;

import di.LazyProvider;

import data.CallerData;

public final class GetAllContactsInjector {
	public static void injectPresenter(DalbelixGetAllContacts fragment, LazyProvider<CallerData> presenter) {
		// Stores the CallerData provider; no value is fetched at this point.
		fragment.injector = presenter;
	}

	public static void injectContext(DalbelixGetAllContacts fragment, LazyProvider<Context> presenter) {
		// The Context also arrives lazily, through the same provider type.
		fragment.context = presenter;
	}
}
