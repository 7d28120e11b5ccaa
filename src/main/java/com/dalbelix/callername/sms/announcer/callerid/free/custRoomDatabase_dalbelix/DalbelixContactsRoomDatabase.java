package com.dalbelix.callername.sms.announcer.callerid.free.custRoomDatabase_dalbelix;

import android.content.Context;

import androidx.room.q_2;
import androidx.room.r_2;

import dao.ContactDao;

public abstract class DalbelixContactsRoomDatabase extends r_2 {

    //Creating reference to ContactDao to perform database operations using its functions
    public abstract ContactDao contactDao();

    /**
     * volatile so a thread that reads outside the lock sees a fully built instance.
     */
    public static volatile DalbelixContactsRoomDatabase INSTANCE;

    public static DalbelixContactsRoomDatabase getInstance(final Context context) {
        // Double-checked locking: the second null test stops two threads that both passed the
        // first test from each building a database.
        if (INSTANCE == null) {
            synchronized (DalbelixContactsRoomDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is used so the singleton never holds on to the
                    // caller's context.
                    INSTANCE =
                            (DalbelixContactsRoomDatabase) q_2.a(context.getApplicationContext(),
                                    DalbelixContactsRoomDatabase.class, "contactsCall_Database")
                                    .d();
                }
            }
        }
        return INSTANCE;
    }
}
