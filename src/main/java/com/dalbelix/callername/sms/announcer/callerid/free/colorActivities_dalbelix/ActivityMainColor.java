/*
 * Shows a tabbed screen of call color themes plus a switch image that turns the color-call setting
 * on or off. onCreate injects the settings provider, fills the pager with a ThemePagerAdapter and
 * links the tabs to it. It then draws the switch from the stored flags and installs a click
 * handler that flips the color-call flag. On Android P and later the switch follows the color-call
 * flag alone, and toggling needs contacts and phone-state permissions. On older releases the "on"
 * image also needs the caller flag. Back presses, including taps on the left arrow, go to a static
 * listener that other code registers with setBackListener.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;

import javax.inject.Inject;

import data.CallerData;
import di.LazyProvider;
import app.themes.ThemePagerAdapter;

public class ActivityMainColor extends AppCompatActivity {


    @Inject
    LazyProvider<CallerData> settingsHolder;
    private ViewPager viewPager = null;

    private TabLayout tabLayout=null;



    /**
     * Looks views up, so it must run after setContentView; setupWithViewPager takes the tab titles
     * and count from the adapter just set.
     */
    private void setupTabs() {

        viewPager = (ViewPager) findViewById(R.id.main_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        viewPager.setAdapter(new ThemePagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    public interface OnBackListener {
        void onBack();
    }

    /**
     * Static, so it is shared by every instance and holds only the most recently registered
     * listener; onBackPressed calls it directly, so one must be set before the user goes back.
     */
    public static ActivityMainColor.OnBackListener backListener;

    public static void setBackListener(OnBackListener onBackListener) {
        backListener = onBackListener;
    }

    // Back navigation is delegated to the registered listener
    @Override
    public void onBackPressed() {
        backListener.onBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_color);
        // Injection has to come before any settingsHolder.get() call below, since the field is
        // empty until then.
        DalbelixApp.getApp(this).getAppComponent().inject(this);

        setupTabs();


        RelativeLayout leftArrow = (RelativeLayout)findViewById(R.id.leftArrowColor);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the arrow tap through the same listener as the system back key.
                onBackPressed();
            }
        });

        colorSwitch = findViewById(R.id.callerSwitch);
        Log.d("isColorEnabled","isEnabled : "+settingsHolder.get().isColorCallEnabled());
        // Picks the first image. For example, on API 26 with the caller flag off and the color
        // flag on, the off image is shown.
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

        colorSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                    // Without both permissions the stored flag is left unchanged and only the off
                    // image is drawn.
                    if(hasContactsPermission() && hasPhoneStatePermission()) {
                        if (settingsHolder.get().isColorCallEnabled())// If on
                        {
                            settingsHolder.get().setColorCallEnabled(false);
                            Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
                        } else // If off
                        {
                            settingsHolder.get().setColorCallEnabled(true);
                            Picasso.get().load(R.drawable.tech_color_on_call).into(colorSwitch);
                        }
                    }else{
                        Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
                    }
                }else{
                    // Below P the flag is toggled with no permission check and without reading the
                    // caller flag.
                    if(settingsHolder.get().isColorCallEnabled())// If on
                    {
                        settingsHolder.get().setColorCallEnabled(false);
                        Picasso.get().load(R.drawable.techcolor_off).into(colorSwitch);
                    }
                    else // If off
                    {
                        settingsHolder.get().setColorCallEnabled(true);
                        Picasso.get().load(R.drawable.tech_color_on_call).into(colorSwitch);
                    }
                }


            }
        });



    }

    ImageView colorSwitch;
    /**
     * Returns true only when READ_PHONE_STATE is granted; hasContactsPermission does the same for
     * READ_CONTACTS.
     */
    private boolean hasPhoneStatePermission() {
        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return readPhoneState == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasContactsPermission() {
        int readContactsState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        return readContactsState == PackageManager.PERMISSION_GRANTED;
    }
}
