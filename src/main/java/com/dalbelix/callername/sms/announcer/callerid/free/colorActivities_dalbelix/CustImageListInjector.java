/*
 * Gives a DalbelixCustImageList activity its lazy CallerData provider by assigning the activity's
 * field directly.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import di.LazyProvider;

import data.CallerData;

public final class CustImageListInjector {
	public static void injectCallerDataProvider(DalbelixCustImageList activity, LazyProvider<CallerData> callerDataProvider) {
		activity.callerDataProvider = callerDataProvider;
	}
}
