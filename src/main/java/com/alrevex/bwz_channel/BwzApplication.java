package com.alrevex.bwz_channel;

import android.app.Application;

/**
 * The app's Application: keeps itself at hand for code without a Context, such as SPUtils.
 */
public class BwzApplication extends Application {
    private static BwzApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BwzApplication getInstance() {
        return instance;
    }
}
