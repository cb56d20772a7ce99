/*
 * Reports whether the device can colour its status bar, which needs API 21 (Lollipop) or later.
 */
package com.manager.smart.compat;

import android.os.Build;

/** What the platform version of this device supports. */
public class DeviceVersion {
    private DeviceVersion() {
    }

    public static boolean supportsColoredStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
