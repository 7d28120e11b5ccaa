/*
 * Shows the settings screen built from R.xml.preferences. It copies the chosen ringtone,
 * notification and alarm sounds from the default SharedPreferences into the system's default
 * sounds through RingtoneManager.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dalbelix.callername.sms.announcer.callerid.free.R;

public class Dalbelix_PreferencesEdit extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pushed on both pause and resume, so the system defaults match the stored values whenever
        // this screen changes state. A sound not chosen yet (its key missing) leaves the system
        // default as it is.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The "<unset>" fallback is only parsed, never applied, since each write is guarded by
        // contains.
        Uri uri = Uri.parse(sp.getString("ringtone", "<unset>"));
        if (sp.contains("ringtone")) {
            // setActualDefaultRingtoneUri writes a system setting, so the choice applies
            // device-wide, not only to this app.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE, uri);
        }
        // Each key is handled on its own: setting only the notification sound leaves the ringtone
        // and alarm defaults untouched.
        uri = Uri.parse(sp.getString("notification", "<unset>"));
        if (sp.contains("notification")) {
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_NOTIFICATION, uri);
        }
        uri = Uri.parse(sp.getString("alarm", "<unset>"));
        if (sp.contains("alarm")) {
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_ALARM, uri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same three writes as onPause, so returning to this screen reapplies the stored choices.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Uri uri = Uri.parse(sp.getString("ringtone", "<unset>"));
        if (sp.contains("ringtone")) {
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE, uri);
        }
        uri = Uri.parse(sp.getString("notification", "<unset>"));
        if (sp.contains("notification")) {
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_NOTIFICATION, uri);
        }
        uri = Uri.parse(sp.getString("alarm", "<unset>"));
        if (sp.contains("alarm")) {
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_ALARM, uri);
        }
    }
}
