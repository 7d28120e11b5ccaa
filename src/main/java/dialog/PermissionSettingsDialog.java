/*
 * Builds a dialog without showing it; the dialog sends the user to this app's system settings page
 * to grant a permission.
 */
package dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Shown once the user has chosen not to be asked for a permission again: only the app's system
 * settings can grant it then.
 */
public class PermissionSettingsDialog {
    public static AlertDialog create(Activity activity, String type) {
        // Only the exact type "call" names the Phone permission; any other value, null included,
        // names Contacts.
        String permission = "call".equals(type) ? "Phone" : "Contacts";
        return new AlertDialog.Builder(activity)
                .setTitle("Permission Required")
                .setMessage("Allow the " + permission + " permission in the app's settings to use this feature.")
                .setPositiveButton("Settings", (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .create();
    }
}
