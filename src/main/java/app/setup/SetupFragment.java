package app.setup;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.kyleduo.switchbutton.SwitchButton;
import com.dalbelix.callername.sms.announcer.callerid.free.MainActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColor;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.SMSAnnouncer_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixBatteryAnnounceService;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixAnnouncer_list_Activity;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.DalbelixBatteryAlerts;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_CallerNameSettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_FlashAlert_SettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_SmsSpeakSettingsFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.Dalbelix_TorchLightActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix.WhatsAppSpeak;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import data.CallerData;
import dialog.PermissionSettingsDialog;
import di.LazyProvider;
import androidx.core.app.ActivityCompat;

public class SetupFragment extends Fragment {

    /**
     * Inflated in onCreateView and read by onActivityCreated to find the feature buttons, so
     * onCreateView must have run with an attached activity first. It stays null when onCreateView
     * finds no activity, and onCreateView then returns that null view.
     */
    View rootView;
    /**
     * Opened on the "SpeakCallerName" file in onCreateView. The poll tasks reach the same file by
     * name. It holds on/off keys such as "call", "sms", "isBatteryAnnounce" and the flash alert
     * keys, plus the "isFirstTimePressed" marker that onResume sets once.
     */
    SharedPreferences speakPrefs;
    RelativeLayout mainLayout;
    /**
     * Read only in onResume, which null-checks it and sets it without animation from whether
     * notification listener access is granted.
     */
    SwitchButton callerSwitch;
    /**
     * These handlers, with callPollHandler, are created by initHandlers inside onCreateView on the
     * main thread, so tasks posted to them run on that thread. onDestroyView null-checks each one
     * before removing its task.
     */
    Handler smsPollHandler;
    Handler notificationPollHandler;
    androidx.appcompat.app.AlertDialog pendingDialog;
    androidx.appcompat.app.AlertDialog permissionDialog;
    /**
     * Filled by the injection call at the start of onCreateView. get() is called each time the
     * caller or color-call enabled state has to change, from click flows, result callbacks and
     * onResume.
     */
    LazyProvider<CallerData> callerDataProvider;
    /**
     * Reassigned each time showNotificationDialog builds a dialog, so they point at the views of
     * the latest one. onResume null-checks both before switching the checkbox on.
     */
    CheckBox notificationCheck;
    TextView notificationText;
    androidx.appcompat.app.AlertDialog screeningDialog;
    Handler callPollHandler;
    /**
     * Opened on the "CallScreening" file. Its "isEnabled" key is written false by onResume and
     * onActivityResult whenever the caller feature cannot run, and onResume reads it to decide
     * whether to enable the caller.
     */
    SharedPreferences callScreeningPrefs;
    /**
     * Read only by onResume; when its "isEnabled" key is true, onResume closes the notification
     * dialog if it is showing.
     */
    SharedPreferences autoStartPrefs;
    /**
     * onResume closes autoStartDialog only when "autoEnabled", "showEnabled" and
     * "protectedEnabled" in this file are all true.
     */
    SharedPreferences redmiPrefs;
    SharedPreferences guidePrefs;
    androidx.appcompat.app.AlertDialog protectedDialog;
    androidx.appcompat.app.AlertDialog autoStartDialog;
    androidx.appcompat.app.AlertDialog permissionDeniedDialog;
    /**
     * A platform AlertDialog, unlike most dialog fields, which use the appcompat class.
     * showCallScreeningDialog replaces it on each call. onActivityResult, onResume and
     * onDestroyView dismiss it when it is showing.
     */
    AlertDialog callScreeningDialog;

    /**
     * Replaced on each showOverlayDialog call, and dismissed by its own buttons, by a successful
     * role or dialer result and by onDestroyView.
     */
    AlertDialog overlayAlertDialog;
    /**
     * The requestCode parameters of onRequestPermissionsResult and onActivityResult hide this
     * field, so the comparisons inside those methods read the parameter, not this value.
     */
    private final int requestCode = 102;
    /**
     * The native ad now bound to nativeAdView. A newly loaded ad destroys the previous one before
     * taking its place, and onDestroyView destroys the current one.
     */
    NativeAd nativeAd;
    TemplateView nativeAdView;
    TextView adPlaceholderText;
    /**
     * All of these except colorCallButton are looked up in onActivityCreated. colorCallButton is
     * looked up in onCreateView, where its click handler is also attached.
     */
    LinearLayout callerSpeakerButton, smsSpeakerButton, flashAlertButton, flashLightButton, announcerListButton,batteryAnnounceButton,whatsappAnnounceButton,colorCallButton, adCallerIdButton, adCallerAppButton;
    /**
     * interstitialAd holds a loaded ad that has not been shown yet. It becomes null as soon as
     * that ad is on screen or a load fails. shownInterstitialAd keeps the ad last put on screen,
     * so onDestroyView can still clear its callback.
     */
    InterstitialAd interstitialAd, shownInterstitialAd;
    /**
     * Only the overlay dialog's Allow button sets this, just before it opens the overlay settings.
     * onResume clears it once it finds overlay permission granted.
     */
    boolean overlayRequested = false;
    /**
     * callerNameAfterAd and colorAfterAd choose the screen that the interstitial dismissal
     * callback opens, and with both false that callback opens SMS settings. permissionGranted
     * stops callPollTask from posting itself again.
     */
    boolean callerNameAfterAd = false, adTriggered = false, colorAfterAd = false, permissionGranted = false;
    /**
     * These flags carry the user's feature choice across permission dialogs, settings visits and
     * the poll tasks. The buttons set them in exclusive pairs, for example flashAlertPending with
     * torchPending cleared, and onDestroyView resets each of the seven.
     */
    boolean flashAlertPending = false, torchPending = false, smsSettingPending = false, whatsAppPending = false, callPermissionPending = false, smsPermissionPending = false, batteryPending = false;
    /**
     * onDestroyView dismisses each of these when it is showing. showNotificationDialog rebuilds
     * notificationDialog and showPermissionRationale rebuilds permissionRationaleDialog.
     */
    androidx.appcompat.app.AlertDialog adDialog, notificationDialog, permissionRationaleDialog;
    boolean whatsAppFlow = false;
    /**
     * Which flow asked for the role or dialer change: 0 for the startup walk in onCreateView, 1
     * for the caller button, 2 for the color-call button. onActivityResult switches on it for
     * request 232.
     */
    int pendingAction = 0;
    /**
     * Which screen to open once notification access first appears: 0 none, 1 SMS settings, 2
     * WhatsAppSpeak, 3 battery alerts. The buttons set it when access is missing, and onResume
     * consumes it.
     */
    int pendingTarget = 0;

    /**
     * Shows the loaded interstitial and marks caller-name settings as its destination. Without a
     * loaded ad, it opens that screen at once.
     */
    private void showAdThenCallerSettings() {
        if (interstitialAd != null) {
            interstitialAd.show(getActivity());
            // The dismissal callback registered in loadInterstitialAd runs later, after the user
            // closes the ad, so flags set just after show() still steer it.
            callerNameAfterAd = true;
            adTriggered = false;
            colorAfterAd = false;
        } else {
            startActivity(new Intent(getActivity(), Dalbelix_CallerNameSettingsFragment.class));
        }
    }

    /**
     * Same pattern as showAdThenCallerSettings, with the color activity as the destination chosen
     * through colorAfterAd.
     */
    private void showAdThenColorActivity() {
        if (interstitialAd != null) {
            interstitialAd.show(getActivity());
            callerNameAfterAd = false;
            adTriggered = false;
            colorAfterAd = true;
        } else {
            startActivity(new Intent(getActivity(), ActivityMainColor.class));
        }
    }

    /**
     * Clearing both destination flags sends the dismissal callback to its final else branch, which
     * opens SMS speak settings.
     */
    private void showAdThenSmsSettings() {
        if (interstitialAd != null) {
            interstitialAd.show(getActivity());
            callerNameAfterAd = false;
            adTriggered = false;
            colorAfterAd = false;
        } else {
            startActivity(new Intent(getActivity(), Dalbelix_SmsSpeakSettingsFragment.class));
        }
    }

    /**
     * Builds an unshown retry dialog for a denied permission. permissionType "call" re-requests
     * the phone state group under code 11 and "contact" re-requests contacts under code 12, so the
     * answer re-enters the chain in onRequestPermissionsResult. Other type strings only dismiss.
     */
    private androidx.appcompat.app.AlertDialog buildPermissionDialog(Context context, String permissionType, String message) {
        return new androidx.appcompat.app.AlertDialog.Builder(context).setTitle("Permission Request").setMessage(message).setPositiveButton("Re-try", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (permissionType) {
                    case "call":
                        // The retry asks again only while the permission is still missing. On P
                        // and later it also asks for ANSWER_PHONE_CALLS, on M up to O_MR1 it asks
                        // for READ_PHONE_STATE alone, and below M it asks for nothing.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
                            }
                        }
                        break;
                    case "contact":
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                        }
                        break;
                }
                // Runs for every type, so the dialog closes whether or not a new request was made.
                dialogInterface.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        }).create();
    }

    /**
     * Delegates directly, so the ad-first behavior and its fallback are the same as in
     * showAdThenSmsSettings.
     */
    private void openSmsSettingsWithAd() {
        showAdThenSmsSettings();
    }

    private boolean hasPhoneStatePermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasContactsPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below M this reports false without asking the system. Otherwise it compares this app's
     * package with the system default dialer package, and a null TelecomManager also gives false.
     */
    private boolean isDefaultDialer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        TelecomManager telecomManager = (TelecomManager) getActivity().getSystemService(Context.TELECOM_SERVICE);
        return telecomManager != null && getActivity().getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    /**
     * Builds and shows a custom dialog that asks for the role needed to see incoming numbers. On P
     * it offers the default dialer change, and later releases get the call screening role request.
     * Both requests report back under code 232.
     */
    private void showCallScreeningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.layout_screening, null);
        builder.setView(view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtSub = view.findViewById(R.id.txtSub);
        Button btnAllow = view.findViewById(R.id.btnAllow);
        ImageView btnDeny = view.findViewById(R.id.btnDeny);

        // Only P takes the dialer wording, because the role API used on other releases starts at
        // Q.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            txtTitle.setText("Set Dialer");
        } else {
            txtTitle.setText("Call Screening Service");
        }
        txtSub.setText("To fetch incoming number for announcing and color calling");

        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On P, Allow does nothing when the app is already the default dialer. The dialog
                // stays open until onActivityResult or onResume dismisses it.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                    if (!isDefaultDialer()) {
                        requestDefaultDialer();
                    }
                } else {
                    // requestCallScreeningRole itself does nothing below Q or when the role is
                    // already held, so no result arrives in those cases.
                    requestCallScreeningRole();
                }
            }
        });

        btnDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callScreeningDialog != null && callScreeningDialog.isShowing()) {
                    callScreeningDialog.dismiss();
                }
            }
        });

        // The window background becomes a transparent drawable inset by 20 pixels on each side, so
        // only the inflated layout is drawn, with a margin around it. A failure here is logged and
        // the dialog is still shown if it was created.
        try {
            callScreeningDialog = builder.create();

            if (callScreeningDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 20);
                callScreeningDialog.getWindow().setBackgroundDrawable(inset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A dialog created just above has not been shown yet, so this normally reaches show().
        if (callScreeningDialog != null && callScreeningDialog.isShowing()) {
            callScreeningDialog.dismiss();
        } else {
            if (callScreeningDialog != null) {
                callScreeningDialog.show();
            }
        }

    }

    /**
     * Builds and shows the overlay permission dialog used by the color-call flow. Allow sends the
     * user to the overlay settings, and onResume picks up the result through overlayRequested.
     */
    private void showOverlayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.layout_overlay, null);
        builder.setView(view);

        Button btnAllow = view.findViewById(R.id.btnAllow);
        ImageView btnDeny = view.findViewById(R.id.btnDeny);

        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the settings screen opens, so it is gone when the
                // user comes back.
                if (overlayAlertDialog != null && overlayAlertDialog.isShowing()) {
                    overlayAlertDialog.dismiss();
                }
                try {
                    // Below P, Allow only closes the dialog. On P and later it also does nothing
                    // further when overlay permission is already held.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (!Settings.canDrawOverlays(getActivity())) {
                            // This is set before leaving so onResume can tell the overlay request came
                            // from here.
                            overlayRequested = true;
                            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            startActivity(i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (overlayAlertDialog != null && overlayAlertDialog.isShowing()) {
                    overlayAlertDialog.dismiss();
                }
            }
        });

        try {
            overlayAlertDialog = builder.create();
            if (overlayAlertDialog.getWindow() != null) {
                ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(back, 20);
                overlayAlertDialog.getWindow().setBackgroundDrawable(inset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (overlayAlertDialog != null && overlayAlertDialog.isShowing()) {
            overlayAlertDialog.dismiss();
        } else {
            if (overlayAlertDialog != null) {
                overlayAlertDialog.show();
            }
        }
    }

    /**
     * Performs no camera check itself. Its callers, the flash alert button and the camera result
     * handler, confirm CAMERA is granted first.
     */
    private void openFlashAlertSettings() {
        startActivity(new Intent(getActivity(), Dalbelix_FlashAlert_SettingsFragment.class));
    }

    /**
     * On M and later without CAMERA, this requests the permission under code 453 and returns. The
     * result handler then opens the torch screen because torchPending is set. With the permission
     * held, or below M, the torch activity opens directly.
     */
    private void openTorchLight() {
        if (getActivity() != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 453);
                        return;
                    }
                }
                try {
                    startActivity(new Intent(getActivity(), Dalbelix_TorchLightActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On M and later this asks the system to make this package the default dialer, and the answer
     * comes back to onActivityResult under code 232.
     */
    private void requestDefaultDialer() {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getActivity().getPackageName());
        }
        startActivityForResult(intent, 232);
    }

    /**
     * Works only on Q and later, and only when the call screening role is not yet held. It starts
     * the system role prompt, whose answer arrives under the same code 232 as the dialer request.
     */
    private void requestCallScreeningRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) getActivity().getSystemService(Context.ROLE_SERVICE);
            if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                startActivityForResult(intent, 232);
            }
        }
    }

    /**
     * Handler() with no arguments binds to the Looper of the calling thread. onCreateView calls
     * this on the main thread, so the poll tasks run there.
     */
    private void initHandlers() {
        callPollHandler = new Handler();
        smsPollHandler = new Handler();
        notificationPollHandler = new Handler();
    }

    /**
     * Walks the running-service list the platform returns and matches on the full class name.
     * Integer.MAX_VALUE asks for every entry instead of capping the count, and a null
     * ActivityManager gives false.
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
     * Reads the secure setting that lists enabled notification listeners as colon-separated
     * flattened component names, and matches on package only, so any listener component of this
     * app counts. For example, with "com.example.a/.L:com.example.b/.M" and own package
     * com.example.b, the first entry fails and the second returns true. A null or empty setting
     * gives false, and entries that do not parse are skipped.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getActivity().getPackageName();
        final String flat = Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds and shows the dialog that sends the user to notification listener settings. It does
     * nothing while the fragment has no activity. The checkbox and text views are kept in fields
     * so onResume can mark access as granted once the user returns.
     */
    private void showNotificationDialog() {
        if (getActivity() != null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            View view = getLayoutInflater().inflate(R.layout.layout_notificationdialog, null);
            builder.setView(view);
            notificationCheck = view.findViewById(R.id.cbNotification);
            ImageView closeDialog = view.findViewById(R.id.closeDialog);
            notificationText = view.findViewById(R.id.txtNotification);
            // Tapping the text closes the dialog before opening the listener settings. The
            // follow-up work happens in onResume, which reads pendingTarget.
            notificationText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (notificationDialog != null && notificationDialog.isShowing()) {
                        notificationDialog.dismiss();
                    }
                    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(i);
                }
            });
            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (notificationDialog != null && notificationDialog.isShowing()) {
                        notificationDialog.dismiss();
                    }
                }
            });
            try {
                notificationDialog = builder.create();
                if (notificationDialog.getWindow() != null) {
                    ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                    InsetDrawable inset = new InsetDrawable(back, 20);
                    notificationDialog.getWindow().setBackgroundDrawable(inset);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (notificationDialog != null && notificationDialog.isShowing()) {
                notificationDialog.dismiss();
            } else {
                if (notificationDialog != null) {
                    notificationDialog.show();
                }
            }
        }
    }

    /**
     * Requests one native ad and binds it to the template view. The load listener shows the
     * template on success and shows the placeholder text instead on failure. Any exception while
     * building or starting the request is logged, and the views keep their layout visibility.
     */
    private void loadNativeAd() {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getString(R.string.adMob_native_test_id));
            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd ad) {
                    // An ad that arrives after the view is gone is destroyed at once, unshown.
                    if (getView() == null) {
                        ad.destroy();
                        return;
                    }
                    // A fresh ad replaces the previous one, which is destroyed first so only the
                    // displayed ad stays alive.
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }
                    ColorDrawable background = new ColorDrawable(Color.WHITE);
                    nativeAd = ad;
                    // The template style sets a white main background before the ad is bound, so
                    // the styles apply to the ad's views.
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(background).build();
                    nativeAdView.setStyles(styles);
                    nativeAdView.setNativeAd(nativeAd);
                }
            }).build();
            builder.withNativeAdOptions(new NativeAdOptions.Builder().build());
            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d("adTest", "failed : " + loadAdError.getMessage());
                    // A failed load hides the template and shows the placeholder text, so the
                    // space is not left blank.
                    nativeAdView.setVisibility(View.GONE);
                    adPlaceholderText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLoaded() {
                    Log.d("adTest", "loaded");
                    nativeAdView.setVisibility(View.VISIBLE);
                    adPlaceholderText.setVisibility(View.GONE);
                }
            }).build().loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Waits for the notification listener, then reopens the main screen and the chosen feature.
    private final Runnable notificationPollTask = new Runnable() {
        @Override
        public void run() {
            // This polls every 500 ms until notification access appears. It stops rescheduling
            // when getActivity() is null or when onDestroyView removes it.
            if (getActivity() != null) {
                // Once access appears, this turns on "sms" in the SpeakCallerName file, restarts
                // MainActivity with CLEAR_TOP and a "noRate" extra, and then opens the battery
                // alerts screen when batteryPending is set, or WhatsAppSpeak otherwise. Finally it
                // finishes the host activity.
                if (isNotificationListenerEnabled()) {
                    getActivity().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit().putBoolean("sms", true).apply();
                    startActivity(new Intent(getActivity(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("noRate", true));
                    if (batteryPending) {
                        startActivity(new Intent(getActivity(), DalbelixBatteryAlerts.class));
                    } else {
                        startActivity(new Intent(getActivity(), WhatsAppSpeak.class));
                    }
                    getActivity().finish();
                    // This run has not posted itself again, so removing callbacks only drops any
                    // earlier pending copy, and the loop ends.
                    notificationPollHandler.removeCallbacks(notificationPollTask);
                } else {
                    // Until access is granted, the task posts itself again every 500 ms on the
                    // same handler.
                    notificationPollHandler.postDelayed(this, 500);
                }
            }
        }
    };

    // Waits for the SMS listener or the call permissions, then opens the pending settings screen.
    private final Runnable smsPollTask = new Runnable() {
        @Override
        public void run() {
            // While the fragment is detached, a run neither checks anything nor posts itself
            // again, so the loop stops.
            if (getActivity() != null) {
                boolean smsFinished = false;
                // smsPermissionPending chooses what to wait for. When it is set, the task waits
                // for notification listener access. Otherwise it waits until READ_CONTACTS,
                // READ_PHONE_STATE and CALL_PHONE are all granted.
                if (smsPermissionPending) {
                    if (isNotificationListenerEnabled()) {
                        smsFinished = true;
                    }
                } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    smsFinished = true;
                }
                if (smsFinished) {
                    // The SMS mode turns on the "sms" key and the call mode turns on "call". Both
                    // then restart MainActivity and open one screen in priority order: SMS
                    // settings, then WhatsAppSpeak, then caller-name settings.
                    if (smsPermissionPending) {
                        getActivity().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit().putBoolean("sms", true).apply();
                        startActivity(new Intent(getActivity(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("noRate", true));
                        if (smsSettingPending) {
                            startActivity(new Intent(getActivity(), Dalbelix_SmsSpeakSettingsFragment.class));
                            // The chosen pending flag is cleared after use, so a later run cannot
                            // open the same screen again.
                            smsSettingPending = false;
                        } else if (whatsAppPending) {
                            startActivity(new Intent(getActivity(), WhatsAppSpeak.class));
                            whatsAppPending = false;
                        } else {
                            startActivity(new Intent(getActivity(), Dalbelix_CallerNameSettingsFragment.class));
                        }
                        getActivity().finish();
                        smsPollHandler.removeCallbacks(smsPollTask);
                    } else {
                        getActivity().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit().putBoolean("call", true).apply();
                        startActivity(new Intent(getActivity(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("noRate", true));
                        if (smsSettingPending) {
                            startActivity(new Intent(getActivity(), Dalbelix_SmsSpeakSettingsFragment.class));
                            smsSettingPending = false;
                        } else if (whatsAppPending) {
                            startActivity(new Intent(getActivity(), WhatsAppSpeak.class));
                            whatsAppPending = false;
                        } else {
                            startActivity(new Intent(getActivity(), Dalbelix_CallerNameSettingsFragment.class));
                        }
                        getActivity().finish();
                        smsPollHandler.removeCallbacks(smsPollTask);
                    }
                } else {
                    // Neither condition holds yet, so the check repeats after 500 ms.
                    smsPollHandler.postDelayed(this, 500);
                }
            }
        }
    };

    // Waits for the call permissions, or sends the SMS flow to the notification listener settings.
    private final Runnable callPollTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                // In call mode, the task keeps polling until all three call permissions are
                // granted, then sets permissionGranted, which stops the reposting below.
                if (callPermissionPending) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                        callPollHandler.removeCallbacks(callPollTask);
                    }
                } else {
                    // Outside call mode, the task makes one pass and stops. If the SMS flow is
                    // pending without listener access, it opens listener settings with NO_HISTORY,
                    // so that settings screen does not stay in the back stack once the user leaves
                    // it.
                    if (smsPermissionPending && !isNotificationListenerEnabled()) {
                        Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(i);
                    }
                    permissionGranted = true;
                    callPollHandler.removeCallbacks(callPollTask);
                }
                // permissionGranted only turns false again in onDestroyView, so after it is set,
                // later runs on the same view do not post again.
                if (!permissionGranted) {
                    callPollHandler.postDelayed(this, 500);
                }
            }
        }
    };

    /**
     * Acts on P and later only. It shows the call screening dialog when the needed system role is
     * missing: the call screening role on Q and later, or default dialer status on P. When that
     * role is held, nothing is shown.
     */
    private void checkCallScreeningRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean done = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) getActivity().getSystemService(Context.ROLE_SERVICE);
                if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                    done = true;
                }
            } else {
                if (isDefaultDialer()) {
                    done = true;
                }
            }
            if (!done) {
                showCallScreeningDialog();
            }
        }
    }

    /**
     * Shows the retry dialog with the type inserted into its message, for example "Please allow
     * call permission so that app can work properly." The dialog is kept in a field so
     * onDestroyView can dismiss it.
     */
    private void showPermissionRationale(String type) {
        permissionRationaleDialog = buildPermissionDialog(getActivity(), type, "Please allow " + type + " permission so that app can work properly.");
        permissionRationaleDialog.show();
    }

    @Override
    public void onDestroyView() {
        // The native ad is destroyed so it does not outlive the view that displays it.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Removing the three poll tasks stops their 500 ms loops from starting activities for a
        // view that is gone.
        if (callPollHandler != null) {
            callPollHandler.removeCallbacks(callPollTask);
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (smsPollHandler != null) {
            smsPollHandler.removeCallbacks(smsPollTask);
        }
        if (notificationPollHandler != null) {
            notificationPollHandler.removeCallbacks(notificationPollTask);
        }
        // Both interstitial callbacks are detached, so a later dismissal cannot start a screen
        // from a fragment without a view.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
        }
        if (shownInterstitialAd != null) {
            shownInterstitialAd.setFullScreenContentCallback(null);
        }

        // Resetting the pending flags means a recreated view starts with no feature choice carried
        // over and with callPollTask free to poll again.
        callPermissionPending = false;
        smsPermissionPending = false;
        batteryPending = false;
        whatsAppFlow = false;
        whatsAppPending = false;
        smsSettingPending = false;
        torchPending = false;
        flashAlertPending = false;
        permissionGranted = false;

        // Each tracked dialog that is still showing is closed here, so none stays attached to the
        // window after the fragment view is gone.
        if (adDialog != null && adDialog.isShowing()) {
            adDialog.dismiss();
        }
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
        }
        if (callScreeningDialog != null && callScreeningDialog.isShowing()) {
            callScreeningDialog.dismiss();
        }
        if (overlayAlertDialog != null && overlayAlertDialog.isShowing()) {
            overlayAlertDialog.dismiss();
        }
        if (autoStartDialog != null && autoStartDialog.isShowing()) {
            autoStartDialog.dismiss();
        }
        if (notificationDialog != null && notificationDialog.isShowing()) {
            notificationDialog.dismiss();
        }
        if (protectedDialog != null && protectedDialog.isShowing()) {
            protectedDialog.dismiss();
        }
        if (permissionRationaleDialog != null && permissionRationaleDialog.isShowing()) {
            permissionRationaleDialog.dismiss();
        }
        if (permissionDeniedDialog != null && permissionDeniedDialog.isShowing()) {
            permissionDeniedDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, such as one from an interrupted request, is ignored.
        // grantResults[0] is READ_PHONE_STATE, because that permission is always listed first in
        // code 11 requests.
        if (requestCode == 11 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This chains to the next step. With contacts still missing, it requests them
                // under code 12, whose handler then finishes the flow.
                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                    }
                } else {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // With both permissions held, P and later still need the role or dialer,
                        // so checkCallScreeningRole may show its dialog. Below P no role is
                        // needed, so the "call" preference is turned on and the caller feature is
                        // enabled at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            checkCallScreeningRole();
                        } else {
                            speakPrefs.edit().putBoolean("call", true).apply();
                            callerDataProvider.get().setCallerEnabled(true);
                        }
                    }
                }
            } else {
                // When the system still allows a rationale, the retry dialog is shown. Otherwise a
                // dialog built by PermissionSettingsDialog for "call" is shown, and it is kept in
                // permissionDeniedDialog for onDestroyView.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    showPermissionRationale("call");
                } else {
                    permissionDeniedDialog = PermissionSettingsDialog.create(getActivity(), "call");
                    permissionDeniedDialog.show();
                }
            }
        }

        // This mirrors code 11 with the roles swapped. A granted contacts permission chains to the
        // phone state request when that is missing, and a denial produces the "contact" rationale
        // or settings dialog.
        if (requestCode == 12 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On P and later, the follow-up request also includes ANSWER_PHONE_CALLS,
                        // as the caller and color-call buttons do.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
                        }
                    }
                } else {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            checkCallScreeningRole();
                        } else {
                            speakPrefs.edit().putBoolean("call", true).apply();
                            callerDataProvider.get().setCallerEnabled(true);
                        }
                    }
                }
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    showPermissionRationale("contact");
                } else {
                    permissionDeniedDialog = PermissionSettingsDialog.create(getActivity(), "contact");
                    permissionDeniedDialog.show();
                }
            }
        }

        if (requestCode == 453 && grantResults.length > 0) {
            // This branch checks the current CAMERA state instead of grantResults.
            // flashAlertPending and torchPending are set as a pair by their buttons, so only one
            // of these screens is opened.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (flashAlertPending) {
                    openFlashAlertSettings();
                    // Granting the camera from the flash alert flow turns on flash alerts for both
                    // calls and SMS.
                    speakPrefs.edit().putBoolean("flashAlertCaller", true).apply();
                    speakPrefs.edit().putBoolean("flashAlertSMS", true).apply();
                }
                if (torchPending) {
                    try {
                        startActivity(new Intent(getActivity(), Dalbelix_TorchLightActivity.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 454 && grantResults.length > 0) {
            // Code 454 comes only from the announcer list button, and the list opens once contacts
            // access is held.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(getActivity(), DalbelixAnnouncer_list_Activity.class));
            }
        }

        if (requestCode == 3 && grantResults.length > 0) {
            throw null;
        }

        if (requestCode == 2 && grantResults.length > 0) {
            throw null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A return from the overlay settings completes the color-call flow. The flag is cleared
        // first so a later resume does not repeat the flow, then color calling is enabled and the
        // color activity opens, behind an ad when one is loaded.
        if (overlayRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Settings.canDrawOverlays(getActivity())) {
            overlayRequested = false;
            callerDataProvider.get().setColorCallEnabled(true);
            showAdThenColorActivity();
        }

        if (autoStartPrefs != null && autoStartPrefs.getBoolean("isEnabled", false)) {
            if (notificationDialog != null && notificationDialog.isShowing()) {
                notificationDialog.dismiss();
            }
        }
        if (redmiPrefs != null && redmiPrefs.getBoolean("autoEnabled", false) && redmiPrefs.getBoolean("showEnabled", false) && redmiPrefs.getBoolean("protectedEnabled", false)) {
            if (autoStartDialog != null && autoStartDialog.isShowing()) {
                autoStartDialog.dismiss();
            }
        }

        // The first time notification access is seen, the default speaking options are turned on,
        // and the screen saved in pendingTarget is opened. Both the dispatch and the reset of
        // pendingTarget sit inside this one-time block.
        if (isNotificationListenerEnabled()) {
            if (!speakPrefs.getBoolean("isFirstTimePressed", false)) {
                speakPrefs.edit().putBoolean("isFirstTimePressed", true).apply();
                speakPrefs.edit().putBoolean("sms", true).apply();
                speakPrefs.edit().putBoolean("whatsAppSenderName", true).apply();
                speakPrefs.edit().putBoolean("batteryFullSpeak", true).apply();
                speakPrefs.edit().putBoolean("isBatteryAnnounce", true).apply();
                speakPrefs.edit().putBoolean("batteryLowSpeak", true).apply();

                // The values match the buttons that set them: 1 from the SMS button, 2 from the
                // WhatsApp button, 3 from the battery button. Zero opens nothing.
                switch (pendingTarget) {
                    case 1:
                        startActivity(new Intent(getActivity(), Dalbelix_SmsSpeakSettingsFragment.class));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), WhatsAppSpeak.class));
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), DalbelixBatteryAlerts.class));
                        break;
                }
                pendingTarget = 0;
            }
            // The open dialog's link text is hidden and its checkbox is shown checked and locked,
            // so the user sees access as granted without being able to untick it.
            if (notificationText != null && notificationCheck != null) {
                notificationText.setVisibility(View.GONE);
                notificationCheck.setVisibility(View.VISIBLE);
                notificationCheck.setChecked(true);
                notificationCheck.setClickable(false);
            }
        }

        // The caller feature is brought back in line with the real system state. On Q and later,
        // phone state, contacts, the call screening role and overlay must all be held; on P the
        // role is replaced by default dialer status. When they are, the caller follows the
        // "isEnabled" preference; when they are not, the preference is reset and the caller is
        // disabled.
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) getActivity().getSystemService(Context.ROLE_SERVICE);
                if (hasPhoneStatePermission() && hasContactsPermission() && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) && Settings.canDrawOverlays(getActivity())) {
                    if (callScreeningPrefs != null && callScreeningPrefs.getBoolean("isEnabled", false)) {
                        Log.d("mydialerTesting", "inside");
                        callScreeningPrefs.edit().putBoolean("isEnabled", true).apply();
                        callerDataProvider.get().setCallerEnabled(true);
                    } else {
                        callerDataProvider.get().setCallerEnabled(false);
                    }
                    if (callScreeningDialog != null && callScreeningDialog.isShowing()) {
                        callScreeningDialog.dismiss();
                    }
                } else {
                    // For example, if overlay permission is revoked on a Q device, this branch
                    // writes isEnabled=false. After overlay is granted again, the branch above
                    // reads false and keeps the caller disabled.
                    callScreeningPrefs.edit().putBoolean("isEnabled", false).apply();
                    callerDataProvider.get().setCallerEnabled(false);
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                if (hasPhoneStatePermission() && hasContactsPermission() && isDefaultDialer() && Settings.canDrawOverlays(getActivity())) {
                    if (callScreeningPrefs != null && callScreeningPrefs.getBoolean("isEnabled", false)) {
                        callerDataProvider.get().setCallerEnabled(true);
                    } else {
                        callScreeningPrefs.edit().putBoolean("isEnabled", false).apply();
                        callerDataProvider.get().setCallerEnabled(false);
                    }
                    if (callScreeningDialog != null && callScreeningDialog.isShowing()) {
                        callScreeningDialog.dismiss();
                    }
                } else {
                    callScreeningPrefs.edit().putBoolean("isEnabled", false).apply();
                    callerDataProvider.get().setCallerEnabled(false);
                }
            } else {
                // Below P this path can only enable the caller, and only when the "isEnabled"
                // preference is already true; it never disables anything.
                if (hasPhoneStatePermission() && hasContactsPermission() && isDefaultDialer() && isNotificationListenerEnabled()) {
                    if (isNotificationListenerEnabled()) {
                        if (callScreeningPrefs != null && callScreeningPrefs.getBoolean("isEnabled", false)) {
                            callerDataProvider.get().setCallerEnabled(true);
                        }
                        if (callScreeningDialog != null && callScreeningDialog.isShowing()) {
                            callScreeningDialog.dismiss();
                        }
                    }
                }
            }
        }

        if (speakPrefs != null) {
            // A service is started only when some speaking option is on and the service that
            // its branch checks is not already running.
            if (speakPrefs.getBoolean("whatsAppSenderName", false) || speakPrefs.getBoolean("whatsAppMessageContent", false) || speakPrefs.getBoolean("sms", false) || speakPrefs.getBoolean("smscontent", false) || speakPrefs.getBoolean("isBatteryAnnounce", false)) {
                // Battery announcing takes precedence. Below P the dedicated battery service is
                // started directly. On P and later, SMSAnnouncer_Service is started in the
                // foreground with an "events" extra of "startBattery".
                if (speakPrefs.getBoolean("isBatteryAnnounce", false)) {
                    if (!isServiceRunning(DalbelixBatteryAnnounceService.class, getActivity())) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            getActivity().startService(new Intent(getActivity(), DalbelixBatteryAnnounceService.class));
                        } else {
                            Intent i = new Intent(getActivity(), SMSAnnouncer_Service.class);
                            i.putExtra("events", "startBattery");
                            getActivity().startForegroundService(i);
                        }
                    }
                } else {
                    // Without battery announcing, SMSAnnouncer_Service is started only on P and
                    // later, so below P nothing is started here.
                    if (!isServiceRunning(SMSAnnouncer_Service.class, getActivity())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Intent i = new Intent(getActivity(), SMSAnnouncer_Service.class);
                            getActivity().startForegroundService(i);
                        }
                    }
                }
            }
        }
        // The caller switch mirrors whether notification access is granted, and is re-read on
        // every onResume.
        if (isNotificationListenerEnabled()) {
            if (callerSwitch != null) {
                callerSwitch.setCheckedImmediately(true);
            }
        } else {
            if (callerSwitch != null) {
                callerSwitch.setCheckedImmediately(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // rootView must already be inflated by onCreateView before this runs, because every lookup
        // below reads from it.
        callerSpeakerButton = rootView.findViewById(R.id.callerSpeaker);
        smsSpeakerButton = rootView.findViewById(R.id.smsSpeaker);
        flashAlertButton = rootView.findViewById(R.id.flashAlert);
        flashLightButton = rootView.findViewById(R.id.flashLight);
        announcerListButton = rootView.findViewById(R.id.anouncer_list);
        batteryAnnounceButton = rootView.findViewById(R.id.batteryAnnounce);
        whatsappAnnounceButton = rootView.findViewById(R.id.whatsappAnnounce);
        adCallerIdButton = rootView.findViewById(R.id.ad_callerid);
        adCallerAppButton = rootView.findViewById(R.id.ad_callerapp);

        // The two ad buttons open a store listing through ACTION_VIEW. When no app handles the
        // link, the ActivityNotFoundException is logged and nothing opens.
        adCallerIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.numberlocator&hl=en&gl=US")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        adCallerAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.colorcalling")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        whatsappAnnounceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These flags point smsPollTask at WhatsAppSpeak and clear the interstitial
                // destination flags.
                whatsAppPending = true;
                smsSettingPending = false;
                whatsAppFlow = true;
                batteryPending = false;
                adTriggered = true;
                callerNameAfterAd = false;
                colorAfterAd = false;
                try {
                    if (!isNotificationListenerEnabled()) {
                        // This is remembered for onResume, which opens WhatsAppSpeak the first time
                        // notification access is found granted.
                        pendingTarget = 2;
                        showNotificationDialog();
                    } else {
                        startActivity(new Intent(getActivity(), WhatsAppSpeak.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The interstitial starts loading before the click handlers are attached. Taps that happen
        // before it loads take the direct-open fallback.
        loadInterstitialAd();

        callerSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the caller flow, so a successful role or dialer result in onActivityResult
                // enables the caller and then opens caller-name settings.
                pendingAction = 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Each tap advances at most one step. A missing phone state permission is
                        // requested first, then contacts, then the role dialog, and the result
                        // handlers chain the later steps. Only when everything is held does the
                        // tap reach the caller-name screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            RoleManager roleManager = (RoleManager) getActivity().getSystemService(Context.ROLE_SERVICE);
                            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                            } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                            } else if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                                showCallScreeningDialog();
                            } else {
                                // The nested else calls showAdThenCallerSettings with no loaded
                                // ad, so that path simply opens caller-name settings directly.
                                if (interstitialAd != null) {
                                    interstitialAd.show(getActivity());
                                    callerNameAfterAd = true;
                                    colorAfterAd = false;
                                } else {
                                    showAdThenCallerSettings();
                                }
                            }
                        } else {
                            // This is the P case, which checks default dialer status instead of
                            // the call screening role.
                            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                            } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                            } else if (!isDefaultDialer()) {
                                showCallScreeningDialog();
                            } else {
                                if (interstitialAd != null) {
                                    interstitialAd.show(getActivity());
                                    callerNameAfterAd = true;
                                    colorAfterAd = false;
                                } else {
                                    showAdThenCallerSettings();
                                }
                            }
                        }
                    } else {
                        // The M to O_MR1 range needs no role. O and O_MR1 also request
                        // ANSWER_PHONE_CALLS, while M and N request READ_PHONE_STATE alone.
                        int phonePermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (phonePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                            } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                            } else {
                                if (interstitialAd != null) {
                                    interstitialAd.show(getActivity());
                                    callerNameAfterAd = true;
                                    colorAfterAd = false;
                                } else {
                                    showAdThenCallerSettings();
                                }
                            }
                        } else {
                            if (phonePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
                            } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                            } else {
                                if (interstitialAd != null) {
                                    interstitialAd.show(getActivity());
                                    callerNameAfterAd = true;
                                    colorAfterAd = false;
                                } else {
                                    showAdThenCallerSettings();
                                }
                            }
                        }
                    }
                } else {
                    // Below M, permissions are granted at install, so the caller-name screen is
                    // reached without any requests.
                    if (interstitialAd != null) {
                        interstitialAd.show(getActivity());
                        callerNameAfterAd = true;
                        colorAfterAd = false;
                    } else {
                        showAdThenCallerSettings();
                    }
                }
            }
        });

        batteryAnnounceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!isNotificationListenerEnabled()) {
                        // The choice is remembered like the WhatsApp button's, so onResume opens
                        // the battery alerts screen on the first grant of notification access.
                        pendingTarget = 3;
                        showNotificationDialog();
                    } else {
                        startActivity(new Intent(getActivity(), DalbelixBatteryAlerts.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        smsSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This puts smsPollTask into notification-listener mode with SMS settings as its
                // target, and puts callPollTask on its non-call branch.
                smsSettingPending = true;
                whatsAppPending = false;
                callPermissionPending = false;
                smsPermissionPending = true;
                try {
                    if (!isNotificationListenerEnabled()) {
                        pendingTarget = 1;
                        showNotificationDialog();
                    } else {
                        // Both version branches end in showAdThenSmsSettings, so the SMS screen
                        // opens behind an ad when one is loaded, or directly otherwise.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            openSmsSettingsWithAd();
                        } else {
                            showAdThenSmsSettings();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        flashAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    // Setting this flag and clearing torchPending makes a camera grant under code
                    // 453 open flash alert settings instead of the torch.
                    flashAlertPending = true;
                    torchPending = false;
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        openFlashAlertSettings();
                    } else {
                        // Below M the camera is granted at install, so the first branch normally
                        // runs and this request is not reached.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 453);
                        }
                    }
                }
            }
        });

        announcerListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            // The request returns early. The code 454 result handler opens the
                            // list once contacts access is granted.
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 454);
                            return;
                        }
                    }
                    startActivity(new Intent(getActivity(), DalbelixAnnouncer_list_Activity.class));
                }
            }
        });

        flashLightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flags are set before openTorchLight, because its permission request may
                // return through the code 453 handler, which reads torchPending.
                torchPending = true;
                flashAlertPending = false;
                openTorchLight();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reaches the success handling. Any other result, such as a declined role
        // or dialer prompt, resets the "isEnabled" preference and disables the caller.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 232) {
                Log.d("dialerTesting", "intentVal : " + pendingAction);
                // pendingAction decides the effect. Case 0 (startup) and case 1 (caller button)
                // turn on "call" and enable the caller, case 1 also opens caller-name settings,
                // and case 2 (color button) enables color calling.
                switch (pendingAction) {
                    case 0:
                        speakPrefs.edit().putBoolean("call", true).apply();
                        callerDataProvider.get().setCallerEnabled(true);
                        break;
                    case 1:
                        speakPrefs.edit().putBoolean("call", true).apply();
                        callerDataProvider.get().setCallerEnabled(true);
                        showAdThenCallerSettings();
                        break;
                    case 2:
                        callerDataProvider.get().setColorCallEnabled(true);
                        break;
                }
                // After a successful change, both permission dialogs are dismissed if they are
                // still showing.
                if (overlayAlertDialog != null && overlayAlertDialog.isShowing()) {
                    overlayAlertDialog.dismiss();
                }
                if (callScreeningDialog != null && callScreeningDialog.isShowing()) {
                    callScreeningDialog.dismiss();
                }
            } else if (requestCode == 101) {
                throw null;
            }
        } else {
            callScreeningPrefs.edit().putBoolean("isEnabled", false).apply();
            callerDataProvider.get().setCallerEnabled(false);
        }
    }

    /**
     * Loads one interstitial and keeps it in interstitialAd. Each dismissal starts the next load,
     * so an ad can stay ready between taps. A load failure leaves the field null, and the callers
     * then open their screens directly.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (getActivity() != null) {
            // Nothing is loaded when getActivity() is null, and interstitialAd keeps whatever it held
            // before.
            InterstitialAd.load(getActivity(), getResources().getString(R.string.adintertitial_bidding), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    Log.d("InterAdTesting", "onAdLoaded");
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The reload starts before the destination screen opens, so the next
                            // ad is already loading while that screen is in use.
                            loadInterstitialAd();
                            if (adDialog != null && adDialog.isShowing()) {
                                adDialog.dismiss();
                            }
                            // The destination follows the flags set just after show(): caller-name
                            // settings, then the color activity, and otherwise SMS speak settings.
                            if (callerNameAfterAd) {
                                startActivity(new Intent(getActivity(), Dalbelix_CallerNameSettingsFragment.class));
                            } else if (colorAfterAd) {
                                startActivity(new Intent(getActivity(), ActivityMainColor.class));
                            } else {
                                startActivity(new Intent(getActivity(), Dalbelix_SmsSpeakSettingsFragment.class));
                            }
                            Log.d("InterAdTesting", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // A failed show only logs. The ad stays in interstitialAd, because the
                            // reference is cleared only when the ad appears.
                            Log.d("InterAdTesting", "The ad failed to show.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Clearing the reference as soon as the ad is on screen means a later
                            // tap cannot show the same ad twice. Until the reload started on
                            // dismissal finishes, callers fall back to opening their screen
                            // directly. The ad on screen is kept in shownInterstitialAd, so
                            // onDestroyView can still detach this callback.
                            interstitialAd = null;
                            shownInterstitialAd = ad;
                            Log.d("InterAdTesting", "The ad was shown.");
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d("InterAdTesting", loadAdError.getMessage());
                    interstitialAd = null;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no activity attached, nothing is built, and the method returns a null rootView.
        if (getActivity() != null) {
            // Injection must come first, because callerDataProvider is used by the click handlers,
            // the permission and activity results, and onResume.
            DalbelixApp.getApp(getActivity()).getAppComponent().inject(this);
            // The layout is inflated without attaching to the container, so the fragment framework
            // adds it to the container itself.
            rootView = inflater.inflate(R.layout.dalbelix_first, container, false);
            nativeAdView = rootView.findViewById(R.id.my_template);
            adPlaceholderText = rootView.findViewById(R.id.adPlaceText);
            // Loading starts after both ad views are found, because the load callbacks write to
            // nativeAdView and adPlaceholderText.
            loadNativeAd();
            colorCallButton = rootView.findViewById(R.id.colorCall);
            // All preference files are opened here. onResume writes to callScreeningPrefs on P and above
            // without checking it for null, so it must be assigned before then.
            callScreeningPrefs = getActivity().getSharedPreferences("CallScreening", Context.MODE_PRIVATE);
            autoStartPrefs = getActivity().getSharedPreferences("AutoStart", Context.MODE_PRIVATE);
            redmiPrefs = getActivity().getSharedPreferences("RedmiSettings", Context.MODE_PRIVATE);
            guidePrefs = getActivity().getSharedPreferences("prefGuide", Context.MODE_PRIVATE);
            speakPrefs = getActivity().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
            colorCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the color-call flow, so a successful role or dialer result enables
                    // color calling instead of the caller.
                    pendingAction = 2;
                    // This follows the same step-by-step order as the caller button. On P and
                    // later it adds an overlay permission step before the color activity opens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                RoleManager roleManager = (RoleManager) getActivity().getSystemService(Context.ROLE_SERVICE);
                                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                                } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                                } else if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                                    showCallScreeningDialog();
                                } else {
                                    // Without overlay permission the user gets the overlay dialog.
                                    // onResume completes the flow once overlayRequested is set and the
                                    // permission is held.
                                    if (Settings.canDrawOverlays(getActivity())) {
                                        showAdThenColorActivity();
                                    } else {
                                        showOverlayDialog();
                                    }
                                }
                            } else {
                                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                                } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                                } else if (!isDefaultDialer()) {
                                    showCallScreeningDialog();
                                } else {
                                    if (Settings.canDrawOverlays(getActivity())) {
                                        showAdThenColorActivity();
                                    } else {
                                        showOverlayDialog();
                                    }
                                }
                            }
                        } else {
                            // Below P no overlay check is made, and once both permissions are held
                            // the color activity opens behind an ad when one is loaded.
                            int phonePermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (phonePermission != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                                } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                                } else {
                                    showAdThenColorActivity();
                                }
                            } else {
                                if (phonePermission != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
                                } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                                } else {
                                    showAdThenColorActivity();
                                }
                            }
                        }
                    } else {
                        showAdThenColorActivity();
                    }
                }
            });

            Log.d("messageTestingEnabled", "" + isNotificationListenerEnabled());

            mainLayout = rootView.findViewById(R.id.mainlayout);

            // The handlers must exist before any poll task could be posted, and onDestroyView
            // relies on them when it removes those tasks.
            initHandlers();
            // On first display, the same step-by-step walk runs with pendingAction 0, so a granted
            // role or dialer result only enables the caller and opens no screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingAction = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        RoleManager roleManager = (RoleManager) getActivity().getSystemService(Context.ROLE_SERVICE);
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                        } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                        } else if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                            // checkCallScreeningRole checks the role again before it shows the
                            // call screening dialog.
                            checkCallScreeningRole();
                        }
                    } else {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                        } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                        } else if (!isDefaultDialer()) {
                            checkCallScreeningRole();
                        }
                    }
                } else {
                    // Below P the walk only requests permissions. The result handlers enable the
                    // caller once both phone state and contacts are held.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 11);
                        } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                        }

                    } else {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
                        } else if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 12);
                        }
                    }
                }
            }
        }
        return rootView;
    }
}
