/*
 * An Android screen that switches between a torch service and an SOS light service. It also opens
 * a screen-brightness page and a blinking-light page once the app is allowed to write system
 * settings. setupViews reads which services are already running to set the starting icons and
 * flags, then wires the four buttons. The torch and SOS buttons each stop the other mode first, so
 * the two are never requested on together. Services are driven only by "Turn On" and "Turn Off"
 * action intents. When the write-settings permission is missing, the handler polls
 * writeSettingsChecker until it is granted, and a native ad is loaded after the views are set up.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.updated_Dalbelix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.TechnoltsblinkLight;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixMyTorchLightServiceControler;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixSOSLight_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixScreenBrightnessControl;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;

public class Dalbelix_TorchLightActivity extends AppCompatActivity {
    ImageView sosLightView;
    /**
     * Both flags mirror what this screen last asked the services to do. setupViews seeds them from
     * the running-service list, so reopening the screen while a light is on shows the right state.
     */
    boolean torchOn=false, sosOn=false;
    /**
     * Records which settings-dependent button was tapped last, so writeSettingsChecker knows what
     * to open after the permission arrives: true means the brightness screen, false means the
     * blink screen.
     */
    boolean brightnessMode = false;
    TemplateView nativeTemplate;
    TextView adPlaceText;
    /**
     * Holds the ad currently shown so it can be destroyed when a newer one replaces it or when the
     * activity is destroyed.
     */
    NativeAd nativeAd;
    /**
     * Created in onCreate; the click listeners still null-check it before posting or removing the
     * checker.
     */
    private Handler handler;

    /**
     * Scans the running-service list for an entry whose class name equals the full name of the
     * given class. Any exception during the lookup is printed and reported as not running;
     * Integer.MAX_VALUE asks for the list without a size cap.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Builds one AdLoader with a native-ad callback that installs the ad and a listener that swaps
     * visibility between the template and the placeholder text, then sends a single request.
     */
    private void loadNativeAd(){
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.adMob_native_test_id));

        builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd loadedAd) {
                        // An ad that arrives after this screen is destroyed is dropped at once.
                        if (isDestroyed()) {
                            loadedAd.destroy();
                            return;
                        }
                        // An earlier ad is destroyed before the field is overwritten, because
                        // afterwards nothing would refer to it any more.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }

                        ColorDrawable color = new ColorDrawable(Color.WHITE);
                        nativeAd = loadedAd;

                        // The white background style is applied before setNativeAd so the template
                        // draws the ad with it.
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(color).build();
                        nativeTemplate.setStyles(styles);
                        nativeTemplate.setNativeAd(nativeAd);
                    }

                }).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the failure by logging, altering the UI, and so on.
                Log.d("adTest", "failed : " + loadAdError.getMessage());
                // On failure the template is hidden and adPlaceText is shown in its place. Both
                // views are looked up in onCreate before loadNativeAd runs, so these callbacks can
                // use them.
                nativeTemplate.setVisibility(View.GONE);
                adPlaceText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                Log.d("adTest", "loaded" );
                nativeTemplate.setVisibility(View.VISIBLE);
                adPlaceText.setVisibility(View.GONE);
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }
    /**
     * Must run after setContentView, because every view is found by id here and the listeners
     * capture these views.
     */
    public void  setupViews(){
        ImageView flashLightView = findViewById(R.id.torchLight);
        sosLightView = findViewById(R.id.sosLight);
        ImageView brightnessLightView = findViewById(R.id.screenLight);
        ImageView blinkLight = findViewById(R.id.led_blink);
        try {
            // A torch service left running from an earlier visit shows the on icon and sets
            // torchOn, so the first tap turns it off rather than on. The SOS check below does the
            // same.
            if (isServiceRunning(DalbelixMyTorchLightServiceControler.class)) {
                flashLightView.setImageDrawable(getResources().getDrawable(R.drawable.techpower_on));
                torchOn = true;
            }
        }catch (Exception e){e.printStackTrace();}
        try {
            if (isServiceRunning(DalbelixSOSLight_Service.class)) {
                sosLightView.setImageDrawable(getResources().getDrawable(R.drawable.techsos_ont));
                sosOn = true;
            }
        }catch (Exception e){e.printStackTrace();}

        RelativeLayout leftArrow = findViewById(R.id.leftArrowTorch);

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass directly; the onBackPressed override only delegates, so the
                // effect is the same.
                Dalbelix_TorchLightActivity.super.onBackPressed();
            }
        });
        // If SOS is on, this tap only stops SOS, and the torch comes on through the delayed
        // re-click. Example: sosOn true, so sosOn becomes false and Turn Off is sent. SOS is still
        // listed as running, so the toggle is skipped. 1000 ms later the re-click finds sosOn
        // false and, once SOS has stopped and torchOn is false, sends Turn On.
        flashLightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(sosOn){
                        sosOn = false;
                        sosLightView.setImageDrawable(getResources().getDrawable(R.drawable.techsos_oft));
                        if (isServiceRunning(DalbelixSOSLight_Service.class)){
                            // From Android 8.0 on, startForegroundService is used for both the on
                            // and the off action; older versions use startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixSOSLight_Service.class).setAction("Turn Off"));
                            } else {
                                startService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixSOSLight_Service.class).setAction("Turn Off"));
                            }

                            // The SOS service is still listed as running, so the check below skips
                            // the torch toggle. This re-click after 1000 ms retries it once, and
                            // because sosOn is now false it does not schedule another.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    flashLightView.callOnClick();
                                }
                            },1000);
                        }

                    }

                    // The toggle runs only while the SOS service is not listed as running, which
                    // keeps the two modes apart.
                    if(!isServiceRunning(DalbelixSOSLight_Service.class)) {
                        if (torchOn) {
                            torchOn = false;
                            flashLightView.setImageDrawable(getResources().getDrawable(R.drawable.techpower_of));
                            // Turn Off is sent only if the torch service still runs; otherwise
                            // just the icon and flag change.
                            if (isServiceRunning(DalbelixMyTorchLightServiceControler.class)) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixMyTorchLightServiceControler.class).setAction("Turn Off"));
                                } else {
                                    startService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixMyTorchLightServiceControler.class).setAction("Turn Off"));
                                }
                            }
                        } else {
                            // The flag and icon are set after Turn On is sent. If starting the
                            // service throws, the catch prints it and torchOn stays false.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixMyTorchLightServiceControler.class).setAction("Turn On"));
                            } else {
                                startService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixMyTorchLightServiceControler.class).setAction("Turn On"));
                            }
                            torchOn = true;
                            flashLightView.setImageDrawable(getResources().getDrawable(R.drawable.techpower_on));
                        }
                    }
                }
                catch (Exception e){e.printStackTrace();}
            }
        });
        // Mirrors the torch button with the roles swapped: an active torch is stopped first, and
        // SOS starts on the delayed re-click.
        sosLightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(torchOn){
                        torchOn = false;
                        flashLightView.setImageDrawable(getResources().getDrawable(R.drawable.techpower_of));
                        if (isServiceRunning(DalbelixMyTorchLightServiceControler.class)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixMyTorchLightServiceControler.class).setAction("Turn Off"));
                            } else {
                                startService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixMyTorchLightServiceControler.class).setAction("Turn Off"));
                            }

                            // Same retry as the torch button: the torch service is still listed as
                            // running, so the check below skips SOS. This re-click after 1000 ms
                            // tries again, and torchOn is already false, so there is only one retry.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sosLightView.callOnClick();
                                }
                            },1000);
                        }
                    }

                    // SOS is toggled only while the torch service is not listed as running.
                    if(!isServiceRunning(DalbelixMyTorchLightServiceControler.class)) {
                        if (sosOn) {
                            sosOn = false;
                            sosLightView.setImageDrawable(getResources().getDrawable(R.drawable.techsos_oft));
                            if (isServiceRunning(DalbelixSOSLight_Service.class)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixSOSLight_Service.class).setAction("Turn Off"));
                                } else {
                                    startService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixSOSLight_Service.class).setAction("Turn Off"));
                                }
                            }
                        } else {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixSOSLight_Service.class).setAction("Turn On"));
                            } else {
                                startService(new Intent(Dalbelix_TorchLightActivity.this, DalbelixSOSLight_Service.class).setAction("Turn On"));
                            }
                            sosOn = true;
                            sosLightView.setImageDrawable(getResources().getDrawable(R.drawable.techsos_ont));
                        }
                    }
                }
                catch (Exception e){e.printStackTrace();}

            }
        });
        // brightnessMode is set before the permission check so that, if polling starts, the
        // checker opens the brightness screen. Below Android 6.0 there is no runtime
        // write-settings check, and the screen opens at once.
        brightnessLightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    try {
                        brightnessMode = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(getApplicationContext())) {

                            // Removing before posting keeps repeated taps from starting a second
                            // polling loop. The checker runs once right away and then keeps
                            // re-posting itself while permission is still missing.
                            if (handler != null) handler.removeCallbacks(writeSettingsChecker);
                            if (handler != null) handler.post(writeSettingsChecker);

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS) ;
                            intent.setData(Uri.parse("package:" + getPackageName())) ;
                            // NO_HISTORY drops the system settings page from the back stack once
                            // the user leaves it; NEW_TASK is added on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY) ;
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Returns so the target screen opens only when the checker sees the
                            // permission granted.
                            return;
                        }
                        startActivity(new Intent(Dalbelix_TorchLightActivity.this, DalbelixScreenBrightnessControl.class));
                    } else
                        startActivity(new Intent(Dalbelix_TorchLightActivity.this, DalbelixScreenBrightnessControl.class));

                }
                catch (Exception e){e.printStackTrace();}
            }
        });

        // Same flow as the brightness button, but brightnessMode false makes the checker open the
        // blink screen.
        blinkLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    brightnessMode = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(getApplicationContext())) {

                        if (handler != null) handler.removeCallbacks(writeSettingsChecker);
                        if (handler != null) handler.post(writeSettingsChecker);

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS) ;
                        intent.setData(Uri.parse("package:" + getPackageName())) ;
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY) ;
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                    startActivity(new Intent(Dalbelix_TorchLightActivity.this, TechnoltsblinkLight.class));
                } else
                    startActivity(new Intent(Dalbelix_TorchLightActivity.this, TechnoltsblinkLight.class));
                }
                catch (Exception e){e.printStackTrace();}
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: views are wired after setContentView, and nativeTemplate and adPlaceText are
     * assigned before loadNativeAd because its callbacks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalbelix_torch_light_our);

        handler = new Handler();

        setupViews();
        nativeTemplate = findViewById(R.id.my_template);
        adPlaceText = findViewById(R.id.adPlaceText);
        loadNativeAd();

    }
    // Polls until write-settings permission is granted, then opens the requested screen.
    private final Runnable writeSettingsChecker = new Runnable() {
        @Override
        public void run() {
            // Below Android 6.0 the checker does nothing and does not re-post. On later versions
            // it re-posts every 500 ms until permission is granted. Example: a brightness tap
            // without permission runs the checker at once, finds canWrite false, and polls. After
            // the user grants it, the next run opens the screens and stops polling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getApplicationContext())) {
                    // A fresh copy of this activity is started first, then the target screen on
                    // top of it, and this instance finishes. Once the user backs out of the
                    // target, they land on a new torch screen.
                    startActivity(new Intent(Dalbelix_TorchLightActivity.this, Dalbelix_TorchLightActivity.class));
                    if(brightnessMode){
                        startActivity(new Intent(Dalbelix_TorchLightActivity.this, DalbelixScreenBrightnessControl.class));
                        // Reset after use so a later grant does not reopen the brightness screen
                        // by mistake; the blink path already has it false.
                        brightnessMode = false;
                    }else {
                        startActivity(new Intent(Dalbelix_TorchLightActivity.this, TechnoltsblinkLight.class));
                    }
                    finish();
                    // The checker re-posts itself only when permission is missing, so removing any
                    // pending copy here ends the loop.
                    handler.removeCallbacks(this);
                }
                else
                    handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Releases the ad held by this screen, whether it came from the first load or a
        // replacement.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Stops polling so the checker cannot start screens or call finish after this activity is
        // gone.
        if (handler != null) handler.removeCallbacks(writeSettingsChecker);
        brightnessMode = false;
        super.onDestroy();
    }

}
