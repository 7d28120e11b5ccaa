/*
 * Shows a full-screen page that alternately shows and hides a black overlay every 60 ms while
 * raising screen brightness. onCreate hides the status bar and starts BlinkThread. onResume sets
 * brightness to 255 and onPause sets it to 140. onDestroy clears the shared running flag so the
 * thread stops toggling.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

public class TechnoltsblinkLight extends AppCompatActivity {

    /**
     * Written by the UI thread in onDestroy and read by BlinkThread, hence volatile.
     */
    private volatile boolean running = true;
    /**
     * Only BlinkThread changes it. It is passed to setBlackScreen before being flipped, so the
     * overlay is shown on the first step.
     */
    boolean lightOn = false;

    /**
     * Called from BlinkThread; only the visibility change is posted to the UI thread. A hidden
     * value of true removes the overlay, and false shows it.
     */
    private void setBlackScreen(boolean hidden) {
        final LinearLayout blackScreen = (LinearLayout) findViewById(R.id.blackScreen);

        Log.i("mainCaller", "mainCaller: " + hidden);
        if (hidden) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blackScreen.setVisibility(View.GONE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blackScreen.setVisibility(View.VISIBLE);

                }
            });
        }

    }

    /**
     * Switches to manual brightness first, so automatic brightness does not replace the chosen
     * value, then stores the value. It is used below API 23 and makes no write-permission check.
     */
    private void setBrightnessLegacy(int brightness) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * From API 23 the value is written only when Settings.System.canWrite allows it, and the
     * brightness mode is left as it is. Below API 23 this does nothing.
     */
    public void setBrightness(int brightness) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getApplicationContext())) {
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.dalbelix_torch_screen);

        try {
            new BlinkThread().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below API 23 the mode is set to manual before writing 140, the same steps as
                // setBrightnessLegacy.
                setBrightness(140);
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 140);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setBrightness(255);
            } else {
                setBrightnessLegacy(255);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    private class BlinkThread extends Thread {
        private int cycles = 9000;
        private int sleepMillis = 60;

        @Override
        public void run() {
            try {
                // Runs cycles * 2 steps, 18000 with the defaults, one toggle each with 60 ms
                // sleeps between them, about 18 minutes in all. After running turns false, the
                // remaining steps pass without toggling or sleeping.
                for (int i = (cycles * 2); i > 0; i--) {
                    if (running) {
                        setBlackScreen(lightOn);
                        lightOn = !lightOn;

                        // No sleep after the last step, so the thread ends right away.
                        if (i != 1) {
                            Thread.sleep(sleepMillis);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
