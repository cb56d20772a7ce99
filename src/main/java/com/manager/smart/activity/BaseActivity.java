package com.manager.smart.activity;

import com.manager.smart.FileType;

/**
 * Base of the app's screens that show locations. A screen whose location goes away (a removed USB
 * device, a deleted server) asks its activity to navigate away from it.
 */
public class BaseActivity extends android.supports.v7.app.e_2 {

    /**
     * Leaves the screen of the given location. {@code source} names who asked, for analytics. The
     * base has only that one screen, so it closes.
     */
    public void navigate(FileType type, int itemHash, String source) {
        finish();
    }
}
