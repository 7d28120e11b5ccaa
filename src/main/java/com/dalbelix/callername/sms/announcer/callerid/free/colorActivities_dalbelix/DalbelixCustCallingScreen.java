/*
 * Builds the full-screen incoming-call view in onCreate, then reacts to three inputs: the contact
 * table's LiveData picks the picture, the two animation buttons answer or end the call, and an
 * EventBus event or a local broadcast closes it. The picture choice runs again whenever the table
 * changes while the screen is open. onCreate registers with EventBus and the receiver and
 * onDestroy undoes both, so the two must stay paired.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;
import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.List;

import data.CallerData;
import di.LazyProvider;
import entities.CallerMediaItem;
import viewmodel.CallerDataViewModel;

/**
 * The calling screen below API 28, opened by DalbelixIncomingCallReceiver on RINGING with the
 * extras "callingNumber" and "callingName". Like ForeGroundStarter's overlay from API 28, it shows
 * the caller's name and number over the contact's call screen (else the applied one), with answer
 * and decline buttons. It closes on the receiver's finish events: a DalbelixGifModel with
 * activityShouldFinish (call answered) or the "avengers" broadcast with flashAven=finish (call
 * ended).
 */
public class DalbelixCustCallingScreen extends AppCompatActivity {
    /**
     * Filled by inject at the start of onCreate, before the observer can read it; get() is only
     * called when no contact matches.
     */
    LazyProvider<CallerData> userDataHolder;
    SimpleDraweeView callerImage;
    LottieAnimationView startCallAnim, endCallAnim;
    TelecomManager telecomManager;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // equals is called on the literal, so a missing extra (null) simply does not match and
            // the screen stays open.
            if ("finish".equals(intent.getStringExtra("flashAven"))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DalbelixApp) getApplicationContext()).getAppComponent().inject(this);
        // Lets the screen appear over the lock screen, wake the display and keep it on while the
        // call rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.technoltsactivity_custcalling_screen);

        final String number = getIntent().getStringExtra("callingNumber");
        String name = getIntent().getStringExtra("callingName");
        ((TextView) findViewById(R.id.callingNumber)).setText(number);
        ((TextView) findViewById(R.id.callingName)).setText(name == null || name.length() <= 0 ? "Unknown Number" : name);
        callerImage = findViewById(R.id.dancingImage);
        telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);

        // The observer fires when the first query result arrives and again on every later change
        // to the table, choosing the picture afresh each time.
        new CallerDataViewModel(this).getMediaItems().observe(this, new Observer<List<CallerMediaItem>>() {
            @Override
            public void onChanged(List<CallerMediaItem> items) {
                CallerMediaItem match = null;
                if (items != null && number != null) {
                    for (CallerMediaItem item : items) {
                        // Spaces are stripped from both sides before comparing, so "98 765"
                        // matches "98765"; there is no break, so when several rows match, the last
                        // one in the list wins.
                        if (item.getNumber() != null && number.replace(" ", "").equals(item.getNumber().replace(" ", ""))) {
                            match = item;
                        }
                    }
                }
                // Fallback order: the contact's own screen, then the applied screen if the call
                // screen is enabled, else the first built-in.
                if (match != null) {
                    showMedia(match.getFolderPath(), match.getFileName());
                } else if (userDataHolder.get().isCallScreenEnabled()) {
                    showMedia(userDataHolder.get().getFolderPath(), userDataHolder.get().getCallScreenName());
                } else {
                    showMedia("android.resource://" + getPackageName() + "/drawable/", "techgifnumber1");
                }
            }
        });

        startCallAnim = findViewById(R.id.anim_call_start);
        endCallAnim = findViewById(R.id.anim_call_end);
        startCallAnim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // acceptRingingCall exists from API 26 and needs ANSWER_PHONE_CALLS; without
                // either, the button only closes the screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasAnswerPermission()) {
                    telecomManager.acceptRingingCall();
                }
                finish();
            }
        });
        endCallAnim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // endCall exists from API 28 and needs the same permission; below that, or without
                // it, the button only closes the screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasAnswerPermission()) {
                    telecomManager.endCall();
                }
                finish();
            }
        });

        EventBus.getDefault().register(this);
        // From API 33 the receiver is registered as not exported, so only this app's own
        // broadcasts reach it; earlier versions take no such flag in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, new IntentFilter("avengers"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, new IntentFilter("avengers"));
        }
    }

    private boolean hasAnswerPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A built-in screen is a drawable named without ".gif"; a file is animated when it ends in
     * ".gif" or ".GIF", else shown as a still image.
     */
    private void showMedia(String folder, String fileName) {
        // A resource address is recognised by that prefix anywhere in the folder string; a name
        // such as "techgifnumber1" passes through unchanged and is appended to ".../drawable/".
        if (folder.contains("android.resource://")) {
            callerImage.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(folder + fileName.replace(".gif", "")))
                    .setAutoPlayAnimations(true)
                    .build());
        } else if (fileName.endsWith(".gif") || fileName.endsWith(".GIF")) {
            callerImage.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.fromFile(new File(folder, fileName)))
                    .setAutoPlayAnimations(true)
                    .build());
        } else {
            callerImage.setImageURI(Uri.fromFile(new File(folder, fileName)));
        }
    }

    /**
     * Delivered on the main thread, so finish runs there whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallStateChanged(DalbelixGifModel event) {
        if (event.isActivityShouldFinish()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering both sources first keeps a late event or broadcast from reaching a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(finishReceiver);
        // Stops the button animations before their views are torn down.
        startCallAnim.cancelAnimation();
        endCallAnim.cancelAnimation();
        super.onDestroy();
    }
}
