/*
 * Static helpers over a named SharedPreferences file (MODE_PRIVATE). Writes use commit() so a read
 * right after a put sees the new value.
 */
package zennezo.com.cn.manager.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    private static SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue, String fileName) {
        return prefs(context, fileName).getString(key, defaultValue);
    }

    public static boolean putString(Context context, String key, String value, String fileName) {
        return prefs(context, fileName).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue, String fileName) {
        return prefs(context, fileName).getInt(key, defaultValue);
    }

    public static boolean putInt(Context context, String key, int value, String fileName) {
        return prefs(context, fileName).edit().putInt(key, value).commit();
    }
}
