/*
 * One shared accessor over the app's private "bwz_channel" preferences. Each call looks the file
 * up through BwzApplication.getInstance(), so it works only after the application's onCreate has
 * run.
 */
package com.alrevex.bwz_channel.toolutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrevex.bwz_channel.BwzApplication;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class SPUtils {
    private static final SPUtils instance = new SPUtils();

    public static SPUtils getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return BwzApplication.getInstance().getSharedPreferences("bwz_channel", Context.MODE_PRIVATE);
    }

    /** The stored string, or "" when unset. */
    public String getString(String key) {
        return preferences().getString(key, "");
    }

    public void put(String key, String value) {
        // apply writes in the background, but reads through this class see the new value at once.
        preferences().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
