/*
 * Returns fixed ad layout values from one shared instance. The minimum ad screen height is always
 * 400 and full-screen exit ads are always allowed.
 */
package com.manager.smart.user;

/**
 * Per-user ad layout settings.
 */
public class UserManager {
    private static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    /** Screens less tall than this (in dp), like a phone held sideways, show no desktop ad. */
    public int getMinAdScreenHeight() {
        return 400;
    }

    /** Whether the exit ad may fill the screen on phone-sized screens. */
    public boolean isFullScreenAdEnabled() {
        return true;
    }
}
