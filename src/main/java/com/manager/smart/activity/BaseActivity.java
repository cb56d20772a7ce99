package com.manager.smart.activity;

import com.manager.smart.FileType;

/** Base of the app's screens that show locations; a screen whose location goes away calls navigate. */
public class BaseActivity extends android.app.Activity {

    /** Leaves the screen of the given location; the base has only that one screen, so it closes. */
    public void navigate(FileType type, int itemHash, String source) {
        finish();
    }
}
