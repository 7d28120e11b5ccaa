/*
 * Holds a fixed list of explicit intents, each naming one phone maker's auto-start settings
 * activity by package and class.
 */
package utils;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * The manufacturers' auto-start settings screens; a phone has at most a few of them.
 */
public class AutoStartIntents {
    /**
     * Arrays.asList gives a fixed-size list, so adding or removing throws. The Intent objects are
     * shared and mutable, so flags set on one stay for every later user. Starting one whose
     * package is not installed throws ActivityNotFoundException. Two entries name different
     * activities in the same package.
     */
    public static final List<Intent> intents = Arrays.asList(
            screen("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            screen("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            screen("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            screen("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            screen("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            screen("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            screen("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            screen("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            screen("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));

    private static Intent screen(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }
}
