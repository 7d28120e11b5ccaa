package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import di.LazyProvider;

import data.CallerData;

public final class CustImageListInjector {
	public static void injectPresenter(DalbelixCustImageList fragment, LazyProvider<CallerData> presenter) {
		// Only stores the lazy CallerData provider; nothing is resolved here.
		fragment.callerDataProvider = presenter;
	}
}
