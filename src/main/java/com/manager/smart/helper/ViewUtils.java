/*
 * Computes the WCAG relative luminance of a packed colour, ignoring its alpha. It also re-applies
 * the app's status bar colour to a live activity's window when the device version supports a
 * coloured status bar; onAdLoadFinished only forwards to that.
 */
package com.manager.smart.helper;

import android.app.Activity;
import android.graphics.Color;

import com.manager.smart.compat.CookieUtils;
import com.manager.smart.compat.DeviceVersion;

/** Colour and window helpers for the screens. */
public class ViewUtils {
    private ViewUtils() {
    }

    /** 0 black .. 1 white, as WCAG defines it for sRGB. */
    public static float relativeLuminance(int color) {
        double r = channel(Color.red(color));
        double g = channel(Color.green(color));
        double b = channel(Color.blue(color));
        // The weights sum to 1, so white gives 1 and black gives 0. Pure green gives 0.7152.
        return (float) (0.2126 * r + 0.7152 * g + 0.0722 * b);
    }

    private static double channel(int value) {
        double c = value / 255.0;
        // Undoes the sRGB gamma, with a linear segment at or below 0.03928. For example 128/255 ≈
        // 0.502 becomes ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Applies the status bar colour again (loading an ad may have changed it). */
    public static void applyAppTheme(Activity activity) {
        // A finishing or window-less activity is left alone.
        if (activity == null || activity.isFinishing() || activity.getWindow() == null) {
            return;
        }
        if (DeviceVersion.supportsColoredStatusBar()) {
            CookieUtils.setStatusBarColor(activity.getWindow(),
                    activity.getColor(com.velvatra.infinite.free.R.color.statusbar_color));
        }
    }

    public static void onAdLoadFinished(Activity activity) {
        applyAppTheme(activity);
    }
}
