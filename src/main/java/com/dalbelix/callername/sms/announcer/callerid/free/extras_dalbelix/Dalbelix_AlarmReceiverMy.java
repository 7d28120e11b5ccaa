/*
 * Handles an alarm broadcast by restarting DalbelixCallService. Each restart is counted in the
 * static DalbelixIncomingCallReceiver.repeatCount against the "RepeatSpeakCount" limit read from
 * the "SpeakCallerName" preferences.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.DalbelixIncomingCallReceiver;

/**
 * Restarts DalbelixCallService to repeat the announcement, only below API 28 and only in normal
 * or silent ringer mode. Vibrate mode does nothing.
 */
public class Dalbelix_AlarmReceiverMy extends BroadcastReceiver {

    /**
     * All three fields are reassigned on every broadcast and carry no state from one broadcast to
     * the next.
     */
    Intent serviceIntent;
    AudioManager audioManager;
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            prefs = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

            serviceIntent = new Intent(context, DalbelixCallService.class);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        // The shared static counter limits repeats. Example: with RepeatSpeakCount
                        // 2 and repeatCount at 1, two alarms restart the service (1 to 2, then 2
                        // to 3), and later ones do nothing.
                        if (DalbelixIncomingCallReceiver.repeatCount <= prefs.getInt("RepeatSpeakCount", 1)) {
                            DalbelixIncomingCallReceiver.repeatCount++;
                            // Stopping first means the start creates a new run of the service
                            // rather than sending another command to a running one. From API 26
                            // the service must be started as a foreground service.
                            context.stopService(serviceIntent);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(serviceIntent);
                            } else {
                                context.startService(serviceIntent);
                            }
                        }
                        break;
                    case AudioManager.RINGER_MODE_SILENT:

                        // Silent mode announces only if "AnnouncewhileSilentMode" was set. It
                        // defaults to false, so by default nothing happens here.
                        if (prefs.getBoolean("AnnouncewhileSilentMode", false)) {

                            // Same limit check and restart as in normal mode.
                            if (DalbelixIncomingCallReceiver.repeatCount <= prefs.getInt("RepeatSpeakCount", 1)) {
                                DalbelixIncomingCallReceiver.repeatCount++;
                                context.stopService(serviceIntent);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(serviceIntent);
                                } else {
                                    context.startService(serviceIntent);
                                }

                            }
                        }
                        break;
                }
            }
        }
    }
}
