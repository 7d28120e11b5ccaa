package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

/**
 * Full-screen torch screen. It sets system brightness to 255 while resumed and back to the fixed
 * value 140 when paused, not to the previous level.
 */
public class DalbelixScreenBrightnessControl extends AppCompatActivity {
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;

    /**
     * From API 23 this needs the user-granted WRITE_SETTINGS permission. Without it canWrite is
     * false and brightness is left unchanged silently.
     */
    public void setBrightness(int brig) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (android.provider.Settings.System.canWrite(getApplicationContext()) == true) {
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brig);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView. Feature 1 is FEATURE_NO_TITLE and flag 1024 is
        // FLAG_FULLSCREEN.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.dalbelix_torch_screen);
        if (Build.VERSION.SDK_INT < 23) {
            try {
                powerManager = (PowerManager) getSystemService(POWER_SERVICE);

                if (powerManager != null) {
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

            if (Build.VERSION.SDK_INT < 23) {
                if (this.wakeLock != null && this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
        } catch (Exception e2) {

            if (Build.VERSION.SDK_INT < 23) {
                if (this.wakeLock != null && this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
            e2.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {

            if (Build.VERSION.SDK_INT >= 23) {
                setBrightness(140);
                return;
            }
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            // Below API 23 the brightness mode is forced to manual (0) so the fixed value takes
            // effect.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
            Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 140);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                setBrightness(255);
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
                Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                // The wake lock times out after 600000 ms, which is 10 minutes. If creating it
                // failed in onCreate, this call throws into the catch.
                this.wakeLock.acquire(600000L);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
