/*
 * Room database over the contacts table, reached through contactDao. getInstance builds one shared
 * instance, stored in the volatile INSTANCE, with double-checked locking and file name
 * contactsCall_Database. It passes the application context, so the database holds no reference to
 * an Activity.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.custRoomDatabase_dalbelix;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.ContactDao;

public abstract class DalbelixContactsRoomDatabase extends RoomDatabase {

    //Creating reference to ContactDao to perform database operations using its functions
    public abstract ContactDao contactDao();

    public static volatile DalbelixContactsRoomDatabase INSTANCE;

    public static DalbelixContactsRoomDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (DalbelixContactsRoomDatabase.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a database.
                if (INSTANCE == null) {
                    INSTANCE =
                            Room.databaseBuilder(context.getApplicationContext(),
                                    DalbelixContactsRoomDatabase.class, "contactsCall_Database")
                                    .build();
                }
            }
        }
        return INSTANCE;
    }
}
