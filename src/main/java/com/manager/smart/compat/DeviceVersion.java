package com.manager.smart.compat;

import android.os.Build;

/**
 * What the platform version of this device supports.
 */
public class DeviceVersion {
    private DeviceVersion() {
    }

    /** True from Android 5.0 (API 21), where the status bar can be coloured. */
    public static boolean supportsColoredStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
