/*
 * Wraps three SharedPreferences files opened once in the constructor, exposing each setting as a
 * getter with a fixed default and a setter that writes through apply(). "CallerData" holds most
 * flags, the launch count and guide states, "CallScreening" the announcing switch and
 * "prefColorCalling" the applied screen. Keys are plain strings repeated in getter and setter, so
 * renaming one means changing both.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in SharedPreferences: caller-name announcing ("isEnabled" in the
 * "CallScreening" file), the colour call screen ("colorCall") and the applied call screen's folder
 * and file name ("callScreenPath" and "callScreenName" in the "prefColorCalling" file).
 */
public class CallerData {
    /**
     * Default screen name, the same as the first built-in drawable that ColorFragment lists.
     */
    private static final String DEFAULT_SCREEN = "techgifnumber1";

    private final SharedPreferences prefs;
    private final SharedPreferences callScreening;
    private final SharedPreferences colorCalling;
    /**
     * Default folder: the app's drawable resource address, so with nothing saved, folder plus name
     * resolve to the first built-in screen.
     */
    private final String builtInFolder;

    public CallerData(Context context) {
        prefs = context.getSharedPreferences("CallerData", Context.MODE_PRIVATE);
        callScreening = context.getSharedPreferences("CallScreening", Context.MODE_PRIVATE);
        colorCalling = context.getSharedPreferences("prefColorCalling", Context.MODE_PRIVATE);
        builtInFolder = "android.resource://" + context.getPackageName() + "/drawable/";
    }

    // Caller-name announcing

    public boolean isCallerEnabled() {
        return callScreening.getBoolean("isEnabled", false);
    }

    public void setCallerEnabled(boolean enabled) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        callScreening.edit().putBoolean("isEnabled", enabled).apply();
    }

    // Colour call screen

    public boolean isColorCallEnabled() {
        return prefs.getBoolean("colorCall", false);
    }

    public void setColorCallEnabled(boolean enabled) {
        prefs.edit().putBoolean("colorCall", enabled).apply();
    }

    // The applied call screen

    public String getCallScreenName() {
        return colorCalling.getString("callScreenName", DEFAULT_SCREEN);
    }

    public void setCallScreenName(String name) {
        colorCalling.edit().putString("callScreenName", name).apply();
    }

    public String getFolderPath() {
        return colorCalling.getString("callScreenPath", builtInFolder);
    }

    public void setFolderPath(String path) {
        colorCalling.edit().putString("callScreenPath", path).apply();
    }

    public boolean isCallScreenEnabled() {
        // Stored in the "CallerData" file, not in "prefColorCalling" with the screen's name and
        // folder.
        return prefs.getBoolean("callScreenEnabled", false);
    }

    public void setCallScreenEnabled(boolean enabled) {
        prefs.edit().putBoolean("callScreenEnabled", enabled).apply();
    }

    public boolean isFlashEnabled() {
        return prefs.getBoolean("flashEnabled", false);
    }

    // Guides shown once

    public boolean isGuideShown() {
        return prefs.getBoolean("guideShown", false);
    }

    public void setGuideShown(boolean shown) {
        prefs.edit().putBoolean("guideShown", shown).apply();
    }

    public boolean isDeleteGuideShown() {
        return prefs.getBoolean("deleteGuideShown", false);
    }

    public void setDeleteGuideShown(boolean shown) {
        prefs.edit().putBoolean("deleteGuideShown", shown).apply();
    }

    public boolean isAddThemeGuideShown() {
        return prefs.getBoolean("addThemeGuideShown", false);
    }

    public void setAddThemeGuideShown(boolean shown) {
        prefs.edit().putBoolean("addThemeGuideShown", shown).apply();
    }

    // Rate prompt

    public int getLaunchCount() {
        // Reads 0 until a count has been stored.
        return prefs.getInt("launchCount", 0);
    }

    public void setLaunchCount(int count) {
        prefs.edit().putInt("launchCount", count).apply();
    }

    public boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    public void setRated(boolean rated) {
        prefs.edit().putBoolean("rated", rated).apply();
    }

    // Notification listener

    public void setServiceRunning(boolean running) {
        prefs.edit().putBoolean("serviceRunning", running).apply();
    }
}
