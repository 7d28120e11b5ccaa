/*
 * Chooses between the contact list and the empty-state layout from the database count when
 * created, and switches to the empty layout when the adapter later reports no rows. The add icon
 * first makes sure READ_CONTACTS is granted, then launchContactPicker passes a request code inside
 * a bundle and closes this screen. onActivityResult reads a picked contact URI and saves its
 * number and name as a new ContactEntry.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixGetContacts;

import java.util.ArrayList;
import java.util.List;

import database.AnnouncerDatabase;
import database.ContactEntry;

import utils.ContactListAdapter;

/**
 * Lists the contacts stored in AnnouncerDatabase and lets the user add more through
 * DalbelixGetContacts.
 */
public class DalbelixAnnouncer_List_Add extends AppCompatActivity {

    /**
     * Starts empty and is replaced with the database rows only when the count is above zero.
     */
    private List<ContactEntry> contacts;

    ListView contactList;

    RelativeLayout emptyLayout;

    /**
     * Sends the request code as the int Number inside a Bundle stored under the extra bundle. The
     * picker is started with startActivity, so no result comes back from it to this screen, and
     * finish removes this screen from the back stack.
     */
    private void launchContactPicker(int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("Number", requestCode);
        Intent intent = new Intent(this, DalbelixGetContacts.class);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri contactData = data.getData();
        if (contactData != null) {
            try {
                Cursor c = getApplicationContext().getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.Contacts.DISPLAY_NAME},
                        null, null, null);
                // The result of moveToFirst is not checked. On an empty cursor getString throws,
                // the catch prints the exception, and nothing is added.
                c.moveToFirst();
                int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                String number = c.getString(phoneIndex);
                String name = c.getString(nameIndex);
                c.close();
                AnnouncerDatabase announcerDatabase = new AnnouncerDatabase(getApplicationContext());
                announcerDatabase.addContact(new ContactEntry(name, number));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Contact Found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_announcer_list_add);

        contactList = (ListView) findViewById(R.id.listViewContacts);
        emptyLayout = (RelativeLayout) findViewById(R.id.nothing_found);

        AnnouncerDatabase announcerDatabase = new AnnouncerDatabase(DalbelixAnnouncer_List_Add.this);

        contacts = new ArrayList<>();

        // The count decides whether the list or the empty layout is shown at start.
        if (announcerDatabase.getContactCount() > 0) {

            contacts = announcerDatabase.getAllContacts();
            ContactListAdapter adapter = new ContactListAdapter(DalbelixAnnouncer_List_Add.this,contacts);
            // Only switches toward the empty state: when the adapter reports a change and has no
            // rows left, the empty layout replaces the list.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (adapter.getCount() < 1) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        contactList.setVisibility(View.GONE);
                    }

                    super.onChanged();
                }
            });
            emptyLayout.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
            contactList.setAdapter(adapter);
        } else {
            contactList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }


        // The back arrow just closes this screen.
        RelativeLayout relativeLayoutContacts = (RelativeLayout) findViewById(R.id.leftArrowContacts);

        relativeLayoutContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imageView_addContacts = (ImageView) findViewById(R.id.add_contacts);

        imageView_addContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when READ_CONTACTS is granted, as it always is below API
                // 23. Without it, this tap just requests the permission with request code 1, and a
                // later tap opens the picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                } else {
                    launchContactPicker(1);
                }
            }
        });


    }
}
