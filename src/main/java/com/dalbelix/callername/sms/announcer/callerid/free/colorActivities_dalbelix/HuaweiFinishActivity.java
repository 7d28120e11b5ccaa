/*
 * Short-lived full-screen activity that wakes the screen, shows over the lock screen, tries to
 * dismiss the keyguard and then closes itself. onCreate sets the window flags, requests keyguard
 * dismissal on O and later, disables the keyguard through a KeyguardLock and posts finishRunnable.
 * onDestroy re-enables that lock and removes the pending runnable.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

public class HuaweiFinishActivity extends AppCompatActivity {
    KeyguardManager km;
    KeyguardManager.KeyguardLock kl;
    Handler handler;

    /**
     * Kept in a field so onDestroy can remove this same instance from the handler.
     */
    private Runnable finishRunnable = new Runnable(){
        @Override
        public void run(){
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);

        if (km != null) {
            // kl stays null when no keyguard service is returned; onDestroy checks for that.
            kl = km.newKeyguardLock("App");
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        if(getWindow()!=null)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_huawei_finish_dalbelix);

        // From API 27 these activity methods set the same wake and show-when-locked behaviour as
        // the window flags above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        }


        Log.i("DozeMode","createHuawSms: finishhhhh");

        // Any exception from the keyguard calls is printed and ignored, so the close timer below
        // is still posted.
        try
        {
            if (km.isKeyguardLocked()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // The callbacks only call super, so the outcome of the dismissal request does
                    // not change what happens next.
                    km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissCancelled() {
                            super.onDismissCancelled();
                        }

                        @Override
                        public void onDismissError() {
                            super.onDismissError();

                        }

                        @Override
                        public void onDismissSucceeded() {
                            super.onDismissSucceeded();

                        }
                    });
                }
                // Runs on every version whenever the device is locked, after the dismissal request
                // on O and later.
                kl.disableKeyguard();
            }
        }
        catch(Exception e) { e.printStackTrace(); }

        // Close this screen automatically after two seconds
        handler = new Handler();
        handler.postDelayed(finishRunnable,2000);

    }


    @Override
    protected void onDestroy(){
        // Restores the keyguard disabled in onCreate.
        if(kl != null)
            kl.reenableKeyguard();

        if(handler != null)
            handler.removeCallbacks(finishRunnable);

        super.onDestroy();
    }
}
