/*
 * Shows a checklist of phone numbers taken either from the device's contacts or from the senders
 * of SMS conversations, and saves the ticked ones to AnnouncerDatabase. onCreate starts
 * ContactsLoadTask. On a background thread it picks the source from the intent's bundle, fills
 * contactMaps with Name/Number pairs and calls updateAdapter, which rebuilds contacts and posts a
 * new ContactAdapter to the list on the UI thread. The select-all and deselect-all buttons rebuild
 * the list from contactMaps. The next button reads the ticked rows from ContactAdapter.items.
 * Leaving by back, next or an activity result reopens DalbelixAnnouncer_List_Add.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixAnnouncer_List_Add;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import database.AnnouncerDatabase;
import database.ContactEntry;
import contacts.ContactItem;

import adapters.ContactAdapter;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class DalbelixGetContacts extends AppCompatActivity {
    String logTag = "Call Lo";
    public ArrayList<ContactItem> contacts;
    /**
     * Rows loaded from the chosen source, each map holding the keys "Name" and "Number"; it is the
     * only input to buildContactList.
     */
    ArrayList<HashMap<String, String>> contactMaps = new ArrayList<HashMap<String, String>>();
    private ListView contactList;
    private ContactAdapter contactAdapter;
    private Button selectButton;
    private Button deselectButton;
    private Button nextButton;
    ProgressBar progressBar;
    LinearLayout buttonLayout;
    RelativeLayout emptyLayout;

    /**
     * Makes a new ContactItem for every entry of contactMaps, in the same order and all with the
     * same selected flag. Because the items are new, any per-row ticks made earlier are dropped.
     */
    private ArrayList<ContactItem> buildContactList(boolean isSelected) {
        ArrayList<ContactItem> items = new ArrayList<ContactItem>();
        for (int i = 0; i < contactMaps.size(); i++) {
            ContactItem currentItem = new ContactItem();
            currentItem.setSelected(isSelected);
            currentItem.setName(contactMaps.get(i).get("Name"));
            currentItem.setNumber(contactMaps.get(i).get("Number"));
            items.add(currentItem);
        }
        return items;
    }

    /**
     * Runs on the ContactsLoadTask background thread. Reads one row per stored phone number,
     * sorted by the contact sort key, so a contact with two numbers gives two rows.
     */
    public void loadPhoneContacts() {

        // Starts empty, so the list holds only this load's rows.
        contactMaps.clear();
        ContentResolver cr = getContentResolver();


        try {
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC");

            if (cursor != null) {
                // Normalized numbers already seen; a repeated number is skipped, so the first row
                // in sort order wins.
                HashSet<String> mobileNoSet = new HashSet<String>();
                // The SIM's country decides which prefix is the own one (below).
                String simCountry = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
                while (cursor.moveToNext()) {
                    HashMap<String, String> contactMap = new HashMap<String, String>();
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // NORMALIZED_NUMBER is the E.164 form, with a leading "+" and country code
                    // when the provider could normalize the number, and may be null.
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    contactMap.put("Name", name);
                    // Spaces are stripped from the stored copy only; the duplicate and country
                    // checks below still use the raw number.
                    if (number != null && number.contains(" ")) {
                        contactMap.put("Number", (number.replace(" ", "")));
                    } else {
                        contactMap.put("Number", number);
                    }


                    // A null number passes add once but fails the null check, so rows without a
                    // normalized number are never added.
                    if (mobileNoSet.add(number) && number != null) {
                        if (number.startsWith("+")) {

                            try {
                                // The default region can be empty here because a number starting
                                // with "+" carries its own country code.
                                int countryCode = PhoneNumberUtil.getInstance().parse(number, "").getCountryCode();
                                Log.i("checkUserNumber", "onBindViewHolder: " + countryCode);
                                // Replace the own country prefix, the SIM's, with a leading 0. Without
                                // a SIM country, every number's own prefix is taken as the own one.
                                if (simCountry.isEmpty() || countryCode == PhoneNumberUtil.getInstance().getCountryCodeForRegion(simCountry.toUpperCase(Locale.ROOT))) {
                                    // Example: with a British SIM (44), "+447700900123" becomes
                                    // "07700900123". Numbers of other countries are added
                                    // unchanged.
                                    contactMap.put("Number", contactMap.get("Number").replace("+" + countryCode, "0"));
                                    contactMaps.add(contactMap);
                                } else {
                                    contactMaps.add(contactMap);
                                }
                            } catch (NumberParseException e) {
                                // When the number cannot be parsed, this contact is left out and
                                // the loop goes on with the next row.
                                e.printStackTrace();
                            }


                        } else {
                            // Numbers without a leading "+" are kept as the provider gave them,
                            // minus spaces.
                            contactMaps.add(contactMap);
                        }
                    }
                }
            }


            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing permission, stops the read; rows gathered so far are
            // still shown because updateAdapter runs after this block.
            e.printStackTrace();
        }
        updateAdapter();
    }

    /**
     * Fills contactMaps with the senders of SMS conversations, newest conversation first. It first
     * copies every thread id out of the conversations cursor, then queries the messages of each
     * thread and takes the address of the first row returned.
     */
    private void loadSmsContacts() {
        try {
            Cursor cursor = getContentResolver().query(Telephony.Sms.Conversations.CONTENT_URI, null, null, null, "date desc");
            startManagingCursor(cursor);

            int threadCount = cursor.getCount();
            String[] threadIds = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {

// getting thread ids to pick messages of particular sender
                threadIds[i] = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
                Log.i(logTag, "getSms: " + threadIds[i]);
                cursor.moveToNext();
            }
            cursor.close();
            // take the sender address of the first message of each thread
            for (int k = 0; k < threadCount; k++) {
                String threadId = threadIds[k];
                String where = "thread_id=" + threadId;

                Cursor firstMessage = getContentResolver().query(Telephony.Sms.CONTENT_URI, null, where, null, null);

                startManagingCursor(firstMessage);
                HashMap<String, String> contactMap = new HashMap<String, String>();
                firstMessage.moveToFirst();

                String number = firstMessage.getString(firstMessage.getColumnIndexOrThrow("address"));
                // Only addresses that PhoneNumberUtils.isGlobalPhoneNumber accepts are kept, so
                // sender names made of letters are left out. The name comes from lookupContactName
                // and is null when no contact has that number.
                if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                    contactMap.put("Number", number);
                    contactMap.put("Name", lookupContactName(getApplicationContext(), number));
                    contactMaps.add(contactMap);
                }
                firstMessage.close();
            }
            // Reached only when every thread was read; an exception anywhere above skips it, and
            // the list keeps whatever adapter it had.
            updateAdapter();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Can be called from the background thread. The item list and adapter are built on the calling
     * thread, and only setAdapter is posted to the UI thread. Every item starts unselected.
     */
    private void updateAdapter() {
        contacts = buildContactList(false);
        contactAdapter = new ContactAdapter(DalbelixGetContacts.this, contacts);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    contactList.setAdapter(contactAdapter);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Asks the PhoneLookup filter URI for the contact matching phoneNumber and returns the display
     * name of the first match. Returns null when the query gives no cursor or finds no contact.
     */
    public String lookupContactName(Context context, String phoneNumber) {
        String name = null;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                null,
                null,
                null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        if (!cursor.isClosed()) {

            cursor.close();
        }
        return name;
    }


    /**
     * Shows the progress bar while contacts load, then the list and buttons. The list is shown
     * even when nothing was found; switching to the empty layout happens only in onResume.
     */
    private class ContactsLoadTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            contactList.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (getIntent().getBundleExtra("bundle") != null) {
                // The bundle's "Number" int picks the source: 1, which is also the default when
                // the key is missing, loads phone contacts, and 3 loads SMS senders. Any other
                // value, or no bundle at all, loads nothing and leaves the list without an
                // adapter.
                switch (getIntent().getBundleExtra("bundle").getInt("Number", 1)) {
                    case 1:
                        loadPhoneContacts();
                        break;
                    case 3:
                        loadSmsContacts();
                        break;
                }
            }
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        startActivity(new Intent(getApplicationContext(), DalbelixAnnouncer_List_Add.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(DalbelixGetContacts.this, DalbelixAnnouncer_List_Add.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.technoltsactivity_get_contacts);
        contactList = (ListView) findViewById(R.id.lv);
        selectButton = (Button) findViewById(R.id.select);
        deselectButton = (Button) findViewById(R.id.deselect);
        nextButton = (Button) findViewById(R.id.next);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        buttonLayout = (LinearLayout) findViewById(R.id.layout_btn);
        emptyLayout = (RelativeLayout) findViewById(R.id.nothing_found_second);
        // Shared by the next button's listener, hence final.
        final AnnouncerDatabase db = new AnnouncerDatabase(this);

        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rebuilds the whole list from contactMaps with every item ticked; this runs on
                // the UI thread, so setAdapter is called directly.
                contacts = buildContactList(true);
                contactAdapter = new ContactAdapter(DalbelixGetContacts.this, contacts);
                contactList.setAdapter(contactAdapter);

            }
        });

        deselectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                contacts = buildContactList(false);
                contactAdapter = new ContactAdapter(DalbelixGetContacts.this, contacts);

                contactList.setAdapter(contactAdapter);

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selection is read from the static ContactAdapter.items rather than from
                // contacts. A ticked number is stored only when db.contains does not already
                // report it.
                for (int i = 0; i < ContactAdapter.items.size(); i++) {
                    if (ContactAdapter.items.get(i).isSelected()) {

                        if (!db.contains(ContactAdapter.items.get(i).getNumber())) {

                            db.addContact(new ContactEntry(ContactAdapter.items.get(i).getName(), ContactAdapter.items.get(i).getNumber()));
                        }
                    }
                }


                startActivity(new Intent(getApplicationContext(), DalbelixAnnouncer_List_Add.class));
                finish();
            }
        });
        findViewById(R.id.leftArrowAddContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike back, this closes without reopening DalbelixAnnouncer_List_Add.
                finish();
            }
        });
        // Loading starts only here, once per creation; onResume does not reload.
        new ContactsLoadTask().execute();
    }

    @Override
    protected void onResume() {
        // While contactAdapter is still null, for example before the first load ends, the views
        // are left as they are. Once it is set, an empty adapter swaps the list and buttons for
        // the empty layout.
        if (contactAdapter != null) {
            if (contactAdapter.getCount() < 1) {
                contactList.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                contactList.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
            }
        }
        super.onResume();
    }
}
