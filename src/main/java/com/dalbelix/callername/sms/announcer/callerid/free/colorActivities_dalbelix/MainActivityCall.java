/*
 * Lists call-screen gifs in a two-column grid, together with the color-call switch and a link to
 * the custom image list. onCreate injects the settings, makes sure the "LetItGo" folder exists in
 * internal storage, sets up the grid and wires the switch, back arrow and custom-image tap. Each
 * onResume rechecks permissions and may clear the stored flags, then redraws the switch. It also
 * rebuilds the gif list: four bundled drawable entries first, then any files found in the folder,
 * shown through a new GifAdapter that gets the stored call screen name.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

import data.CallerData;
import di.LazyProvider;
import app.themes.GifAdapter;

public class MainActivityCall extends AppCompatActivity {
    /*grid view layout*/
    RecyclerView recyclerView;
    GifAdapter gifAdapter;
    ArrayList<DalbelixGifModel> gifModels;
    Uri gifUri;
    File gifDir;
    File[] gifFiles;
    ImageView colorSwitch;

    @Inject
    LazyProvider<CallerData> settingsHolder;
    RelativeLayout leftArrowLayout,callScreenLayout,customImageLayout;

    /**
     * Needs both READ_PHONE_STATE and CALL_PHONE; only the pre-P check in onResume uses it.
     */
    private boolean hasPhoneAndCallPermission() {
        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int callPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        return readPhoneState == PackageManager.PERMISSION_GRANTED && callPhone == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPhoneStatePermission() {
        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return readPhoneState == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasContactsPermission() {
        int readContactsState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        return readContactsState == PackageManager.PERMISSION_GRANTED;
    }

    // Adds the gifs stored in the app's "LetItGo" folder to the list
    public void loadGifs() {
        // Relies on gifModels already being created in onResume. Each entry's url is the folder
        // path with a trailing slash and its name is the file name, so .../files/LetItGo/a.gif
        // gives ".../files/LetItGo/" and "a.gif". Entries follow listFiles order, which is
        // unspecified.
        File gifFolder = new File(getFilesDir(), "LetItGo");
        if (gifFolder.isDirectory()) {
            gifFiles = gifFolder.listFiles();
            // An empty folder adds nothing, leaving only the bundled entries.
            if (gifFiles.length > 0) {
                for (File gifFile : gifFiles) {
                    DalbelixGifModel gifModel = new DalbelixGifModel();
                    gifModel.setGif_url(gifFile.getParent() + "/");
                    gifModel.setGif_Name(gifFile.getName());
                    gifModels.add(gifModel);

                }
            }
        }
    }

    int counter = 0;

    private final int requestCode = 102;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_call);
        DalbelixApp.getApp(this).getAppComponent().inject(this);

        // Created here so the folder exists before loadGifs runs in onResume, which follows
        // onCreate.
        gifDir = new File(getFilesDir(), "LetItGo");

        if (!gifDir.exists()) {
            gifDir.mkdirs();
        }

        recyclerView = findViewById(R.id.recyclerViewDone);
        recyclerView.setHasFixedSize(true);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

      colorSwitch=findViewById(R.id.callerSwitch);

        leftArrowLayout=findViewById(R.id.leftArrowColor);
        Log.d("colorTest","color : "+settingsHolder.get().isColorCallEnabled());
        Log.d("colorTest","call : "+settingsHolder.get().isCallerEnabled());

       leftArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        colorSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle rules as the switch on the theme screen: on P and later both
                // permissions are required, below P the flag flips unconditionally.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                    if(hasContactsPermission() && hasPhoneStatePermission()) {
                        if(settingsHolder.get().isColorCallEnabled())// If on
                        {
                            settingsHolder.get().setColorCallEnabled(false);
                            Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
                        }
                        else
                        {
                            settingsHolder.get().setColorCallEnabled(true);
                            Picasso.get().load(R.drawable.tech_color_on_call).into(colorSwitch);
                        }
                    }else{
                        Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
                    }
                }else {
                    if(settingsHolder.get().isColorCallEnabled())// If on
                    {
                        settingsHolder.get().setColorCallEnabled(false);
                        Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
                    }
                    else
                    {
                        settingsHolder.get().setColorCallEnabled(true);
                        Picasso.get().load(R.drawable.tech_color_on_call).into(colorSwitch);
                    }
                }
            }
        });

        //callScreenSetting
        callScreenLayout=findViewById(R.id.callScreen);

        //CustomImageSetting
        customImageLayout=findViewById(R.id.customImage);

        customImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fade animation replaces the default transition, and finish removes this
                // screen from the back stack.
                startActivity(new Intent(MainActivityCall.this,DalbelixCustImageList.class));
                overridePendingTransition(R.anim.tech_fade_in,R.anim.tech_fade_out);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        counter=0;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        counter=0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Switch the feature off when the required permissions are missing
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            // On P and later only the color flag is cleared; the caller flag is left as is.
            if(!hasContactsPermission() || !hasPhoneStatePermission()){
                Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
                settingsHolder.get().setColorCallEnabled(false);
            }
        }else{
            // Below P, a caller flag that is off or a missing permission turns both flags off. For
            // example, caller on but CALL_PHONE denied leaves both false and shows the off image.
            if(!settingsHolder.get().isCallerEnabled() || !hasPhoneAndCallPermission()){
                Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
                settingsHolder.get().setCallerEnabled(false);
                settingsHolder.get().setColorCallEnabled(false);
            }
        }



        // Redraws from the possibly updated flags; below P the on image needs both flags set.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            if(settingsHolder.get().isColorCallEnabled())
                Picasso.get().load(R.drawable.tech_color_on_call).into(colorSwitch);
            else
                Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
        }else{
            if(settingsHolder.get().isCallerEnabled() && settingsHolder.get().isColorCallEnabled())
             Picasso.get().load(R.drawable.tech_color_on_call).into(colorSwitch);
            else
             Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);

        }


       // A fresh list on every resume keeps entries from piling up across resumes.
       gifModels = new ArrayList<>();
        gifModels.clear();
        for (int i = 1; i <= 4; i++) {

            String gifName="techgifnumber"+i;

            DalbelixGifModel gifModel = new DalbelixGifModel();
            gifUri = Uri.parse("android.resource://" + this.getPackageName() + "/drawable/");

            gifModel.setGif_url(gifUri.toString());
            gifModel.setGif_Name(gifName);
            gifModels.add(gifModel);
        }
            loadGifs();
            // Rebuilt on every resume so the adapter gets the current list and the call screen
            // name stored now.
            gifAdapter = new GifAdapter(this, gifModels,settingsHolder.get().getCallScreenName());
            recyclerView.setAdapter(gifAdapter);
    }


}
