/*
 * Lists the stored caller items and lets the user delete some of them. The ContactViewModel's
 * LiveData fills selectedModels from the first non-empty list of stored items and then stops
 * observing. The Edit button rebuilds the SelectedThemeAdapter with true to enter selection and
 * with false to leave it. While selecting, onSelectionChanged collects ticked rows into
 * selectedItems. The delete button removes each of them through the view model and from
 * selectedModels, then rebuilds the adapter.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.themes.SelectedThemeAdapter;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;
import entities.CallerMediaItem;
import listeners.ThemeSelectionListener;
import viewmodels.ContactViewModel;

import java.util.ArrayList;
import java.util.List;

public class DalbelixSelectedThemes extends AppCompatActivity implements ThemeSelectionListener {

    RecyclerView selectedRecycler;
    /**
     * Rows shown by the adapter, one per stored item; deletes remove from it directly because the
     * observer stops after its first data.
     */
    ArrayList<DalbelixGifModel> selectedModels;
    SelectedThemeAdapter selectedAdapter;
    ContactViewModel viewModel;
    ProgressBar progressBar;
    RelativeLayout backArrow,deleteLayout,emptyLayout,recycleLayout;
    TextView editButton;
    ImageView phoneBookIcon;
    /**
     * Last list received from the observer, replaced by the emitted list itself.
     */
    ArrayList<CallerMediaItem> dbSelected;
    /**
     * Stored items the user has ticked while selecting; cleared after a delete and when selection
     * is cancelled.
     */
    ArrayList<CallerMediaItem> selectedItems;

    @Override
    public void onBackPressed() {
        // Back just finishes, the same as the back arrow.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.technoltsactivity_selected_themes);

        // Asks the app's component to fill this activity's injected fields.
        DalbelixApp.getApp(this).getAppComponent().inject(this);
        dbSelected =new ArrayList<>();
        selectedItems=new ArrayList<>();


        deleteLayout = (RelativeLayout) findViewById(R.id.deleteThemes);
        editButton =(TextView) findViewById(R.id.editData);
        phoneBookIcon =(ImageView) findViewById(R.id.phoneBook);
        selectedModels=new ArrayList<>();
        viewModel= ViewModelProviders.of(this).get(ContactViewModel.class);

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing with no ticked items. Each ticked item is deleted from storage,
                // then every shown row with the same number is removed; when the last row goes,
                // edit and delete are hidden and the phone book icon is shown.
                if (selectedItems != null && selectedItems.size() > 0) {

                    for (CallerMediaItem callerItem:selectedItems) {
                        DalbelixGifModel active = new DalbelixGifModel();
                        active.setContact_Id(callerItem.getContactId());
                        active.setUser_number(callerItem.getNumber());
                        active.setUser_name(callerItem.getName());
                        active.setGif_url(callerItem.getUrl());
                        active.setGif_Name(callerItem.getGifName());
                        active.setActive(callerItem.isActive());

                        // A delete does not refill selectedModels, since the observer was removed
                        // once data arrived; the rows are removed by hand below.
                        viewModel.delete(callerItem);

                        for (int i = 0; i<selectedModels.size(); i++){
                            if (active.getUser_number().equals(selectedModels.get(i).getUser_number())){
                                selectedModels.remove(i);
                                if (selectedModels!=null && selectedModels.size()==0){
                                    deleteLayout.setVisibility(View.GONE);
                                    editButton.setVisibility(View.GONE);
                                    phoneBookIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    selectedItems.clear();
                    // A new adapter built with true, as when entering selection, replaces the old
                    // one so no row stays ticked, and the listener is set again; the button text
                    // is left unchanged.
                    selectedAdapter=new SelectedThemeAdapter(DalbelixSelectedThemes.this,selectedModels,true);
                    selectedRecycler.setAdapter(selectedAdapter);
                    selectedAdapter.setListener(DalbelixSelectedThemes.this);
                    Toast.makeText(getApplicationContext(), "Deleted Successfully", Toast.LENGTH_SHORT).show();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text doubles as the mode: "Cancel" means selection is on, so this branch
                // leaves it by rebuilding the adapter with false, clearing its selection and the
                // ticked items, and hiding delete.
                if (editButton.getText() != null && editButton.getText().equals("Cancel")) {
                    selectedAdapter = new SelectedThemeAdapter(DalbelixSelectedThemes.this, selectedModels,false);
                    selectedAdapter.clearSelection();
                    selectedRecycler.setAdapter(selectedAdapter);
                    selectedAdapter.setListener(DalbelixSelectedThemes.this);

                    selectedItems.clear();
                    deleteLayout.setVisibility(View.GONE);

                    editButton.setText("Edit");
                } else {
                    // Selection is entered only when there are rows to select.
                    if (!(selectedModels.size() <= 0)) {
                        editButton.setText("Cancel");
                        selectedAdapter = new SelectedThemeAdapter(DalbelixSelectedThemes.this, selectedModels,true);
                        selectedRecycler.setAdapter(selectedAdapter);
                        selectedAdapter.setListener(DalbelixSelectedThemes.this);
                    }
                }
            }
        });

        selectedRecycler=(RecyclerView) findViewById(R.id.recyclerViewSelect);
        selectedRecycler.setHasFixedSize(true);
        selectedRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Starts over the empty selectedModels; the observer fills that list and calls refresh.
        selectedAdapter=new SelectedThemeAdapter(this,selectedModels,false);
        selectedRecycler.setAdapter(selectedAdapter);


        progressBar =(ProgressBar) findViewById(R.id.progressBar);
        backArrow =(RelativeLayout) findViewById(R.id.backArrow);
        emptyLayout=(RelativeLayout) findViewById(R.id.emptyRel);
        recycleLayout=(RelativeLayout) findViewById(R.id.recycleRel);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Fires with the current stored items and again on each change until removed.
        viewModel.getAllItems().observe(this, new Observer<List<CallerMediaItem>>() {
            @Override
            public void onChanged(List<CallerMediaItem> callerMediaItemList) {

                // A non-empty list is mapped row for row into selectedModels, the list view is
                // shown and the observer removed, so later changes to storage are not reflected
                // here.
                if (callerMediaItemList!=null && callerMediaItemList.size()>0){
                    dbSelected.clear();
                    dbSelected=(ArrayList<CallerMediaItem>) callerMediaItemList;
                    for (int i =0; i<dbSelected.size(); i++){
                        DalbelixGifModel gifModel = new DalbelixGifModel();
                        gifModel.setContact_Id(dbSelected.get(i).getContactId());
                        gifModel.setUser_number(dbSelected.get(i).getNumber());
                        gifModel.setUser_name(dbSelected.get(i).getName());
                        gifModel.setGif_url(dbSelected.get(i).getUrl());
                        gifModel.setGif_Name(dbSelected.get(i).getGifName());
                        gifModel.setActive(dbSelected.get(i).isActive());

                        // Appended without clearing first; this branch runs at most once, since
                        // the observer is removed right after.
                        selectedModels.add(gifModel);
                    }

                    if (selectedModels.size()>0){
                        // Edit becomes usable and the list replaces the empty layout.
                        editButton.setTextColor(getResources().getColor(R.color.white));
                        editButton.setEnabled(true);

                        recycleLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                    }else {
                        editButton.setEnabled(false);
                        editButton.setTextColor(getResources().getColor(R.color.contact_sub));

                        recycleLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    // The spinner is hidden once any result arrives, empty or not.
                    if (progressBar!=null && progressBar.isShown()){
                        progressBar.setVisibility(View.GONE);
                    }

                    selectedAdapter.refresh();

                    // Only the first non-empty result is used, so stop observing
                    viewModel.getAllItems().removeObserver(this);
                }
                else{
                    // An empty or null list leaves the observer attached, so items stored later
                    // still fill the list.
                    if (progressBar!=null && progressBar.isShown()){
                        progressBar.setVisibility(View.GONE);
                    }
                    editButton.setEnabled(false);
                    editButton.setTextColor(getResources().getColor(R.color.contact_sub));

                    recycleLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Adapter callback for a tick or untick of the row at position in gifModels. A tick copies
     * every field of that row into a new item in selectedItems and shows delete. An untick removes
     * items with the same number and hides delete once none remain or the first remaining item has
     * no number.
     */
    @Override
    public void onSelectionChanged(int position, boolean select,ArrayList<DalbelixGifModel> gifModels) {

        if (select) {
            CallerMediaItem active = new CallerMediaItem();
            active.setContactId(gifModels.get(position).getContact_Id());
            active.setNumber(gifModels.get(position).getUser_number());
            active.setName(gifModels.get(position).getUser_name());
            active.setUrl(gifModels.get(position).getGif_url());
            active.setGifName(gifModels.get(position).getGif_Name());
            active.setActive(gifModels.get(position).isActive());

            selectedItems.add(active);

            deleteLayout.setVisibility(View.VISIBLE);

        } else {
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i).getNumber().equals(gifModels.get(position).getUser_number())) {
                    selectedItems.remove(i);

                    if (selectedItems!=null && selectedItems.size()==0){
                        deleteLayout.setVisibility(View.GONE);
                    }
                }
            }

            if (selectedItems != null && selectedItems.size() > 0) {
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (selectedItems.get(0).getNumber() == null) {
                        deleteLayout.setVisibility(View.GONE);
                    } else {
                        Log.i("selectedSize", "selectContacts: size" + selectedItems.get(0).getNumber());
                    }
                }
            } else {
                deleteLayout.setVisibility(View.GONE);
            }
        }
    }
}
