/*
 * Blinks the camera flash on a background thread started in onCreate, using the legacy
 * android.hardware.Camera API. The thread opens the camera under a partial wake lock, starts a
 * preview on an off-screen SurfaceTexture, and then switches the flash mode between TORCH and OFF
 * every 300 ms before releasing everything. The thread reads the volatile running flag and the
 * service writes it. A "Turn On" intent promotes the service to the foreground. A "Turn Off"
 * intent stops it, and onDestroy clears the flag and releases the camera and wake lock. The static
 * torchOn flag holds the current flash state for both openTorch and toggleTorch.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.io.IOException;

import androidx.core.app.NotificationCompat;

public class DalbelixSOSLight_Service extends Service {

    private Camera camera;
    /**
     * Static, so it outlives a single service instance within the process; a new service starts
     * from whatever state the last one left.
     */
    private static boolean torchOn = false;
    private Camera.Parameters cameraParameters;
    private PowerManager.WakeLock wakeLock;
    NotificationCompat.Builder notificationBuilder;
    Notification notification ;
    NotificationManager notificationManager ;
    public void onCreate() {
        super.onCreate();

        try {
            new FlashBlinkThread().start();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Acquires the wake lock with no timeout and opens the camera only once, since both are
     * guarded by null checks. It then sets the flash mode from torchOn without flipping it.
     * Failures, such as the camera being in use, are logged and leave camera null, so toggleTorch
     * does nothing.
     */
    private void openTorch() {
        try {
            if (this.wakeLock == null) {
                this.wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotifFlashlight");
                this.wakeLock.acquire();
            }
            if (this.camera == null) {
                this.camera = Camera.open();
                try {
                    this.camera.setPreviewTexture(new SurfaceTexture(0));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.camera.startPreview();
            }
            if (this.camera != null) {
                this.cameraParameters = this.camera.getParameters();
                this.cameraParameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
                this.camera.setParameters(this.cameraParameters);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * camera is nulled after release, so a second call from the thread or from onDestroy skips it.
     * The wake lock is released only while it is held.
     */
    private void releaseCamera() {
        try {
            if (this.camera != null) {
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
            }
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only on API 26+ is a low-importance channel created and the service moved to the foreground
     * with id 416; on older versions it stays a background service.
     */
    private void startForegroundNotification(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "CHANNEL_ID";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "CHANNEL_ID");
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notification",
                    NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setSmallIcon(R.drawable.techlauncer_small);
            notificationBuilder.setContentTitle("SOS Torch Started");
            notificationBuilder.setAutoCancel(true);

            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.build();

            notification = notificationBuilder.build();
            startForeground(416, notification);
        }
    }

    /**
     * "Turn On" moves the service to the foreground, and "Turn Off" stops it, which ends blinking
     * through onDestroy. After the process is killed, the service is restarted with its last
     * intent again.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent makes getAction throw inside the try, and the exception is only
            // logged.
            if (intent.getAction() != null && intent.getAction().equals("Turn On")) {

                startForegroundNotification();
            } else if (intent.getAction() != null && intent.getAction().equals("Turn Off")) {

                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_REDELIVER_INTENT;
    }

    public void onDestroy() {
        try {
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            super.onDestroy();
            // Set after super.onDestroy. The blink loop then stops toggling and sleeping, counts
            // down its remaining steps at once, and releases the camera.
            this.running = false;
            releaseCamera();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sets OFF when torchOn is true and TORCH when it is false, then flips the flag. Without a
     * camera, nothing changes, not even the flag.
     */
    private void toggleTorch() {
        try {
            if (this.camera != null) {
                this.cameraParameters = this.camera.getParameters();
                this.cameraParameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
                this.camera.setParameters(this.cameraParameters);
                torchOn = !torchOn;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    int startDelay = 100;
    /**
     * volatile so the write from onDestroy on the main thread becomes visible to the blink thread.
     */
    volatile boolean running = true;

    private class FlashBlinkThread extends Thread {
        int cycleCount = 9000;
        int blinkDelayMs = 300;

        public void run() {
            try {
                openTorch();
                // 9000 cycles give 18000 toggles. Sleeping 300 ms between them, but not after the
                // last, takes 17999 × 0.3 s, about 5400 s, or roughly 90 minutes.
                for (int i = this.cycleCount * 2; i > 0; i--) {
                    if (DalbelixSOSLight_Service.this.running) {
                        toggleTorch();
                        if (i != 1) {
                            sleep(this.blinkDelayMs);
                        }
                    }
                }
                releaseCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
