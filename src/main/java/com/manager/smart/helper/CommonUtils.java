/*
 * Static helpers that keep no state. They show a dialog fragment under a tag after dismissing any
 * other dialog held under that tag, read the screen size in dp from the current configuration,
 * turn dp into pixels, recognise IPv4 and IPv6 literals by pattern, and format a whole percent in
 * the default locale.
 */
package com.manager.smart.helper;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import java.text.NumberFormat;
import java.util.regex.Pattern;

/** Small helpers: dialogs, screen sizes, IP literals and percentages. */
public class CommonUtils {
    /**
     * Each octet alternative accepts 0 to 255 with no leading zero: 250-255, 200-249, 100-199, or
     * one or two digits not starting with 0. Three "octet." groups and then a fourth octet must
     * fill the whole text.
     */
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]*:[0-9a-fA-F:.]*$");

    private CommonUtils() {
    }

    /**
     * Dismisses a dialog already shown under tag first. addToStack is unused: show adds the dialog
     * without a back-stack entry.
     */
    public static void switchFragment(FragmentManager manager, DialogFragment fragment, String tag, boolean addToStack) {
        Fragment old = manager.findFragmentByTag(tag);
        // The fragment being shown is never dismissed. dismissAllowingStateLoss lets this step run
        // even after the host has saved its state.
        if (old instanceof DialogFragment && old != fragment) {
            ((DialogFragment) old).dismissAllowingStateLoss();
        }
        fragment.show(manager, tag);
    }

    public static int screenHeightDp(Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    public static int screenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 15 dp at density 2.75 is 41.25, which gives 41 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** "192.168.0.2" or "fe80::1". */
    public static boolean isIpAddress(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        return IPV4.matcher(text).matches() || IPV6.matcher(text).matches();
    }

    /** 0..100 in the user's locale, e.g. "25%". */
    public static String formatPercent(int percent) {
        // The percent format multiplies by 100, so the value is divided first: 25 becomes 0.25 and
        // is shown as "25%" in an English locale.
        return NumberFormat.getPercentInstance().format(percent / 100.0);
    }
}
