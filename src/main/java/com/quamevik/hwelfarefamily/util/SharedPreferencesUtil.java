/*
 * Keeps string settings in one private preferences file, for example the versionCode that AppTest
 * stores before starting SplashActivity.
 */
package com.quamevik.hwelfarefamily.util;

import android.content.Context;

public class SharedPreferencesUtil {

    private static final String NAME = "hwelfarefamily";

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        // apply writes to disk in the background; a getString call right after it already sees the
        // new value.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
