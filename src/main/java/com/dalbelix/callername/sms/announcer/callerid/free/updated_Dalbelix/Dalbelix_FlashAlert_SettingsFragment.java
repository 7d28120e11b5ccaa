/*
 * Runs a settings screen with two switches that turn flash alerts on or off for incoming calls and
 * for SMS, and shows a native ad below them. onCreate sets the layout, then initViews restores the
 * switches from the "SpeakCallerName" preferences and attaches listeners that write each change
 * straight back, then loadNativeAd requests one ad. The ad callback keeps the current ad in a
 * field, and the ad listener switches between the ad template and a placeholder text. onDestroy
 * releases whichever ad is held at that point.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.kyleduo.switchbutton.SwitchButton;
import com.dalbelix.callername.sms.announcer.callerid.free.R;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

public class Dalbelix_FlashAlert_SettingsFragment extends AppCompatActivity {

    /**
     * Both fields are set only in initViews. The switch listeners write through this single shared
     * editor, so initViews must run before any switch can change.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    TemplateView templateView;
    TextView adPlaceholder;

    /**
     * Holds the ad now shown. It is replaced in the forNativeAd callback and released either
     * there, when a newer ad arrives, or in onDestroy.
     */
    NativeAd nativeAd;

    /**
     * Builds one AdLoader from the unit id in string resources and sends one request. The ad
     * arrives in the forNativeAd callback, which styles the template and binds the ad, while load
     * success or failure arrives in the AdListener, which only changes visibility.
     */
    private void loadNativeAd() {

        AdLoader.Builder builder = new AdLoader.Builder(this, this.getString(R.string.adMob_native_test_id));

        builder.forNativeAd(ad -> {
            // An ad that arrives after the screen is gone is destroyed at once, unshown.
            if (isDestroyed()) {
                ad.destroy();
                return;
            }
            // Destroy the previously loaded ad before replacing it
            if (nativeAd != null) {
                nativeAd.destroy();
            }

            ColorDrawable background = new ColorDrawable(Color.WHITE);

            // You can set your own styles for the TemplateView
            this.nativeAd = ad;
            // The view fields are assigned here rather than in initViews, so they stay null until
            // an ad or a failure callback arrives.
            templateView = findViewById(R.id.my_template);
            adPlaceholder = findViewById(R.id.adPlaceText);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(background)
                    .build();
            templateView.setStyles(styles);
            templateView.setNativeAd(nativeAd);
        }).build();

        //here we can control the ad options

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .build();

        // Default options are used; nothing about the ad's layout or media is customised.
        builder.withNativeAdOptions(adOptions);

        //then finally we build the ad loader here

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                // A failure is only logged and the fallback text shown; no second request is made.
                Log.d("adTest", "failed : " + loadAdError.getMessage());

                // the views are only looked up once an ad has loaded
                templateView = findViewById(R.id.my_template);
                adPlaceholder = findViewById(R.id.adPlaceText);

                //hide the template if failed to load
                templateView.setVisibility(View.GONE);

                //show the placeholder text
                adPlaceholder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {

                Log.d("adTest", "loaded");

                //show the template
                templateView.setVisibility(View.VISIBLE);

                //hide the placeholder text
                adPlaceholder.setVisibility(View.GONE);
            }
        }).build();

        // A plain request with no targeting. Each onCreate triggers exactly one load.
        adLoader.loadAd(new AdRequest.Builder().build());

    }


    /**
     * Must run after setContentView, since every view here is found by id in the loaded layout.
     */
    public void initViews(){

        RelativeLayout leftArrow = findViewById(R.id.leftArrowFlash);

        //go Back
        leftArrow.setOnClickListener(view -> onBackPressed());



        SwitchButton flashCaller = findViewById(R.id.switchFlashAlertCaller);
        SwitchButton flashSMS = findViewById(R.id.switchFlashAlertSMS);

        preferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        editor = preferences.edit();

        // checking if the camera permission is given or not
        try{
                 // Without CAMERA permission both switches show off, whatever is saved. The saved
                 // flags are left as they are: if flashAlertCaller was stored true and permission
                 // is denied, the switch reads off but the preference still reads true.
                 if (ContextCompat.checkSelfPermission(this,
                         Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                     if (preferences.getBoolean("flashAlertCaller", false)){
                         // The switches are set before their listeners are attached, so restoring
                         // the saved state neither writes a preference nor shows a toast.
                         flashCaller.setCheckedImmediately(true);
                     }else{
                         flashCaller.setCheckedImmediately(false);
                     }

                     if (preferences.getBoolean("flashAlertSMS", false)){
                         flashSMS.setCheckedImmediately(true);
                     }else{
                         flashSMS.setCheckedImmediately(false);
                     }
                 }else {
                     flashCaller.setCheckedImmediately(false);
                     flashSMS.setCheckedImmediately(false);
                 }

        } catch (Exception exception) {
            exception.printStackTrace();
        }


        //flash methods
        flashCaller.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                if (isChecked){
                    editor.putBoolean("flashAlertCaller", true).apply();
                    //show a msg
                    Toast.makeText(getApplicationContext(),
                            "Caller Flash Alert Activated", Toast.LENGTH_SHORT).show();
                }else{
                    editor.putBoolean("flashAlertCaller", false).apply();
                    //show a msg
                    Toast.makeText(getApplicationContext(),
                            "Caller Flash Alert Deactivated", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception exception){
                exception.printStackTrace();
            }


        });

        // Works the same way as the caller switch, but stores the flashAlertSMS key.
        flashSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
        try {
            if (isChecked){
                editor.putBoolean("flashAlertSMS", true).apply();
                //show a msg
                Toast.makeText(getApplicationContext(),
                        "SMS Flash Alert Activated", Toast.LENGTH_SHORT).show();
            }else{
                editor.putBoolean("flashAlertSMS", false).apply();
                //show a msg
                Toast.makeText(getApplicationContext(),
                        "SMS Flash Alert Deactivated", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        });

    }



    /**
     * Only delegates to the default behaviour. The left-arrow view calls it as well, so both close
     * the screen the same way.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dalbelix_flash_settings);

        initViews();
        loadNativeAd();
    }

    @Override
    protected void onDestroy() {
        // Releases the held ad. An ad that finishes loading after this point is destroyed by the
        // isDestroyed check in the load callback.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }
}
