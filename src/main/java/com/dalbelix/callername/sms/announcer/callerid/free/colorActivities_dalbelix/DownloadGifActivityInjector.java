package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import di.LazyProvider;

import data.CallerData;

public final class DownloadGifActivityInjector {
	public static void injectPresenter(DalbelixDownloadGifActivity fragment, LazyProvider<CallerData> presenter) {
		// The CallerData provider goes into themeStore and is resolved later.
		fragment.themeStore = presenter;
	}
}
