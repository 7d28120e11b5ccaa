/*
 * Turns the camera flash into a torch from a started service. A "Turn On" action shows a
 * foreground notification on API 26 and above, holds a partial wake lock, opens the camera with an
 * undisplayed preview texture and sets torch flash mode. A "Turn Off" action stops the service,
 * and onDestroy then releases the wake lock and the camera. The camera lives in instance fields,
 * while the wake lock is static and shared by later instances.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

import java.io.IOException;

import androidx.core.app.NotificationCompat;

public class DalbelixMyTorchLightServiceControler extends Service {

    /**
     * Chooses the flash mode in startFlashlight: false, its default, lights the torch.
     */
    private static boolean torchOff;

    private Camera camera;

    private Camera.Parameters cameraParameters;

    /**
     * Static, so one lock object is created and reused by every instance of the service.
     */
    private static PowerManager.WakeLock wakeLock;
    NotificationManager notificationManager;
    Notification mNotification;
    NotificationCompat.Builder notificationBuilder;
         int flashLevel = 100;
         boolean flashEnabled = true;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * The wake lock is released before the camera. releaseCamera checks isHeld again, so it does
     * not release the lock a second time.
     */
    @Override
    public void onDestroy() {
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
            super.onDestroy();
            releaseCamera();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Actions are compared exactly with "Turn On" and "Turn Off". Any other action changes
     * nothing, and a failure is printed while the service keeps running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // After the process is killed, the service is restarted with its last intent again,
            // so a torch left on lights up again with its notification.
            if (intent.getAction() != null && intent.getAction().equals("Turn On")) {
                showForegroundNotification();
                startFlashlight();
            } else if (intent.getAction() != null && intent.getAction().equals("Turn Off")) {
                stopSelf();

            }

        }catch(Exception e){e.printStackTrace();}
        return START_REDELIVER_INTENT;
    }

    /**
     * Steps run in order: wake lock, open camera, attach texture, start preview, set torch mode.
     * Camera.open() returns null when there is no back-facing camera, and the resulting exception
     * lands in the outer catch.
     */
    private void startFlashlight() {
        try{
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotifFlashlight:123");
            }
            // Acquired without a timeout, so it stays held until onDestroy or releaseCamera
            // releases it.
            wakeLock.acquire();

            camera = Camera.open();
            try{
                // A SurfaceTexture gives the preview a target that is never displayed. An
                // IOException here is ignored, and the preview is started regardless.
                camera.setPreviewTexture(new SurfaceTexture(0));
            } catch (IOException ex) {
            }
            camera.startPreview();
            if (camera != null) {
                cameraParameters = camera.getParameters();
                cameraParameters
                        .setFlashMode(torchOff ? Camera.Parameters.FLASH_MODE_OFF
                                : Camera.Parameters.FLASH_MODE_TORCH);

                camera.setParameters(cameraParameters);
            }

        } catch (Exception e) {
            // No torch could be lit, so the service and its "Torch Started" notification go.
            e.printStackTrace();
            stopSelf();
        }

    }
    /**
     * On API 26 and above, uses IMPORTANCE_LOW and notification id 415, which differs from the
     * battery service's id 12. Below API 26, the service is not put in the foreground.
     */
    private void showForegroundNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "CHANNEL_ID");

            String CHANNEL_ID = "CHANNEL_ID";
            notificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, "Notification", importance);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setSmallIcon(R.drawable.techlauncer_small);
            notificationBuilder.setContentTitle("Torch Started");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.build();

            mNotification  = notificationBuilder.build();

            startForeground(415, mNotification);
        }
    }

    /**
     * Stops the preview before releasing the camera. Nulling the field makes a repeated call skip
     * the camera, and exceptions are printed rather than thrown.
     */
    private void releaseCamera() {
        try {

            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
