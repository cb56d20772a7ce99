/*
 * Colours a window's status bar on platforms that have the call, after dropping translucency and
 * asking the window to draw the bar background.
 */
package com.manager.smart.compat;

import android.view.Window;
import android.view.WindowManager;

/** Window calls that exist only on newer platform versions. */
public class CookieUtils {
    private CookieUtils() {
    }

    /** API 21+. */
    public static void setStatusBarColor(Window window, int color) {
        // A translucent status bar overrides the colour, and the background is drawn only with the
        // second flag, so both must be set before the colour takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
