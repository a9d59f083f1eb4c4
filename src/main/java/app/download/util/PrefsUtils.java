/*
 * Stores and reads strings in one SharedPreferences file named sp_data, opened with mode 0
 * (MODE_PRIVATE).
 */
package app.download.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("sp_data", 0).edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so a following
        // getString already sees the value.
        editor.apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("sp_data", 0).getString(key, defaultValue);
    }
}
