/*
 * Keeps the announcer list in its own SQLite file and answers whether a number is on it. Rows go
 * in through addContact and come back through getAllContacts. Lookups by whole number or by ending
 * share the private matches count query. Each method opens the helper's database itself, so no
 * call has to come before another.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The announcer list: the contacts whose calls are announced when "announcer list only" is chosen.
 * Numbers are looked up whole, or by their end (callers pass the number without its first four
 * characters, so a number stored in another prefix form still matches).
 */
public class AnnouncerDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "announcer_contacts";

    public AnnouncerDatabase(Context context) {
        super(context, "announcerList.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The number column has no unique constraint, so adding the same contact twice stores two
        // rows, and getContactCount counts both.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addContact(ContactEntry contact) {
        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        values.put("number", contact.getNumber());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public int getContactCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public List<ContactEntry> getAllContacts() {
        List<ContactEntry> contacts = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name", "number"},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                contacts.add(new ContactEntry(cursor.getString(0), cursor.getString(1)));
            }
        }
        return contacts;
    }

    private boolean matches(String selection, String value) {
        // A null number never matches, and the early return keeps null out of the query's bound
        // arguments.
        if (value == null) {
            return false;
        }
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, selection, new String[]{value}) > 0;
    }

    public boolean contains(String number) {
        return matches("number = ?", number);
    }

    public boolean containsSuffix(String numberEnd) {
        // The pattern is '%' joined to the argument, so it matches any stored number that ends
        // with it: the end 900123 matches a stored 07700900123.
        return matches("number LIKE '%' || ?", numberEnd);
    }
}
