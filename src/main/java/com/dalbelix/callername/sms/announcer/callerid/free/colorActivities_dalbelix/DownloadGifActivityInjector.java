/*
 * Gives a DalbelixDownloadGifActivity its lazy CallerData provider by assigning it to the
 * activity's themeStore field.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import di.LazyProvider;

import data.CallerData;

public final class DownloadGifActivityInjector {
	public static void injectThemeStore(DalbelixDownloadGifActivity activity, LazyProvider<CallerData> themeStore) {
		activity.themeStore = themeStore;
	}
}
