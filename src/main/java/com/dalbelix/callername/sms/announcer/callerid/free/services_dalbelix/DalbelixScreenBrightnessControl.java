/*
 * Shows a full-screen torch screen (dalbelix_torch_screen) that sets system brightness to 255
 * while visible and to 140 when paused. On API 23+ the value is written only when
 * Settings.System.canWrite allows it; otherwise nothing changes. Below API 23 it also switches
 * brightness to manual mode and holds a dim-screen wake lock while resumed, released in onPause or
 * onDestroy.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

public class DalbelixScreenBrightnessControl extends AppCompatActivity {
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;

    /**
     * Writes SCREEN_BRIGHTNESS, whose range is 0–255. Below API 23, or without permission to write
     * system settings, the call returns without effect.
     */
    public void setBrightness(int brightness) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getApplicationContext())) {
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar so the lit screen fills the display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dalbelix_torch_screen);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                powerManager = (PowerManager) getSystemService(POWER_SERVICE);

                if (powerManager != null) {
                    // The wake lock exists only below API 23. If it could not be created, wakeLock
                    // stays null and the acquire in onResume throws, which is caught there.
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, ":My Tag");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (this.wakeLock != null && this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
        } catch (Exception e) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (this.wakeLock != null && this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ no wake lock exists, so returning early skips its release and the
                // old-API settings writes.
                setBrightness(140);
                return;
            }
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            // Manual mode is set before the level so the written brightness is used instead of
            // automatic adjustment.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 140);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setBrightness(255);
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                // The 600000 ms timeout is 10 minutes, so the screen lock is dropped even if
                // onPause never releases it.
                this.wakeLock.acquire(600000L);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
