/*
 * Keeps one shared UserInfo instance. It counts, in the private user_info preferences, how many
 * times the SD card guide was cancelled.
 */
package com.manager.smart.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The current user, and the record of the SD card guide.
 */
public class UserInfo {
    private static final String KEY_SDCARD_GUIDE_CANCELED = "sdcard_guide_canceled";

    private static final UserInfo current = new UserInfo();

    public static UserInfo getCurrent() {
        return current;
    }

    public static void onSdcardGuideCanceled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        int count = prefs.getInt(KEY_SDCARD_GUIDE_CANCELED, 0);
        // Each call adds one, starting from 0 when the key is absent. apply writes to disk
        // asynchronously.
        prefs.edit().putInt(KEY_SDCARD_GUIDE_CANCELED, count + 1).apply();
    }
}
