/*
 * Starts the announcing services again when a broadcast arrives, as long as at least one of five
 * announcement toggles is on. Which service starts depends on the "isBatteryAnnounce" toggle and
 * the API level, and each start is skipped when isServiceRunning already finds that service.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class DalbelixRebootReceiver extends BroadcastReceiver {
    private SharedPreferences preferences;

    /**
     * Compares fully qualified class names against the running-service list. Integer.MAX_VALUE
     * lets the list be as long as the system will give. If ActivityManager is unavailable, the
     * method reports false, which leads to a start attempt.
     */
    private boolean isServiceRunning(Class<?> cls, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningServiceInfo next : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (cls.getName().equals(next.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The intent action is never checked, so every broadcast delivered to this receiver runs the
     * same logic.
     */
    public void onReceive(Context context, Intent intent) {
        this.preferences = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        try {
            // All five toggles off means nothing is announced, so no service is started.
            if (!this.preferences.getBoolean("whatsAppSenderName", false) &&
                    !this.preferences.getBoolean("whatsAppMessageContent", false) &&
                    !this.preferences.getBoolean("sms", false) &&
                    !this.preferences.getBoolean("smscontent", false) &&
                    !this.preferences.getBoolean("isBatteryAnnounce", false)) {
                return;
            }

            // With battery announcing on and its service not running, API 28+ starts it through
            // SMSAnnouncer_Service with "startBattery", and older versions start it directly. With
            // battery announcing off, only API 28+ starts SMSAnnouncer_Service, unless it already
            // runs; older versions do nothing.
            if (this.preferences.getBoolean("isBatteryAnnounce", false)) {
                if (!isServiceRunning(DalbelixBatteryAnnounceService.class, context)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Intent serviceIntent = new Intent(context, SMSAnnouncer_Service.class);
                        serviceIntent.putExtra("events", "startBattery");
                        context.startForegroundService(serviceIntent);
                        return;
                    }
                    context.startService(new Intent(context, DalbelixBatteryAnnounceService.class));
                    return;
                }
                return;
            } else if (!isServiceRunning(SMSAnnouncer_Service.class, context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.startForegroundService(new Intent(context, SMSAnnouncer_Service.class));
                return;
            } else {
                return;
            }
        } catch (Exception e) {
            // Any exception, for example from a service start the platform refuses, is only logged
            // under "reboot".
            Log.i("reboot" , "onReceive: "+e.toString());
        }

    }
}
