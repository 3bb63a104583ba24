/*
 * Wraps one private SharedPreferences file with typed getters and setters that fall back to empty
 * or zero defaults, plus a JSON-encoded list of detected stations kept under a single key. Writes
 * use apply, so later reads see them at once while the disk write happens in the background.
 */
package shared.core.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import shared.core.app.models.Station;

/**
 * The app's stored settings. Missing strings read as "", missing numbers as 0.
 */
public class Preferences {
    private static final String DETECTED_STATIONS = "detected_stations";

    private static SharedPreferences get(Context context) {
        // Every accessor goes through this same named file, so all keys share one namespace;
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences("hecfuel_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing boolean reads as false.
        return get(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return get(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return get(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static ArrayList<Station> getDetectedStations(Context context) {
        // The list is parsed afresh on each call, so changing the returned list changes nothing
        // stored until it is saved again.
        return new Gson().fromJson(getString(context, DETECTED_STATIONS), new TypeToken<ArrayList<Station>>() {}.getType());
    }

    public static void saveDetectedStations(Context context, ArrayList<Station> stations) {
        putString(context, DETECTED_STATIONS, new Gson().toJson(stations));
    }

    /**
     * The key is removed outright, so the next read sees the missing-value default.
     */
    public static void clearDetectedStations(Context context) {
        get(context).edit().remove(DETECTED_STATIONS).apply();
    }
}
