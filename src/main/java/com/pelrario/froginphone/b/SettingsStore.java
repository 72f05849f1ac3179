/*
 * Persists the prank's user choices as ints and booleans in one private SharedPreferences file
 * named after the app_name string, the same file where FrogService writes and BootReceiver reads
 * the service_running flag. Each setter writes one key with commit(), which saves synchronously
 * before returning. Each getter returns a fixed default when its key is absent, so callers get a
 * usable value before anything has been saved.
 */
package com.pelrario.froginphone.b;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrario.froginphone.R;

public class SettingsStore {

    /**
     * Nothing here checks the range, so any int is stored exactly as given.
     */
    public static void setPrankFrogChoice(Context context, int choice) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numberoflizardinlizardprank", choice);
        editor.commit();
    }

    public static void setWallpaperFrogChoice(Context context, int choice) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numberoflizardinlizardwallpaper", choice);
        editor.commit();
    }

    /**
     * Returns 1 when no choice has been stored yet.
     */
    public static int getPrankFrogChoice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        return prefs.getInt("numberoflizardinlizardprank", 1);
    }

    /**
     * Read by the live wallpaper, where 1 shows the first frog, 2 the second and any other value
     * both.
     */
    public static int getWallpaperFrogChoice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        return prefs.getInt("numberoflizardinlizardwallpaper", 1);
    }

    public static void setWallpaperBackground(Context context, int background) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numberoflizardinlizardwallpaperbackground", background);
        editor.commit();
    }

    /**
     * The wallpaper maps 1, 2 and 3 to its three backgrounds and falls back to the second for any
     * other value; the default here is 1.
     */
    public static int getWallpaperBackground(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        return prefs.getInt("numberoflizardinlizardwallpaperbackground", 1);
    }

    public static void setHissing(Context context, boolean hissing) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hissing", hissing);
        editor.commit();
    }

    public static boolean isHissing(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        return prefs.getBoolean("hissing", false);
    }

    public static void setNotification(Context context, boolean notification) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notification", notification);
        editor.commit();
    }

    /**
     * Defaults to true, so the foreground notification is shown until the user turns it off.
     */
    public static boolean isNotification(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name),
                0);
        return prefs.getBoolean("notification", true);
    }

    /**
     * Defaults to 1; FrogService turns it into animationDelay, while the live wallpaper uses the
     * raw value directly as its frame delay in milliseconds.
     */
    public static int getSpeed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        return prefs.getInt("speed", 1);
    }

    /**
     * Defaults to 2; FrogService copies it into its static sizeSetting.
     */
    public static int getSize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
        return prefs.getInt("size", 2);
    }

}
