/*
 * Keeps the Context it is built with in a final field; no other member is declared.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix;

import android.content.Context;

/**
 * Holds the context of the phone-state broadcast that made it.
 */
public class AnnouncerHelper {
    private final Context context;

    public AnnouncerHelper(Context context) {
        this.context = context;
    }
}
