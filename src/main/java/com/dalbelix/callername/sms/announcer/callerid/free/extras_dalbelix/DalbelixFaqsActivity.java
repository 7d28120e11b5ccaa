/*
 * Shows a help screen of five expandable questions, plus two buttons that open guide dialogs for
 * keeping the app running in the background and for notification access. onCreate binds the views,
 * opens four preference files and wires the buttons. onClick toggles each question between its
 * short and complete answer. The protected-apps button picks a dialog by Build.MANUFACTURER, and
 * several of those dialogs share the guidePrefs keys "isFirstTime", "showAgain" and "autoEnabled".
 * Dialogs are kept in fields so onBackPressed and onDestroy can dismiss them. The slider dialogs
 * use a Handler to advance their pager once, three seconds after opening.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.models.ModelSlider;

import java.util.ArrayList;

import app.themes.SliderAdapter;
import utils.AutoStartIntents;

import me.relex.circleindicator.CircleIndicator;

/**
 * The activity is its own click listener for the five question headers only. Every other button
 * gets an anonymous listener.
 */
public class DalbelixFaqsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each question has a header and two answer views. The header is clicked, and only one of the
     * short or complete answer is meant to be visible at a time.
     */
    TextView question1;
    TextView answer1Short;
    TextView answer1Complete;
    TextView question2;
    TextView answer2Short;
    TextView answer2Complete;
    TextView question3;
    TextView answer3Short;
    TextView answer3Complete;
    TextView question4;
    TextView answer4Short;
    TextView answer4Complete;
    TextView question5;
    TextView answer5Short;
    TextView answer5Complete;


    /**
     * protectedAppsButton is shown only while the third answer is expanded, and notiEnableButton
     * only while the fifth is.
     */
    Button protectedAppsButton;
    Button notiEnableButton;
    /**
     * This wraps the part of the layout hidden on one manufacturer from API 28 upward.
     */
    LinearLayout huaweiLayout;

    /**
     * Separate preference files are in use. guidePrefs holds the guide flags shared by several
     * dialogs, redmiPrefs and autoStartPrefs each receive one flag from a dialog button, and
     * callScreeningPrefs is only opened here.
     */
    SharedPreferences callScreeningPrefs;
    SharedPreferences autoStartPrefs;
    SharedPreferences redmiPrefs;
    SharedPreferences guidePrefs;

    /**
     * Each field keeps only the dialog last assigned to it. lockScreenDialog is written by three
     * methods and autoStartDialog by two, so opening one of them replaces the reference held by
     * the other.
     */
    AlertDialog notiDialog;
    AlertDialog lockScreenDialog;
    AlertDialog autoStartDialog;
    AlertDialog miuiAutoStartDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs_dalbelix);

        answer1Complete = findViewById(R.id.answer1Complete);
        answer1Short = findViewById(R.id.answer1Short);
        question1 = findViewById(R.id.question1);
        // Passing this routes the header click into onClick, which switches on the view id.
        question1.setOnClickListener(this);
        protectedAppsButton = findViewById(R.id.protectedApps);
        notiEnableButton = findViewById(R.id.notiEnable);
        huaweiLayout = findViewById(R.id.huaweiLin);


        answer2Complete = findViewById(R.id.answer2Complete);
        answer2Short = findViewById(R.id.answer2Short);
        question2 = findViewById(R.id.question2);
        question2.setOnClickListener(this);

        answer3Complete = findViewById(R.id.answer3Complete);
        answer3Short = findViewById(R.id.answer3Short);
        question3 = findViewById(R.id.question3);
        question3.setOnClickListener(this);

        answer5Complete = findViewById(R.id.answer5Complete);
        answer5Short = findViewById(R.id.answer5Short);
        question5 = findViewById(R.id.question5);
        question5.setOnClickListener(this);

        answer4Complete = findViewById(R.id.answer4Complete);
        answer4Short = findViewById(R.id.answer4Short);
        question4 = findViewById(R.id.question4);
        question4.setOnClickListener(this);


        // Each call opens or creates a private preference file by name. Reopening the same name
        // gives the same stored data.
        callScreeningPrefs = getSharedPreferences("CallScreening", Context.MODE_PRIVATE);
        autoStartPrefs = getSharedPreferences("AutoStart", Context.MODE_PRIVATE);
        redmiPrefs = getSharedPreferences("RedmiSettings", MODE_PRIVATE);
        guidePrefs = getSharedPreferences("prefGuide", MODE_PRIVATE);

        // The branch is chosen on every click, not once, although the manufacturer cannot change
        // while the app runs.
        protectedAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // equalsIgnoreCase makes each match independent of the case of the reported
                // manufacturer string. When none of the four checks match, the generic auto-start
                // guide is used.
                if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                    showRedmiDialog();
                } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                    showHuaweiProtectedAppsDialog();
                } else if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
                    showLockScreenDialog();
                } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    // no guide is shown on Samsung devices
                } else {
                    showAutoStartDialog();
                }
            }
        });

        notiEnableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 28 the click does nothing at all. From API 28 it either opens the
                // dialog or shows a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The dialog is offered only when this app's package is missing from the
                    // system's enabled notification listeners.
                    if (!isNotificationListenerEnabled()) {
                        showNotificationDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), "Notifications already enabled", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The layout is hidden only when both conditions hold. Any other manufacturer, or an older
        // API level, leaves it visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            huaweiLayout.setVisibility(View.GONE);
        } else {
            huaweiLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // When the notification dialog is open, back closes it and keeps the activity. Otherwise
        // the normal back handling finishes the activity.
        if (notiDialog != null && notiDialog.isShowing()) {
            notiDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case runs the same toggle for one question. Questions three and five also show or
        // hide the button that belongs to that answer.
        switch (v.getId()) {
            case R.id.question1:
                // isShown is true only if the view and all its ancestors are visible. If the
                // complete answer is hidden, for example at the start when the layout leaves it
                // GONE, the else branch expands it and switches the header's right drawable to the
                // up arrow.
                if (answer1Complete.isShown()) {
                    answer1Complete.setVisibility(View.GONE);
                    answer1Short.setVisibility(View.VISIBLE);
                    question1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowrigh_blu, 0);
                } else {
                    answer1Short.setVisibility(View.GONE);
                    answer1Complete.setVisibility(View.VISIBLE);
                    question1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowup_blu, 0);
                }
                break;
            case R.id.question2:
                if (answer2Complete.isShown()) {
                    answer2Complete.setVisibility(View.GONE);
                    answer2Short.setVisibility(View.VISIBLE);
                    question2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowrigh_blu, 0);
                } else {
                    answer2Short.setVisibility(View.GONE);
                    answer2Complete.setVisibility(View.VISIBLE);
                    question2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowup_blu, 0);
                }
                break;
            case R.id.question3:
                if (answer3Complete.isShown()) {
                    answer3Complete.setVisibility(View.GONE);
                    answer3Short.setVisibility(View.VISIBLE);
                    // Collapsing the third answer also hides the protected-apps button, so it can
                    // only be pressed while the full answer is shown.
                    protectedAppsButton.setVisibility(View.GONE);
                    question3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowrigh_blu, 0);
                } else {
                    answer3Short.setVisibility(View.GONE);
                    answer3Complete.setVisibility(View.VISIBLE);
                    protectedAppsButton.setVisibility(View.VISIBLE);
                    question3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowup_blu, 0);
                }
                break;
            case R.id.question4:
                if (answer4Complete.isShown()) {
                    answer4Complete.setVisibility(View.GONE);
                    answer4Short.setVisibility(View.VISIBLE);
                    question4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowrigh_blu, 0);
                } else {
                    answer4Short.setVisibility(View.GONE);
                    answer4Complete.setVisibility(View.VISIBLE);
                    question4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowup_blu, 0);
                }
                break;
            case R.id.question5:
                if (answer5Complete.isShown()) {
                    answer5Complete.setVisibility(View.GONE);
                    answer5Short.setVisibility(View.VISIBLE);
                    // Collapsing the fifth answer hides the notification button in the same way.
                    notiEnableButton.setVisibility(View.GONE);
                    question5.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowrigh_blu, 0);
                } else {
                    answer5Short.setVisibility(View.GONE);
                    answer5Complete.setVisibility(View.VISIBLE);
                    notiEnableButton.setVisibility(View.VISIBLE);
                    question5.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.techic_arowup_blu, 0);
                }
                break;
        }
    }

    /**
     * Builds and shows the generic auto-start guide, then binds its settings button to the first
     * resolvable intent from AutoStartIntents.intents or to a per-manufacturer fallback. The
     * checkbox stores "showAgain", and pressing the button stores "autoEnabled".
     */
    private void showAutoStartDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.design_autostart, null);
        builder.setView(dialogView);

        final Button okayBTN = dialogView.findViewById(R.id.btnOpenSettings);

        CheckBox checkBox = dialogView.findViewById(R.id.checkbox);

        ImageView guideImage = dialogView.findViewById(R.id.guideImage);

        TextView guideDescription = dialogView.findViewById(R.id.guideDesc);

        // On the first call "isFirstTime" defaults to true, so the checkbox is hidden and the flag
        // is cleared. From the second call on, the checkbox is shown unless the next check hides
        // it.
        if (!guidePrefs.getBoolean("isFirstTime", true)) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
            guidePrefs.edit().putBoolean("isFirstTime", false).apply();
        }

        // Once the settings button has been pressed in any guide that writes this flag, the
        // checkbox stays hidden for good.
        if (guidePrefs.getBoolean("autoEnabled", false)) {
            checkBox.setVisibility(View.GONE);
        }


        // The saved state is restored before the listener is attached below. Setting it here
        // therefore does not fire a write back to the preferences.
        if (!guidePrefs.getBoolean("showAgain", true)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }


        try {
            // create does not show the dialog. The transparent inset background leaves a 20 pixel
            // margin on each side, so the layout's own background is what the user sees.
            autoStartDialog = builder.create();
            if (autoStartDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 20);
                autoStartDialog.getWindow().setBackgroundDrawable(inset);
                autoStartDialog.setCancelable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A dialog that create has just returned is not showing, so in the normal path this shows
        // it. The dismiss branch only matters if the field still holds an older dialog.
        if (autoStartDialog != null && autoStartDialog.isShowing()) {
            autoStartDialog.dismiss();
        } else {
            if (autoStartDialog != null) {
                autoStartDialog.show();
            }
        }

        // The manufacturer check is done after the dialog is shown. The image and text still
        // change because they are views inside the dialog that is already on screen.
        if ("INFINIX MOBILITY LIMITED".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String message;
            // The message and image depend on whether the vendor's manager app is present, which
            // is checked with getPackageInfo.
            if (isPackageInstalled("com.transsion.phonemaster", this.getPackageManager())) {
                guideImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tech_dialog_guide_img));
                message = "Auto Start permission must be enabled from Auto Start Management in Phone Master for Call Announcer app to work properly";
            } else {
                message = "Auto Start permission must be enabled from Auto Start Management for call announcer app to work properly";
            }
            guideDescription.setText(message);
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means do not show again, so the stored value is the negation of
                // isChecked.
                if (isChecked) {
                    guidePrefs.edit().putBoolean("showAgain", false).apply();
                } else {
                    guidePrefs.edit().putBoolean("showAgain", true).apply();
                }
            }
        });

        // The loop stops at the first intent in AutoStartIntents.intents that resolves, and the
        // button opens that intent. If none resolves, the button uses the manufacturer fallbacks
        // below. If the list is empty, the button gets no listener at all.
        for (final Intent intent : AutoStartIntents.intents) {
            // Resolution uses MATCH_DEFAULT_ONLY, so only activities that accept the default
            // category count.
            if (isIntentResolvable(this, intent)) {
                okayBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This flag is written before anything is launched, so it is set even if
                        // the launch then fails.
                        guidePrefs.edit().putBoolean("autoEnabled", true).apply();

                        if (autoStartDialog != null && autoStartDialog.isShowing()) {
                            autoStartDialog.dismiss();
                        }
                        // On this manufacturer from API 26, the fixed system component is opened
                        // instead of the intent that resolved.
                        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startActivity(new Intent()
                                    .setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
                        } else {
                            try {

                                // Both a start failure and a missing activity are caught and
                                // printed, so the dialog is already gone but nothing opens.
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                // Stopping here keeps later entries in the list from replacing this listener with
                // a fallback.
                break;
            } else {

                // This fallback listener is built again for each intent that does not resolve.
                // Each copy behaves the same, so it does not matter which iteration set it last.
                if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    okayBTN.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guidePrefs.edit().putBoolean("autoEnabled", true).apply();
                            if (autoStartDialog != null && autoStartDialog.isShowing()) {
                                autoStartDialog.dismiss();
                            }
                            startActivity(new Intent()
                                    .setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
                        }
                    });
                } else {
                    okayBTN.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This marks the guide as done before the manufacturer branches run,
                            // including the branch that only shows a toast.
                            guidePrefs.edit().putBoolean("autoEnabled", true).apply();
                            if (autoStartDialog != null && autoStartDialog.isShowing()) {
                                autoStartDialog.dismiss();
                            }
                            // From API 26, the vendor manager app is launched through its launcher
                            // intent only when it is installed. When it is absent, the click just
                            // closes the dialog.
                            if (Build.MANUFACTURER.equalsIgnoreCase("INFINIX MOBILITY LIMITED") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                PackageManager manager = getPackageManager();
                                if (isPackageInstalled("com.transsion.phonemaster", manager)) {
                                    Log.d("infinixTesting", "isInstalled");
                                    try {
                                        Intent openApp = getPackageManager().getLaunchIntentForPackage("com.transsion.phonemaster");
                                        startActivity(openApp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("infinixTesting", "Error : " + e.getMessage());
                                    }
                                }

                            } else if (Build.MANUFACTURER.contains("vivo") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Three components are tried in turn. A start that throws, for
                                // example because the activity is not found, falls through to the
                                // next one.
                                try {
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                                        startActivity(intent);
                                    } catch (Exception ex) {
                                        try {

                                            Intent intent = new Intent();
                                            intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
                                            startActivity(intent);

                                        } catch (Exception exx) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            } else if (Build.MANUFACTURER.equalsIgnoreCase("oppo") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.coloros.safecenter",
                                            "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                                    startActivity(intent);
                                } catch (Exception e) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setClassName("com.oppo.safe",
                                                "com.oppo.safe.permission.startup.StartupAppListActivity");
                                        startActivity(intent);
                                    } catch (Exception ex) {
                                        try {
                                            Intent intent = new Intent();
                                            intent.setClassName("com.coloros.safecenter",
                                                    "com.coloros.safecenter.startupapp.StartupAppListActivity");
                                            startActivity(intent);
                                        } catch (Exception exx) {
                                            exx.printStackTrace();
                                        }
                                    }

                                }
                            } else {
                                // Any other manufacturer gets a toast and no settings screen. The
                                // dismiss below finds the dialog already closed by the earlier
                                // check in this listener.
                                Toast.makeText(DalbelixFaqsActivity.this, "Already Enabled", Toast.LENGTH_SHORT).show();
                                if (autoStartDialog != null && autoStartDialog.isShowing()) {
                                    autoStartDialog.dismiss();
                                }
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * Shows a three-slide picture guide for pinning the app in recents. It has a close icon and
     * the shared "showAgain" checkbox, but no settings button is wired. The dialog is stored in
     * lockScreenDialog.
     */
    private void showLockScreenDialog() {

        AlertDialog.Builder builderLockScreen = new AlertDialog.Builder(this);
        LayoutInflater inflaterLockScreen = getLayoutInflater();
        View dialogLockView = inflaterLockScreen.inflate(R.layout.design_showlockscreen, null);
        builderLockScreen.setView(dialogLockView);


        // This is a one-element array so that both the runnable and the page listener can change
        // it. The anonymous classes may only capture effectively final locals. It holds the index
        // of the slide shown.
        final int[] slideIndex = {0};

        ArrayList<ModelSlider> sliderArrayList = new ArrayList<>();
        CheckBox checkBox = dialogLockView.findViewById(R.id.checkbox);

        ImageView closeDialog = dialogLockView.findViewById(R.id.imgExit);


        // The checkbox state is restored from "showAgain" before its listener is attached, so this
        // restore is not written back.
        if (!guidePrefs.getBoolean("showAgain", true)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }


        try {
            // No setCancelable call is made here, so the dialog keeps the builder's default and
            // back or an outside touch can also close it.
            lockScreenDialog = builderLockScreen.create();
            if (lockScreenDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 20);
                lockScreenDialog.getWindow().setBackgroundDrawable(inset);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lockScreenDialog != null && lockScreenDialog.isShowing()) {
            lockScreenDialog.dismiss();
        } else {
            if (lockScreenDialog != null) {
                lockScreenDialog.show();
            }
        }

        // The close icon only dismisses. It writes no preferences.
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockScreenDialog != null && lockScreenDialog.isShowing()) {
                    lockScreenDialog.dismiss();
                }
            }
        });


        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    guidePrefs.edit().putBoolean("showAgain", false).apply();
                } else {
                    guidePrefs.edit().putBoolean("showAgain", true).apply();
                }
            }
        });

        // The number of slides added here must stay equal to the wrap value 3 in the runnable.
        // Otherwise the auto-advance skips slides or asks for an index past the end.
        sliderArrayList.add(new ModelSlider(R.drawable.tech_oppo_1, "GO RECENTS", "When you drag three option will be shown in recent"));
        sliderArrayList.add(new ModelSlider(R.drawable.tech_oppo_2, "GO RECENTS", "Go to recent and drag app from bottom to top"));
        sliderArrayList.add(new ModelSlider(R.drawable.tech_oppo_3, "GO RECENTS", "Click lock icon and your app is pin in recent"));


        // The adapter gets the list after the three entries are added. The indicator is bound to
        // the pager to draw one dot per page.
        ViewPager pager = dialogLockView.findViewById(R.id.pager);
        SliderAdapter myAdapter = new SliderAdapter(this, sliderArrayList);
        pager.setAdapter(myAdapter);
        CircleIndicator indicator = dialogLockView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // The Handler created here posts to the looper of the calling thread. That is the UI
        // thread, because this runs from a click.
        Handler handler = new Handler();

        // moves the pager to the next slide, wrapping after the last one
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // There are three slides, so the next index wraps back to 0 once it reaches 3.
                if (++slideIndex[0] == 3) {
                    slideIndex[0] = 0;
                }
                // The second argument animates the move instead of jumping.
                pager.setCurrentItem(slideIndex[0], true);
            }
        };


        // The value is in milliseconds for postDelayed.
        int delay = 3000;

        // This posts the runnable once, 3000 ms after the dialog opens. The page listener
        // overwrites slideIndex[0] with the current position, so that move starts from whatever slide
        // the user left showing.
        handler.postDelayed(runnable, delay);

        // The listener is registered through the indicator, and the methods below receive the
        // pager's page events.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("viewPagerTesting", "IndicatorScrolled :" + position + "1");

                // position is the index of the leftmost page visible during a scroll, so this
                // branch runs while the second slide, index 1, is on screen or being dragged from.
                if (position + 1 == 2) {
                    Log.d("myPagerTesting", "isFirstTime :" + guidePrefs.getBoolean("isFirstTime", true));
                    Log.d("myPagerTesting", "autoEnabled :" + guidePrefs.getBoolean("autoEnabled", false));

                    // apply updates the in-memory value at once, so the isFirstTime read just
                    // below returns false. Visibility here therefore follows "autoEnabled" alone:
                    // hidden once the guide was completed, and visible otherwise.
                    guidePrefs.edit().putBoolean("isFirstTime", false).apply();

                    if (guidePrefs.getBoolean("autoEnabled", false) || guidePrefs.getBoolean("isFirstTime", true)) {
                        checkBox.setVisibility(View.GONE);
                    } else {
                        checkBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On any other slide the checkbox is hidden, so it only appears on the second
                    // slide.
                    checkBox.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // This keeps the shared index equal to the page shown. If the user swipes to index
                // 2 before the delay ends, the runnable adds 1 to reach 3, wraps to 0, and shows
                // the first slide.
                slideIndex[0] = position;

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Shows the auto-start layout again but wires only its settings button, which opens the
     * vendor's auto-start manager. It is opened from the hub built by showRedmiDialog, so it
     * appears over that dialog.
     */
    private void showMiuiAutoStartDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.design_autostart, null);
        builder.setView(dialogView);


        final Button okayBTN = dialogView.findViewById(R.id.btnOpenSettings);

        try {
            miuiAutoStartDialog = builder.create();
            if (miuiAutoStartDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 20);
                miuiAutoStartDialog.getWindow().setBackgroundDrawable(inset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (miuiAutoStartDialog != null && miuiAutoStartDialog.isShowing()) {
            miuiAutoStartDialog.dismiss();
        } else {
            if (miuiAutoStartDialog != null) {
                miuiAutoStartDialog.show();
            }
        }

        okayBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flag goes to redmiPrefs, not guidePrefs. The "autoEnabled" checks in the
                // other guides do not see it.
                redmiPrefs.edit().putBoolean("autoEnabled", true).apply();
                if (miuiAutoStartDialog != null && miuiAutoStartDialog.isShowing()) {
                    miuiAutoStartDialog.dismiss();
                }
                try {
                    // The explicit component is started inside try, so a missing activity is
                    // printed and the click ends with the dialog closed.
                    startActivity(new Intent()
                            .setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Shows a two-slide guide whose settings button appears only on the second slide. Pressing the
     * button records the guide as done in two preference files and opens a fixed startup-manager
     * component. The dialog replaces whatever lockScreenDialog held before.
     */
    private void showHuaweiProtectedAppsDialog() {
        AlertDialog.Builder builderLockScreen = new AlertDialog.Builder(this);
        LayoutInflater inflaterLockScreen = getLayoutInflater();
        View dialogLockView = inflaterLockScreen.inflate(R.layout.design_showlockscreen, null);
        builderLockScreen.setView(dialogLockView);


        // This is a one-element array so that the runnable and the page listener can share and
        // change it. It holds the index of the slide shown.
        final int[] slideIndex = {0};

        ArrayList<ModelSlider> sliderArrayList = new ArrayList<>();

        // This layout is the same one showLockScreenDialog inflates, and here its settings button
        // is also used.
        Button protectedButton = dialogLockView.findViewById(R.id.btnOpenSettings);
        CheckBox checkBox = dialogLockView.findViewById(R.id.checkbox);

        ImageView closeDialog = dialogLockView.findViewById(R.id.imgExit);


        // The saved "showAgain" state is restored before the listener exists, so the restore does
        // not write.
        if (!guidePrefs.getBoolean("showAgain", true)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }


        try {
            lockScreenDialog = builderLockScreen.create();
            if (lockScreenDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 20);
                lockScreenDialog.getWindow().setBackgroundDrawable(inset);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lockScreenDialog != null && lockScreenDialog.isShowing()) {
            lockScreenDialog.dismiss();
        } else {
            if (lockScreenDialog != null) {
                lockScreenDialog.show();
            }
        }

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockScreenDialog != null && lockScreenDialog.isShowing()) {
                    lockScreenDialog.dismiss();
                }
            }
        });


        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    guidePrefs.edit().putBoolean("showAgain", false).apply();
                } else {
                    guidePrefs.edit().putBoolean("showAgain", true).apply();
                }
            }
        });

        // Both flags are written before the dialog closes and the component starts. guidePrefs
        // "autoEnabled" hides the checkbox in later guides.
        protectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guidePrefs.edit().putBoolean("autoEnabled", true).apply();
                autoStartPrefs.edit().putBoolean("isEnabled", true).apply();
                if (lockScreenDialog != null && lockScreenDialog.isShowing()) {
                    lockScreenDialog.dismiss();
                }
                startActivity(new Intent()
                        .setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));

            }
        });

        // There are two slides, matching the wrap value 2 in the runnable and the second-slide
        // test in the page listener.
        sliderArrayList.add(new ModelSlider(R.drawable.tech_huawei2, "Make sure \n Call Announcer disable", "You need to disable call announcer from protected apps for app to work properly"));
        sliderArrayList.add(new ModelSlider(R.drawable.tech_huawei1, "Enable All", "Make sure to all all of them."));

        ViewPager pager = dialogLockView.findViewById(R.id.pager);
        SliderAdapter myAdapter = new SliderAdapter(this, sliderArrayList);
        pager.setAdapter(myAdapter);
        CircleIndicator indicator = dialogLockView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        Handler handler = new Handler();

        // moves the pager to the next slide, wrapping after the last one
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // There are two slides, so the next index wraps back to 0 once it reaches 2.
                if (++slideIndex[0] == 2) {
                    slideIndex[0] = 0;
                }
                pager.setCurrentItem(slideIndex[0], true);
            }
        };


        int delay = 3000;

        // This is a single post, so the pager advances once on its own. After that only the user
        // moves it.
        handler.postDelayed(runnable, delay);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("viewPagerTesting", "IndicatorScrolled :" + position + "1");

                // With two slides, position 1 is the last one. The settings button appears there,
                // and so can the checkbox.
                if (position + 1 == 2) {
                    Log.d("myPagerTesting", "isFirstTime :" + guidePrefs.getBoolean("isFirstTime", true));
                    Log.d("myPagerTesting", "autoEnabled :" + guidePrefs.getBoolean("autoEnabled", false));
                    protectedButton.setVisibility(View.VISIBLE);
                    // As in showLockScreenDialog, the isFirstTime read below returns the false
                    // value just written, so the checkbox depends only on "autoEnabled".
                    guidePrefs.edit().putBoolean("isFirstTime", false).apply();

                    if (guidePrefs.getBoolean("autoEnabled", false) || guidePrefs.getBoolean("isFirstTime", true)) {
                        checkBox.setVisibility(View.GONE);
                    } else {
                        checkBox.setVisibility(View.VISIBLE);
                        // The early return keeps the checkbox visible. Every other path reaches
                        // the hide after the if.
                        return;
                    }
                } else {
                    // Away from the last slide the settings button is hidden. The checkbox is then
                    // hidden by the statement after the if.
                    protectedButton.setVisibility(View.GONE);
                }

                checkBox.setVisibility(View.GONE);

            }

            @Override
            public void onPageSelected(int position) {
                // This syncs the index so that the pending runnable advances from the page the
                // user is on.
                slideIndex[0] = position;

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * queryIntentActivities with MATCH_DEFAULT_ONLY lists activities that accept CATEGORY_DEFAULT.
     * Any match means startActivity has a target, and an empty list gives false.
     */
    private static boolean isIntentResolvable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    private boolean isNotificationListenerEnabled() {
        // The setting holds flattened component names joined by colons, such as
        // "a.b/a.b.L:c.d/.M".
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        // A null or empty setting skips the loop and returns false.
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                // unflattenFromString returns null for an entry without a slash. Such entries are
                // skipped instead of ending the scan.
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    // Only the package is compared, so any listener component from this app
                    // counts. For "a.b/a.b.L:c.d/.M" run from package c.d, the second entry
                    // matches and the method returns true.
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * maps to false. Other exceptions are not caught here.
     */
    private boolean isPackageInstalled(String packageName, PackageManager manager) {
        try {
            manager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds a non-cancelable dialog with Settings and Cancel text buttons. Settings opens this
     * app's notification settings page. Failures while inflating or building are printed, and then
     * no dialog appears.
     */
    private void showNotificationDialog() {
        try {
            // getSystemService can return null, and in that case nothing is shown.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View view = inflater.inflate(R.layout.noti_dialog_layout, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // setCancelable(false) stops back and outside touches on the dialog from closing
                // it. Only the two buttons, or the activity's own dismiss calls, close it.
                builder.setCancelable(false);
                if (view != null) {
                    try {
                        builder.setView(view);
                        notiDialog = builder.create();
                        if (notiDialog.getWindow() != null) {
                            notiDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        TextView tvCancel = view.findViewById(R.id.notiDialogCancel);
                        TextView tvOk = view.findViewById(R.id.notiDialogSettings);
                        tvOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The intent stays null below API 26. This method is reached
                                    // only from the button handler that already requires API 28,
                                    // so the intent is set there.
                                    Intent settingsIntent = null;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // EXTRA_APP_PACKAGE picks this app's page.
                                        // FLAG_ACTIVITY_NEW_TASK makes settings start in its own
                                        // task.
                                        settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                    }
                                    startActivity(settingsIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The dismiss runs after the launch attempt whether or not it
                                // threw.
                                notiDialog.dismiss();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                notiDialog.dismiss();
                            }
                        });
                        // The dialog is shown only after both listeners are attached. A failure
                        // before this line leaves nothing on screen.
                        notiDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable hub with an exit icon and three rows. The rows open the auto-start
     * dialog, open the vendor permission editor for this package, and open the protected-apps
     * slider. The hub is stored in autoStartDialog, which showAutoStartDialog also writes.
     */
    private void showRedmiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.design_redmi_dialog, null);
        builder.setView(view);

        ImageView exit = view.findViewById(R.id.dialog_exit);
        LinearLayout layoutAutStart = view.findViewById(R.id.layout_autostart);
        LinearLayout layoutShow = view.findViewById(R.id.layout_show);
        LinearLayout layoutProtected = view.findViewById(R.id.layout_protectedApps);

        try {
            autoStartDialog = builder.create();

            if (autoStartDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 20);
                autoStartDialog.getWindow().setBackgroundDrawable(inset);
                // setCancelable(false) is applied only when the window exists, so the exit icon is
                // the intended way out.
                autoStartDialog.setCancelable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A freshly created dialog is not showing, so the hub is normally shown here.
        if (autoStartDialog != null && autoStartDialog.isShowing()) {
            autoStartDialog.dismiss();
        } else {
            if (autoStartDialog != null) {
                autoStartDialog.show();
            }
        }

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoStartDialog != null && autoStartDialog.isShowing()) {
                    autoStartDialog.dismiss();
                }

            }
        });

        // The auto-start dialog opens on top, and the hub stays open beneath it.
        layoutAutStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMiuiAutoStartDialog();
            }
        });

        layoutShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action, explicit class and "extra_pkgname" extra together target the
                // permission editor for this app's package.
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getPackageName());
                startActivity(intent);
            }
        });

        layoutProtected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProtectedAppsDialog();
            }
        });
    }

    /**
     * Shows a four-slide protected-apps guide whose button, on the last slide, opens the security
     * app through its launcher intent. Unlike the other slider dialogs, it never looks up the
     * checkbox, so nothing here writes "showAgain". The dialog replaces the reference in
     * lockScreenDialog.
     */
    private void showProtectedAppsDialog() {

        AlertDialog.Builder builderLockScreen = new AlertDialog.Builder(this);
        LayoutInflater inflaterLockScreen = getLayoutInflater();
        View dialogLockView = inflaterLockScreen.inflate(R.layout.design_showlockscreen, null);
        builderLockScreen.setView(dialogLockView);


        // This is a one-element array so that the runnable and the page listener can share and
        // change it. It holds the index of the slide shown.
        final int[] slideIndex = {0};
        ArrayList<ModelSlider> sliderArrayList = new ArrayList<>();
        Button protectedButton = dialogLockView.findViewById(R.id.btnOpenSettings);

        // Window styling matches the other guides: a transparent background with a 20 pixel inset.
        try {
            lockScreenDialog = builderLockScreen.create();
            if (lockScreenDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 20);
                lockScreenDialog.getWindow().setBackgroundDrawable(inset);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lockScreenDialog != null && lockScreenDialog.isShowing()) {
            lockScreenDialog.dismiss();
        } else {
            if (lockScreenDialog != null) {
                lockScreenDialog.show();
            }
        }


        // The security app is launched only when it is installed. When it is absent, the click
        // only closes the dialog.
        protectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redmiPrefs.getBoolean("protectedEnabled", false);
                if (lockScreenDialog != null && lockScreenDialog.isShowing()) {
                    lockScreenDialog.dismiss();
                }
                PackageManager manager = getPackageManager();
                if (isPackageInstalled("com.miui.securitycenter", manager)) {
                    try {
                        Intent openApp = getPackageManager().getLaunchIntentForPackage("com.miui.securitycenter");
                        startActivity(openApp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // There are four slides, matching the wrap value 4 in the runnable and the last-slide test
        // in onPageScrolled.
        sliderArrayList.add(new ModelSlider(R.drawable.tech_protected_1, "Click on \n Other Settings", "Open Security App and click settings icon."));
        sliderArrayList.add(new ModelSlider(R.drawable.tech_protected_2, "Select \n Boost Speed", "Select boost speed option to enable protected apps"));
        sliderArrayList.add(new ModelSlider(R.drawable.tech_protected_3, "Select \n Lock Apps", "Select lock apps option to enable protected apps."));
        sliderArrayList.add(new ModelSlider(R.drawable.tech_protected_4, "Enable \n Caller Name Announcer", "Enable Call Announcer app to work properly."));

        ViewPager pager = dialogLockView.findViewById(R.id.pager);
        SliderAdapter myAdapter = new SliderAdapter(this, sliderArrayList);
        pager.setAdapter(myAdapter);
        CircleIndicator indicator = dialogLockView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        Handler handler = new Handler();

        // moves the pager to the next slide, wrapping after the last one
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // There are four slides, so the next index wraps back to 0 once it reaches 4.
                if (++slideIndex[0] == 4) {
                    slideIndex[0] = 0;
                }
                pager.setCurrentItem(slideIndex[0], true);
            }
        };


        int delay = 3000;

        // This is one delayed advance, as in the other slider dialogs.
        handler.postDelayed(runnable, delay);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("viewPagerTesting", "IndicatorScrolled :" + position + "1");

                // position + 1 == 4 means index 3, the last slide, so the button is shown only
                // there.
                if (position + 1 == 4) {
                    protectedButton.setVisibility(View.VISIBLE);
                } else {
                    protectedButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // The shared index tracks the selected page, so the pending runnable continues
                // from it.
                slideIndex[0] = position;
                if (position == 4) {
                    protectedButton.setVisibility(View.VISIBLE);
                } else {
                    protectedButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        if (notiDialog != null && notiDialog.isShowing()) {
            notiDialog.dismiss();
        }

        if (autoStartDialog != null && autoStartDialog.isShowing()) {
            autoStartDialog.dismiss();
        }
        if (lockScreenDialog != null && lockScreenDialog.isShowing()) {
            lockScreenDialog.dismiss();
        }

        if (miuiAutoStartDialog != null && miuiAutoStartDialog.isShowing()) {
            miuiAutoStartDialog.dismiss();
        }
        super.onDestroy();
    }


}
