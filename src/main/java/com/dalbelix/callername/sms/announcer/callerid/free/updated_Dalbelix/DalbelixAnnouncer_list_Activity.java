/*
 * Settings screen for which calls get announced. The choice stored under AnnouncerList in the
 * SpeakCallerName preferences (0 all calls, 1 announcer list, 2 unknown numbers) checks a radio
 * button and fills a label at start, and checking another button writes the new value back. A
 * header row toggles between showing the radio group and the label, and another row opens
 * DalbelixAnnouncer_List_Add. Once the views are set up, a native ad is loaded into a
 * TemplateView, with placeholder text shown if loading fails. The held ad is destroyed when it is
 * replaced or when the screen is destroyed.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.dalbelix.callername.sms.announcer.callerid.free.R;

import interpolator.MyBounceInterpolator;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;

public class DalbelixAnnouncer_list_Activity extends AppCompatActivity {

    /**
     * The SpeakCallerName preferences, opened in setupAnnouncerViews.
     */
    private SharedPreferences prefs;
    /**
     * Created again from prefs on each radio change; each write goes out asynchronously through
     * apply.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Shows the label of the current choice while the radio group is collapsed.
     */
    TextView selectedNameView;

    View placeholderView = null;

    TextView adPlaceText;

    /**
     * The ad currently in templateView. It is owned here and destroyed when a newer ad arrives or
     * in onDestroy.
     */
    NativeAd nativeAd;
    TemplateView templateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_announcer_list_);
        // setupAnnouncerViews runs first. templateView and adPlaceText must be found before
        // loadNativeAd, since its callbacks change their visibility.
        setupAnnouncerViews();
        templateView = findViewById(R.id.my_template);
        adPlaceText = findViewById(R.id.adPlaceText);
        loadNativeAd();
    }

    private void loadNativeAd() {

        // The ad unit id comes from the adMob_native_test_id string resource.
        final AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.adMob_native_test_id));
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                // An ad that arrives after the screen is gone is destroyed at once, unshown.
                if (isDestroyed()) {
                    ad.destroy();
                    return;
                }
                // The previous ad is released before the new one takes its place.
                if (nativeAd != null) {
                    nativeAd.destroy();
                }

                ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);

                nativeAd = ad;

                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build();
                templateView.setStyles(styles);
                templateView.setNativeAd(nativeAd);

            }
        }).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().build();
        builder.withNativeAdOptions(adOptions);

        // Each outcome flips which of templateView and adPlaceText is visible.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("adTest", "failed : " + loadAdError.getMessage());
                templateView.setVisibility(View.GONE);
                adPlaceText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                Log.d("adTest", "loaded");
                templateView.setVisibility(View.VISIBLE);
                adPlaceText.setVisibility(View.GONE);
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void setupAnnouncerViews() {

        ImageView giftImage = findViewById(R.id.gift);
        // The gift icon bounces without end, each cycle lasting 4000 ms, using
        // MyBounceInterpolator with 0.2 and 50.0.
        Animation bounce = AnimationUtils.loadAnimation(this,R.anim.tech_bounce);
        MyBounceInterpolator interpolator= new MyBounceInterpolator(0.2,50.0);
        bounce.setInterpolator(interpolator);
        bounce.setRepeatCount(Animation.INFINITE);
        bounce.setDuration(4000);
        giftImage.setAnimation(bounce);

        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a store listing through the market: scheme. Whichever installed app claims
                // that scheme handles it; with none, the tap does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prime.studio.apps.route.finder.map"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

        });

        /**
         * Menu
         * */
        RadioGroup announcerRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_announcer_list);

        LinearLayout announcerListAdd = (LinearLayout) findViewById(R.id.announcer_list_add);
        RelativeLayout imageViewList = (RelativeLayout) findViewById(R.id.image_tv_list);
        ImageView listDropDown = (ImageView) findViewById(R.id.image_tv_listImage);

        selectedNameView = (TextView) findViewById(R.id.selected_name_textview);

        RelativeLayout relativeLayoutAnnouncerList = (RelativeLayout) findViewById(R.id.leftArrowAnnoncerList);


        relativeLayoutAnnouncerList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass back handling directly.
                DalbelixAnnouncer_list_Activity.super.onBackPressed();
            }
        });


        prefs = getSharedPreferences("SpeakCallerName",MODE_PRIVATE);

        // Defaults to 0, all calls, when nothing is stored. Any other value leaves the group
        // unchecked and the label as the layout sets it.
        int savedPosition = prefs.getInt("AnnouncerList", 0);

        switch (savedPosition) {

            case 0:
                announcerRadioGroup.check(R.id.radio_all_calls);
                selectedNameView.setText(getResources().getString(R.string.all_calls));
                break;

            case 1:
                announcerRadioGroup.check(R.id.radio_announcer_list);
                selectedNameView.setText(getResources().getString(R.string.anouncer_list));
                break;

            case 2:
                announcerRadioGroup.check(R.id.radio_unknown_number);
                selectedNameView.setText(getResources().getString(R.string.unknown_number));
                break;
        }

        // The listener is attached after the initial check, so restoring the saved choice does not
        // write it back.
        announcerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                prefsEditor = prefs.edit();

                switch (checkedId) {
                    case R.id.radio_all_calls:
                        prefsEditor.putInt("AnnouncerList", 0).apply();
                        selectedNameView.setText(getResources().getString(R.string.all_calls));
                        break;

                    case R.id.radio_announcer_list:
                        prefsEditor.putInt("AnnouncerList", 1).apply();
                        selectedNameView.setText(getResources().getString(R.string.anouncer_list));
                        break;

                    case R.id.radio_unknown_number:
                        // Unknown-number mode is saved only when READ_CONTACTS is granted, as it
                        // always is below API 23. Otherwise the permission is requested, and the
                        // stored choice stays as it was.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                        } else {
                            prefsEditor.putInt("AnnouncerList", 2).apply();
                            selectedNameView.setText(getResources().getString(R.string.unknown_number));
                        }
                        break;
                }
            }
        });


        imageViewList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is true only while the group and all its ancestors are visible. The
                // arrow points down when the group is collapsed and up when it is expanded.
                if (announcerRadioGroup.isShown()) {
                    announcerRadioGroup.setVisibility(View.GONE);
                    selectedNameView.setVisibility(View.VISIBLE);
                    listDropDown.setImageResource(R.drawable.tech_ic_arrow_down_red);
                } else {
                    announcerRadioGroup.setVisibility(View.VISIBLE);
                    selectedNameView.setVisibility(View.GONE);
                    listDropDown.setImageResource(R.drawable.tech_ic_arrow_up_red);
                }
            }
        });



      // Opens the contact list screen on top of this one without closing it.
      announcerListAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DalbelixAnnouncer_list_Activity.this , DalbelixAnnouncer_List_Add.class);
                startActivity(intent);
            }
        });




    }

    @Override
    protected void onDestroy() {
        // Releases the held ad before the activity is torn down.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }


}
