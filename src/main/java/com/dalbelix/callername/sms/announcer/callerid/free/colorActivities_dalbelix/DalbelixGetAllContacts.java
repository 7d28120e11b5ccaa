/*
 * Lets the user pick phone contacts and assigns them the gif passed in the intent extras. On
 * creation, a ContactsLoader task reads the phone's contacts on a worker thread into allContacts
 * while a non-cancelable progress dialog covers the screen. A LiveData observer keeps
 * mappedContacts and dbContacts in step with the stored caller items. Adapter callbacks to
 * onContactSelected add or remove picks in selectedContacts and switch the done button on or off.
 * The done click updates each picked number that is already stored, inserts the rest, then returns
 * to MainActivityCall, while the search box filters allContacts by name into the adapter.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.themes.ContactsAdapter;
import data.CallerData;
import di.LazyProvider;
import entities.CallerMediaItem;
import listeners.ContactSelectionListener;
import viewmodels.ContactViewModel;

public class DalbelixGetAllContacts extends AppCompatActivity implements ContactSelectionListener {

    RelativeLayout backArrow,emptyLayout,recycleLayout;
    EditText searchBox;
    RecyclerView contactsRecycler;
    RelativeLayout doneLayout;
    /**
     * Built from dbContacts index for index, with spaces removed from each number, so an index
     * found here also picks the matching row in dbContacts.
     */
    ArrayList<DalbelixGifModel> mappedContacts;
    ArrayList<CallerMediaItem> dbContacts;
    /**
     * Contacts the user has ticked, copied from the adapter's rows with spaces removed from the
     * number; the done click writes these and then empties the list.
     */
    ArrayList<DalbelixGifModel> selectedContacts;
    ContactViewModel viewModel;
    /**
     * Each activity's own list, which its loader fills from a worker thread; onCreate creates it
     * empty, so a loader left from an earlier activity never adds to it.
     */
    ArrayList<DalbelixGifModel> allContacts;
    LazyProvider<CallerData> callerDataProvider;
    LazyProvider<Context> context;
    /**
     * Read from the intent extras of the same names; both stay null when the intent has no extras,
     * and are stored as they are on every item the done click writes.
     */
    String gifPath,gifName;
    ContactsAdapter contactsAdapter;
    /**
     * Kept so onDestroy can cancel the load and dismiss its dialog.
     */
    ContactsLoader loadTask;


    /**
     * Case-insensitive substring match on the display name over the full loaded list, so clearing
     * the box shows every contact again; for example "an" keeps both "Anna" and "Dan". The adapter
     * gets a new list, and allContacts itself is left untouched.
     */
    private void filterContacts(String text) {
        ArrayList<DalbelixGifModel> matches = new ArrayList<>();

        for (DalbelixGifModel contact : allContacts) {
            if (contact.getUser_name().toLowerCase().contains(text.toLowerCase())) {
                matches.add(contact);
            }
        }
        contactsAdapter.setContacts(matches);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.technoltsactivity_getall_contacts);

        // These lists must exist before the observer, the adapter and the loader below use them.
        allContacts =new ArrayList<>();
        selectedContacts =new ArrayList<>();
        dbContacts =new ArrayList<>();
        mappedContacts =new ArrayList<>();

        searchBox = (EditText) findViewById(R.id.searchHere);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters once per edit, after the text has changed.
                filterContacts(s.toString());
            }
        });



        backArrow=(RelativeLayout) findViewById(R.id.backArrow) ;
        backArrow.bringToFront();
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getIntent() != null && getIntent().getExtras() != null) {
            gifPath = getIntent().getStringExtra("gifPath");
            gifName = getIntent().getStringExtra("gifName");
        }

        emptyLayout =(RelativeLayout) findViewById(R.id.emptyRel);
        recycleLayout =(RelativeLayout) findViewById(R.id.recycleRel);


        viewModel= ViewModelProviders.of(this).get(ContactViewModel.class);
        // Fires with the current stored items and again on every change, rebuilding mappedContacts
        // from scratch each time so it never holds stale rows.
        viewModel.getAllItems().observe(this, new Observer<List<CallerMediaItem>>() {
            @Override
            public void onChanged(List<CallerMediaItem> callerMediaItems) {
                mappedContacts.clear();
                // The emitted list itself replaces dbContacts, and the mapping below keeps its
                // order.
                dbContacts=(ArrayList<CallerMediaItem>) callerMediaItems;

                if (dbContacts!=null){
                    for (int i = 0; i<dbContacts.size(); i++){
                        DalbelixGifModel gifModel = new DalbelixGifModel();
                        // Spaces are removed so stored numbers compare with the picks, whose
                        // numbers also had spaces removed.
                        gifModel.setUser_number(dbContacts.get(i).getNumber().replace(" ",""));
                        gifModel.setUser_name(dbContacts.get(i).getName());
                        mappedContacts.add(gifModel);
                    }
                }
            }
        });


        doneLayout =(RelativeLayout) findViewById(R.id.contactsDone);
        // Stays disabled until onContactSelected records a pick.
        doneLayout.setEnabled(false);
        doneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any exception is only printed; items written before it stay written, and the
                // toast and navigation are skipped.
                try {
                    // For each pick, every stored number is scanned; a case-insensitive match
                    // updates that stored row and no match inserts a new one. Example: if
                    // "07000000000" sits at index 3 of mappedContacts, dbContacts.get(3) supplies
                    // its contact id. There is no break, so a number stored twice gets two
                    // updates.
                    for (int i=0; i< selectedContacts.size(); i++){
                        boolean hasContact=false;
                        for (int index=0; index< mappedContacts.size(); index++){
                            if (mappedContacts.get(index).getUser_number().equalsIgnoreCase(selectedContacts.get(i).getUser_number())){
                                //has contact
                                CallerMediaItem activeItem = new CallerMediaItem();
                                // Same index as mappedContacts, which was built in dbContacts
                                // order, so this is the id of the matched stored row.
                                activeItem.setContactId(dbContacts.get(index).getContactId());
                                activeItem.setNumber(selectedContacts.get(i).getUser_number());
                                activeItem.setName(selectedContacts.get(i).getUser_name());
                                activeItem.setUrl(gifPath);
                                activeItem.setGifName(gifName);
                                activeItem.setActive(true);
                                viewModel.update(activeItem);
                                hasContact=true;
                                Log.i("arrayList","onClick: Has Contact");

                            }
                        }
                        if (!hasContact){
                            //doesnt have contact so we add
                            CallerMediaItem activeItem = new CallerMediaItem(selectedContacts.get(i).getUser_number(),selectedContacts.get(i).getUser_name(),
                                    gifPath,gifName,true);
                            viewModel.insert(activeItem);
                        }
                    }
                    
                    // Picks are cleared and a fresh adapter over allContacts replaces the old one,
                    // so no row stays ticked; the listener must be set again on the new adapter.
                    selectedContacts.clear();
                    contactsAdapter=new ContactsAdapter(DalbelixGetAllContacts.this,allContacts,false);
                    contactsRecycler.setAdapter(contactsAdapter);
                    contactsAdapter.setListener(DalbelixGetAllContacts.this);
                    
                    Toast.makeText(getApplicationContext(), "Applied Successfully", Toast.LENGTH_SHORT).show();
                    
                    // With CLEAR_TOP, if a MainActivityCall is already in the task, the activities
                    // above it, this one included, are finished.
                    startActivity(new Intent(DalbelixGetAllContacts.this, MainActivityCall.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    
                }catch (Exception e){e.printStackTrace();}

            }
        });

        // Asks the app's component to fill this activity's injected fields.
        DalbelixApp.getApp(this).getAppComponent().inject(this);

        contactsRecycler = (RecyclerView) findViewById(R.id.recyclerViewDone);
        contactsRecycler.setHasFixedSize(true);
        contactsRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts over the still empty allContacts; the loader fills that list and
        // calls refresh when it is done.
        contactsAdapter = new ContactsAdapter(this,allContacts,true);
        contactsRecycler.setAdapter(contactsAdapter);
        contactsAdapter.setListener(this);

        // Started last, after the adapter exists, because the loader holds that adapter and
        // refreshes it when loading ends.
        loadTask = new ContactsLoader(this,contactsAdapter);
        loadTask.execute();
    }

    /**
     * Loads contacts off the UI thread, holding the activity and adapter only weakly so the
     * running task does not keep a closed activity in memory.
     */
    private static class ContactsLoader extends AsyncTask<Void,Void,Void> {
        private WeakReference<DalbelixGetAllContacts> activityRef;
        private  WeakReference<ContactsAdapter> adapterRef;
        ProgressDialog progressDialog;

        ContactsLoader(DalbelixGetAllContacts activity, ContactsAdapter adapter){
            activityRef= new WeakReference<>(activity);
            adapterRef = new WeakReference<>(adapter);
            // The dialog is built here, on the thread that creates the task, from the activity the
            // caller still holds strongly.
            progressDialog=new ProgressDialog(activityRef.get());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading contacts. Please wait...");
            // Not cancelable, so the user cannot dismiss it with back; only onPostExecute or
            // onDestroy close it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DalbelixGetAllContacts activity =activityRef.get();
            // Runs on the worker thread and fills activity.allContacts directly; nothing is
            // returned.
            loadContacts(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            // Runs on the UI thread: a non-empty list shows the recycler and refreshes the
            // adapter, and an empty one shows the empty layout.
            if (activityRef.get().allContacts != null && activityRef.get().allContacts.size() > 0) {
                activityRef.get().findViewById(R.id.emptyRel).setVisibility(View.GONE);
                activityRef.get().findViewById(R.id.recycleRel).setVisibility(View.VISIBLE);
                activityRef.get().findViewById(R.id.recycleRel).bringToFront();
                adapterRef.get().refresh();
            } else {
                activityRef.get().findViewById(R.id.emptyRel).setVisibility(View.VISIBLE);
                activityRef.get().findViewById(R.id.recycleRel).setVisibility(View.GONE);
            }

        }
    }


    /**
     * Reads one row per phone number, sorted by sort_key, and appends each unique normalized
     * number to the activity's allContacts.
     */
    private static void loadContacts(DalbelixGetAllContacts activity) {
        ContentResolver cr = activity.getContentResolver();
        try {
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, "sort_key ASC");

            // A null cursor skips the whole read and leaves allContacts empty, which onPostExecute
            // then shows as the empty layout.
            if (cur != null) {
                // Holds every raw number already seen, before spaces are removed, so the first row
                // for a number wins and later rows with that number, even under other names, are
                // skipped.
                Set<String> contactDuplicate = new HashSet<>();
                // The SIM's country decides which prefix is the own one (below).
                String simCountry = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

                while (cur.moveToNext()) {
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneNo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));

                    DalbelixGifModel gifModel = new DalbelixGifModel();

                    gifModel.setUser_name(name);
                    if (phoneNo != null && phoneNo.contains(" ")) {
                        gifModel.setUser_number(phoneNo.replace(" ", ""));
                        Log.i("hasPhoneCheck", "getAllContacts: 111" + phoneNo);
                    } else {
                        gifModel.setUser_number(phoneNo);
                        Log.i("hasPhoneCheck", "getAllContacts: 2222" + phoneNo);
                    }

                    // add runs first, so each raw value, null included, is recorded once; only a
                    // non-null number not seen before goes on, which means rows with a null number
                    // are never added.
                    if (contactDuplicate.add(phoneNo) && phoneNo != null) {

                        if (phoneNo.startsWith("+")) {
                            try {
                                PhoneNumberUtil phoneNumberFormatter = PhoneNumberUtil.getInstance();
                                // With a British SIM (44), "+441234567890" is stored as
                                // "01234567890"; numbers of other countries stay as they are. If
                                // parsing throws, the contact is dropped.
                                int countryCode = phoneNumberFormatter.parse(phoneNo, "").getCountryCode();
                                Log.i("checkUserNumber", "onBindViewHolder: " + countryCode);
                                // Replace the own country prefix, the SIM's, with a local leading
                                // zero. Without a SIM country, every number's own prefix is taken
                                // as the own one.
                                if (simCountry.isEmpty() || countryCode == phoneNumberFormatter.getCountryCodeForRegion(simCountry.toUpperCase(Locale.ROOT))) {
                                    gifModel.setUser_number(gifModel.getUser_number().replace("+" + countryCode, "0"));
                                }
                                activity.allContacts.add(gifModel);
                            } catch (NumberParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Without a leading plus, the number is added without parsing, with
                            // its spaces already removed.
                            activity.allContacts.add(gifModel);
                        }
                    }
                }
            }

            if (cur != null) {
                // Closed only after the loop; an exception thrown before this goes to the catch
                // below and is only printed.
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts doInBackground, and onPostExecute is not called after a cancel,
        // so it cannot touch a destroyed activity; its progress dialog is dismissed here instead.
        if (loadTask !=null){
            loadTask.cancel(true);
            loadTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Adapter callback for a tick or untick of the row at position in gifModels. A tick stores a
     * copy of that row and enables the done button. An untick removes each pick with the same
     * number and turns the button off once no picks remain, or when the first remaining pick has
     * no number.
     */
    @Override
    public void onContactSelected(int position, boolean select,ArrayList<DalbelixGifModel> gifModels) {

        if (select) {
            DalbelixGifModel data = new DalbelixGifModel();
            data.setUser_number(gifModels.get(position).getUser_number().replace(" ", ""));
            data.setUser_name(gifModels.get(position).getUser_name());

            selectedContacts.add(data);

            doneLayout.setBackgroundResource(R.drawable.tech_set_button_back);
            doneLayout.setEnabled(true);

            Log.i("deleteMe", "selectSwitches: size" + selectedContacts.size());

        } else {
            for (int i = 0; i < selectedContacts.size(); i++) {
                Log.i("deleteMe", "selectSwitches: gifData" + selectedContacts.get(i).getUser_number() + "\n contact" + gifModels.get(position).getUser_number());
                if (selectedContacts.get(i).getUser_number().equals(gifModels.get(position).getUser_number())) {
                    selectedContacts.remove(i);
                }
            }

            if (selectedContacts != null && selectedContacts.size() > 0) {
                for (int i = 0; i < selectedContacts.size(); i++) {
                    if (selectedContacts.get(0).getUser_number() == null) {
                        doneLayout.setBackgroundResource(R.drawable.tech_set_back_button_off);
                        doneLayout.setEnabled(false);
                    }
                }
            } else {
                doneLayout.setBackgroundResource(R.drawable.tech_set_back_button_off);
                doneLayout.setEnabled(false);
            }

        }

    }
}
