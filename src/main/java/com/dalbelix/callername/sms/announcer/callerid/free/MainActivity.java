/*
 * Runs the app's main screen: a navigation drawer of links and screens, a setup fragment, a
 * privacy dialog, a rating dialog and an exit dialog that promotes four apps. On creation it
 * injects the caller data store, counts launches so the rating dialog can open on the second
 * counted launch, and starts the announcer services when any announcement preference is on. Each
 * resume refreshes the exit dialog's promoted names, links and icon URLs from a Firestore
 * document. Those fields are read only when the back key builds a new exit dialog. Back first
 * closes an open drawer, then a showing rating dialog, and otherwise shows the exit dialog.
 */
package com.dalbelix.callername.sms.announcer.callerid.free;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.setup.SetupFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixSelectedThemes;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixFaqsActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.SMSAnnouncer_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixBatteryAnnounceService;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_SettingsChoiceMenuFragment;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import data.CallerData;
import di.LazyProvider;

/**
 * Registered in onCreate as the drawer's item listener, so every drawer tap arrives at
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    static {
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawable resources can be used through compat widgets on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Null until the app component injects it in onCreate. get() gives the stored launch count and
     * rated flag used by the launch check and the rate dialog.
     */
    LazyProvider<CallerData> callerDataProvider;
    ImageView privacyPolicyIcon, infoIcon;
    RelativeLayout drawerIconLayout;
    DrawerLayout drawerLayout;
    SharedPreferences callScreeningPrefs, autoStartPrefs, redmiPrefs, guidePrefs, speakerPrefs;
    FirebaseFirestore firestore;
    /**
     * rateDialog and exitDialog are replaced each time their dialog is built, so they always refer
     * to the latest instance. onBackPressed and onDestroy null-check every field before use.
     */
    AlertDialog rateDialog, exitDialog, extraDialog, pendingDialog, secondaryDialog, tertiaryDialog;
    String marketLinkPrefix = "market://details?id=";
    int counter = 0;

    /**
     * Built-in defaults for the four promoted entries of the exit dialog. When the remote document
     * exists, fetchAdsFromFirestore overwrites every link, name and icon URL, and the next exit
     * dialog reads the new values.
     */
    String firstAdLink = "https://play.google.com/store/apps/details?id=com.dalbelix.callername.sms.announcer.callerid.free";
    String secAdLink = "https://play.google.com/store/apps/details?id=com.examplestudio.callerid.mobile.location.tracker.numberlocator&hl=en&gl=US";
    String thirdAdLink = "https://play.google.com/store/apps/details?id=com.examplegames.survival.game.monychallenge";
    String forthAdLink = "https://play.google.com/store/apps/details?id=com.examplegames.color.watersort.botolesortgame";

    /**
     * Passed to Glide as they are. Any load that fails shows the bundled drawable named in that
     * call's error().
     */
    String firstAdIconUrl = "";
    String secAdIconUrl = "";
    String thirdAdIconUrl = "";
    String forthAdIconUrl = "";

    String firstAdName = "Call Announcer";
    String secAdName = "Caller ID";
    String thirdAdName = "Survival";
    String forthAdName = "Puzzle Sorting";


    /**
     * Builds a new exit dialog from the dialog_back layout on every call, fills the four promoted
     * entries from the current ad fields, and shows it. Any exception while building is printed
     * and swallowed, so on failure a back press shows nothing.
     */
    private void showExitDialog() {
        try {
            AlertDialog.Builder alert_exit;
            LayoutInflater inflater_exit = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (inflater_exit != null) {
                View exit_dialog_layout = inflater_exit.inflate(R.layout.dialog_back, null);
                alert_exit = new AlertDialog.Builder(MainActivity.this);
                // Not cancelable, so neither the back key nor a touch outside closes it. Only the
                // No and Yes buttons do.
                alert_exit.setCancelable(false);
                if (exit_dialog_layout != null) {
                    try {
                        alert_exit.setView(exit_dialog_layout);
                        exitDialog = alert_exit.create();
                        // A transparent window background lets the layout's own shape show instead
                        // of the default dialog frame.
                        if (exitDialog.getWindow() != null) {
                            exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }

                        TextView txtNo, txtYes;
                        LinearLayout btnAnnouncer, btnCallerID, btnCallerApp, btnAnnouncer2;
                        TextView firstAdNameText, secAdNameText, thirdAdNameText, fourthAdNameText;

                        ImageView adOneIv, adTwoIv, adThirdIv, adFourthIv;

                        txtNo = exit_dialog_layout.findViewById(R.id.txtNo);
                        txtYes = exit_dialog_layout.findViewById(R.id.txtYes);
                        btnAnnouncer = exit_dialog_layout.findViewById(R.id.btnAnnouncer);
                        btnCallerID = exit_dialog_layout.findViewById(R.id.btnCallerID);
                        btnCallerApp = exit_dialog_layout.findViewById(R.id.btnCallerApp);
                        btnAnnouncer2 = exit_dialog_layout.findViewById(R.id.btnAnnouncer2);

                        firstAdNameText = exit_dialog_layout.findViewById(R.id.firstAdName);
                        secAdNameText = exit_dialog_layout.findViewById(R.id.secAdName);
                        thirdAdNameText = exit_dialog_layout.findViewById(R.id.thirdAdName);
                        fourthAdNameText = exit_dialog_layout.findViewById(R.id.fourthAdName);


                        adOneIv = exit_dialog_layout.findViewById(R.id.adOneIcon);
                        adTwoIv = exit_dialog_layout.findViewById(R.id.adTwoIcon);
                        adThirdIv = exit_dialog_layout.findViewById(R.id.adThirdIcon);
                        adFourthIv = exit_dialog_layout.findViewById(R.id.adFourthIcon);

                        // The values are copied when the dialog is built, so a Firestore result
                        // that arrives while it is showing appears only in the next dialog.
                        firstAdNameText.setText(firstAdName);
                        secAdNameText.setText(secAdName);
                        thirdAdNameText.setText(thirdAdName);
                        fourthAdNameText.setText(forthAdName);

                        // Glide ties each load to this activity's lifecycle. When an icon cannot
                        // be loaded, the drawable passed to error() is shown in its place.
                        Glide.with(MainActivity.this).load(firstAdIconUrl)
                                .error(R.drawable.icon_ad_announcer)
                                .into(adOneIv);

                        Glide.with(MainActivity.this).load(secAdIconUrl)
                                .error(R.drawable.icon_ad_callerid)
                                .into(adTwoIv);

                        Glide.with(MainActivity.this).load(thirdAdIconUrl)
                                .error(R.drawable.icon_survival)
                                .into(adThirdIv);

                        Glide.with(MainActivity.this).load(forthAdIconUrl)
                                .error(R.drawable.icon_puzzle)
                                .into(adFourthIv);

                        // No only closes the dialog and leaves the user on this screen.
                        txtNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (exitDialog != null && exitDialog.isShowing()) {
                                    exitDialog.dismiss();
                                }
                            }
                        });
                        // finishAffinity finishes this activity and any activities below it in the
                        // task that share its affinity. The app therefore leaves instead of going
                        // back to an earlier screen.
                        txtYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (exitDialog != null && exitDialog.isShowing()) {
                                    exitDialog.dismiss();
                                }
                                finishAffinity();
                            }
                        });

                        // Each of the four entry buttons opens its current link with ACTION_VIEW.
                        // If no app can handle the link, the exception is printed and the dialog
                        // stays open.
                        btnAnnouncer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    Uri uri = Uri.parse(firstAdLink);
                                    Intent gpsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(gpsIntent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });

                        btnCallerID.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    Uri uri = Uri.parse(secAdLink);
                                    Intent gpsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(gpsIntent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });

                        btnCallerApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    Uri uri = Uri.parse(thirdAdLink);
                                    Intent gpsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(gpsIntent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        btnAnnouncer2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {
                                    Uri uri = Uri.parse(forthAdLink);
                                    Intent gpsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(gpsIntent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        // Shown only after every listener is attached, so no button can be tapped
                        // before it has a handler.
                        exitDialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Compares the fully qualified class name of serviceClass with each running service and
     * returns false when the manager is unavailable. From Android 8.0 the platform lists only the
     * caller's own services, and both services checked in onCreate belong to this app.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when an active network exists and reports itself connected. A missing manager or
     * no active network gives false. The Firestore fetch and the online privacy link both depend
     * on this check.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;

        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Shows the privacy dialog at once and fills its text later. PrivacyLoader reads the asset on
     * a new thread and posts the result back to the main thread, so the dialog can briefly appear
     * with no text.
     */
    private void showPrivacyDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = this.getLayoutInflater();
        View newdialogView = inflater.inflate(R.layout.privacy_dialog, null);
        dialogBuilder.setView(newdialogView);

        TextView privacyTextView = newdialogView.findViewById(R.id.privacyData);
        // Shared with the loader thread. The main thread reads it only inside the posted setter,
        // which runs after reading has finished.
        StringBuilder text = new StringBuilder();
        new Thread(new PrivacyLoader(MainActivity.this, text, privacyTextView)).start();

        AlertDialog alertDialog_new = null;

        try {
            alertDialog_new = dialogBuilder.create();
            if (alertDialog_new != null) {
                if (alertDialog_new.getWindow() != null) {
                    alertDialog_new.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView privacyButton = newdialogView.findViewById(R.id.privacyButton);

        if (alertDialog_new != null && alertDialog_new.isShowing()) {
            alertDialog_new.dismiss();
        } else if (alertDialog_new != null) {
            alertDialog_new.show();
        }
        // Copied into a final local because the anonymous listener can capture only effectively
        // final variables, and alertDialog_new is assigned twice above.
        final AlertDialog finalAlertDialog_new = alertDialog_new;
        privacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (finalAlertDialog_new != null) {
                    finalAlertDialog_new.dismiss();
                }
            }
        });
    }


    /**
     * Set when the user picks any star value in the rate dialog. It belongs to the activity, not
     * the dialog, so it keeps its value when the dialog is opened again in the same activity
     * instance.
     */
    boolean rated = false;

    /**
     * Builds and shows a non-cancelable rating dialog. A Lottie star animation plays first, then
     * the rating bar takes its place. A rating above 3 opens the store page, and 3 or less opens a
     * feedback mail. Both paths store the app as rated and close the dialog.
     */
    private void showRateDialog() {
        try {

            AlertDialog.Builder alert_rate;
            LayoutInflater inflater_rate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (inflater_rate != null) {
                View rate_dialog_layout = inflater_rate.inflate(R.layout.techrateus_dialog, null);
                alert_rate = new AlertDialog.Builder(MainActivity.this);
                alert_rate.setCancelable(false);
                if (rate_dialog_layout != null) {
                    try {
                        alert_rate.setView(rate_dialog_layout);
                        rateDialog = alert_rate.create();
                        if (rateDialog.getWindow() != null) {
                            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        ImageView rateTop;
                        TextView rateUsButton, noThanksButton;
                        MaterialRatingBar ratingBar;
                        LottieAnimationView lottieView;

                        rateTop = rate_dialog_layout.findViewById(R.id.rateTop);
                        rateTop.bringToFront();
                        rateUsButton = rate_dialog_layout.findViewById(R.id.rateUsAllow);
                        noThanksButton = rate_dialog_layout.findViewById(R.id.noThanks);
                        ratingBar = rate_dialog_layout.findViewById(R.id.rateStars);
                        lottieView = rate_dialog_layout.findViewById(R.id.lottieStars);
                        // Stars become selectable only when the animation ends, because only then
                        // does this listener swap the animation view for the rating bar.
                        lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                lottieView.setVisibility(View.GONE);
                                ratingBar.setVisibility(View.VISIBLE);
                            }
                        });

                        // Closes without storing anything, so the rated flag in the data store
                        // stays as it was.
                        noThanksButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rateDialog.dismiss();
                            }
                        });


                        // Any rating change gives the button its active look and picks its label.
                        // For example, 4 or 5 stars give "Rate Us", while 1 to 3 stars give
                        // "Feedback".
                        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
                            @Override
                            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                                rateUsButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                rateUsButton.setBackgroundResource(R.drawable.techrate_backbut);
                                rated = true;

                                if (rating > 3) {
                                    rateUsButton.setText("Rate Us");
                                } else {
                                    rateUsButton.setText("Feedback");
                                }
                            }
                        });

                        // Until a star value has been picked, a click only shows a toast and the
                        // dialog stays open.
                        rateUsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (rated) {

                                    // Stored through the injected data store. Once it is true, the
                                    // launch check in onCreate no longer opens this dialog.
                                    if (callerDataProvider.get() != null) {
                                        callerDataProvider.get().setRated(true);
                                    }


                                    // Reads the bar's current value, so the action taken matches
                                    // the label set by the last rating change.
                                    if (ratingBar.getRating() > 3) {

                                        try {

                                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                            Intent gpsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(gpsIntent);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        // Feedback goes through ACTION_SENDTO with a mailto URI
                                        // whose subject is the URL-encoded app name. If no mail
                                        // app exists, ActivityNotFoundException is printed and the
                                        // dialog still closes below.
                                        String mailLink = "mailto:support@exampledev.example" +
                                                "?&subject=" + Uri.encode(getString(R.string.app_name)) +
                                                "&body=";
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse(mailLink));
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    // Runs after either the store or the feedback path, so the
                                    // dialog closes once a rated click has been handled.
                                    rateDialog.dismiss();

                                } else {
                                    Toast.makeText(getApplicationContext(), "Please select stars first.", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                        rateDialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Build errors are logged under the ErrorDialog tag with their message, and the dialog
            // is not shown.
            Log.d("ErrorDialog", "Error : " + e.getMessage());
        }
    }

    /**
     * Reads one Firestore document asynchronously. When it exists, all twelve ad fields are
     * overwritten with its string fields. Nothing is requested while offline. A field missing from
     * the document yields null, which replaces the built-in default.
     */
    private void fetchAdsFromFirestore() {
        try {
            if (isNetworkConnected()) {
                DocumentReference docRef = firestore.collection("gpsAdsArea").document("gpsAdsList");

                // Task listeners added without an executor run on the main thread. The field
                // writes here therefore happen on the same thread that builds the exit dialog.
                docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        String TAG = "firestoreDb";
                        Log.d("valTest", "check 1");

                        // An unsuccessful task or a missing document leaves the current values
                        // untouched, whether they are the defaults or an earlier fetch.
                        if (task.isSuccessful()) {
                            Log.d("valTest", "check 2");

                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Log.d("valTest", "check 3");

                                firstAdLink = document.getString("firstAdLink");
                                secAdLink = document.getString("secAdLink");
                                thirdAdLink = document.getString("thirdAdLink");
                                forthAdLink = document.getString("forthAdLink");


                                firstAdName = document.getString("firstAdName");
                                secAdName = document.getString("secAdName");
                                thirdAdName = document.getString("thirdAdName");
                                forthAdName = document.getString("forthAdName");

                                firstAdIconUrl = document.getString("firstAdIconUrl");
                                secAdIconUrl = document.getString("secAdIconUrl");
                                thirdAdIconUrl = document.getString("thirdAdIconUrl");
                                forthAdIconUrl = document.getString("forthAdIconUrl");

                                Log.d("valTest", "name 1 : " + document.getString("firstAdName"));
                                Log.d("valTest", "name 2 : " + document.getString("secAdName"));
                                Log.d("valTest", "name 3 : " + document.getString("thirdAdName"));


                            } else {
                                Log.i(TAG, "onComplete: Successful Db NULL = ");
                            }
                            Log.i(TAG, "onComplete: Successful Db Outer = ");
                        } else {

                            Log.i(TAG, "onComplete: Not Successful = ");

                        }
                    }
                });


                // Only logs the error message together with the exception. No ad field changes on
                // failure.
                docRef.get().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        Log.d("valTest", "Error : " + e.getMessage(), e);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches drawer items. Rating opens the rate dialog, the store and web items open
     * ACTION_VIEW links, and the FAQ, settings and themes items start activities. Every path
     * closes the drawer and returns true, which marks the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        if (id == R.id.rate_us) {
            try {
                showRateDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Exceptions from any item other than rating are caught here, so a failed launch still
            // reaches the drawer close below.
            try {
                if (id == R.id.MoreApps) {
                    try {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer");
                        Intent gpsIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(gpsIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                } else if (id == R.id.faqs_drawer) {
                    Intent faqsIntent = new Intent(this, DalbelixFaqsActivity.class);
                    startActivity(faqsIntent);
                } else if (id == R.id.recommended) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.examplestudio.gallery.vault.app.locker.photoprotector.free&hl=en"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (id == R.id.action_settings) {
                    Intent intent = new Intent(this, Dalbelix_SettingsChoiceMenuFragment.class);
                    startActivity(intent);
                } else if (id == R.id.contact_themes) {
                    Intent intent = new Intent(this, DalbelixSelectedThemes.class);
                    startActivity(intent);
                } else if (id == R.id.privacy_drawer) {
                    // The policy page is online, so it opens only on a connected network.
                    // Otherwise a toast explains why nothing opened.
                    if (isNetworkConnected()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://exampledev.example/privacypolicy.html"));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "No internet available", Toast.LENGTH_SHORT).show();
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START);   //closing navigation drawer

        return true;
    }

    /**
     * Back is handled in a fixed order: an open drawer closes first, then a showing rate dialog is
     * dismissed, and only then does the exit dialog appear. super is never called here, so the
     * activity finishes only through the exit dialog's Yes.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        } else {
            showExitDialog();

        }
    }

    /**
     * Order matters here. The layout must be set before any view lookup, and injection must run
     * before callerDataProvider is used in the launch check below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_dalbelix);
        // Assigns callerDataProvider, which is null before this call.
        DalbelixApp.getApp(this).getAppComponent().inject(this);

        firestore = FirebaseFirestore.getInstance();

        callScreeningPrefs = getSharedPreferences("CallScreening", MODE_PRIVATE);
        autoStartPrefs = getSharedPreferences("AutoStart", MODE_PRIVATE);
        redmiPrefs = getSharedPreferences("RedmiSettings", MODE_PRIVATE);
        guidePrefs = getSharedPreferences("prefGuide", MODE_PRIVATE);

        privacyPolicyIcon = findViewById(R.id.privacy_policy);
        drawerIconLayout = findViewById(R.id.drawerIcon);
        infoIcon = findViewById(R.id.info);
        drawerLayout = findViewById(R.id.drawer_layout);

        // The header icon opens the local privacy dialog. The drawer's privacy item opens the
        // online page instead.
        privacyPolicyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyDialog();
            }
        });

        // Opens a store page with ACTION_VIEW. If no app can handle it, the exception is only
        // printed.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.exampledev.colorphone.callerscreen.flash.free");
                    Intent gpsIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(gpsIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Skipped only when the launch intent carries extras with noRate set to true. A missing
        // intent, no extras, or noRate absent or false all count the launch.
        if (getIntent() == null || getIntent().getExtras() == null
                || !getIntent().getBooleanExtra("noRate", false)) {
            // The count stops at 3. Launches go 0→1, 1→2, 2→3, and the count then stays at 3.
            if (callerDataProvider.get().getLaunchCount() < 3) {
                int launch = callerDataProvider.get().getLaunchCount() + 1;
                callerDataProvider.get().setLaunchCount(launch);
            }

            // For example, on the second counted launch the count becomes 2 and the dialog opens
            // unless the app is already rated. On the third it becomes 3 and never matches again.
            if (callerDataProvider.get().getLaunchCount() == 2 && !callerDataProvider.get().isRated()) {
                showRateDialog();
            }
        }


        // The header icon toggles the drawer on the start side: it closes the drawer when open and
        // opens it otherwise.
        drawerIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        //starts the announcer services when any announcement option is enabled
        speakerPrefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        if (speakerPrefs.getBoolean("whatsAppSenderName", false)
                || speakerPrefs.getBoolean("whatsAppMessageContent", false) ||
                speakerPrefs.getBoolean("sms", false) || speakerPrefs.getBoolean("smscontent", false)
                || speakerPrefs.getBoolean("isBatteryAnnounce", false)) {

            // When battery announcing is on, the other flags do not change which service is
            // started here.
            if (speakerPrefs.getBoolean("isBatteryAnnounce", false)) {
                // Nothing is started if the battery service already runs, so a repeated onCreate
                // sends no second start intent.
                if (!isServiceRunning(DalbelixBatteryAnnounceService.class, this)) {
                    // Before P the battery service is started directly. From P the SMS announcer
                    // is started as a foreground service, with its events extra set to
                    // startBattery.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        startService(new Intent(this, DalbelixBatteryAnnounceService.class));
                    } else {

                        Intent serviceIntent = new Intent(this, SMSAnnouncer_Service.class);
                        serviceIntent.putExtra("events", "startBattery");
                        startForegroundService(serviceIntent);
                    }
                }
            } else {
                // Here battery announcing is off but another option is on. From P on,
                // SMSAnnouncer_Service is started in the foreground without the battery event,
                // unless it already runs; before P nothing is started here.
                if (!isServiceRunning(SMSAnnouncer_Service.class, this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Intent serviceIntent = new Intent(this, SMSAnnouncer_Service.class);
                        startForegroundService(serviceIntent);
                    }
                }
            }
        }

        // The toggle gets no toolbar. It is added as a drawer listener and synced so its state
        // follows the drawer.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps each menu icon's own colors instead of applying the default tint.
        navigationView.setItemIconTintList(null);

        navigationView.setNavigationItemSelectedListener(this);
        // Places SetupFragment in the fragment container. commit() is asynchronous, so the
        // fragment attaches after onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new SetupFragment()).commit();
    }

    /**
     * Returning true lets the options menu be shown, but nothing is added to it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Dismisses any dialog still showing before the activity is destroyed, so no dialog window
     * outlives it. Each field is null-checked because a dialog may never have been built.
     */
    @Override
    protected void onDestroy() {
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        if (extraDialog != null && extraDialog.isShowing()) {
            extraDialog.dismiss();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
        }
        if (secondaryDialog != null && secondaryDialog.isShowing()) {
            secondaryDialog.dismiss();
        }
        if (tertiaryDialog != null && tertiaryDialog.isShowing()) {
            tertiaryDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without further action. Other items go to the
            // default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Fetches again on every resume, so returning from another screen picks up changed ad data.
     * The network check inside makes this do nothing while offline.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchAdsFromFirestore();
    }
}
