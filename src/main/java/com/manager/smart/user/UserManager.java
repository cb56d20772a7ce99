package com.manager.smart.user;

/**
 * Per-user ad layout settings.
 */
public class UserManager {
    /** Screens less tall than this (in dp), like a phone held sideways, show no desktop ad. */
    private static final int MIN_AD_SCREEN_HEIGHT_DP = 400;

    private static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    public int getMinAdScreenHeight() {
        return MIN_AD_SCREEN_HEIGHT_DP;
    }

    /** Whether the exit ad may fill the screen on phone-sized screens. */
    public boolean isFullScreenAdEnabled() {
        return true;
    }
}
