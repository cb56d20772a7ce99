package com.manager.smart;

import android.content.Context;

/** The sort order (a FileSorter key) chosen for a kind of list, kept in SharedPreferences. */
public class SortSettings {
    static final String PREFS = "sort_settings";
    public static final String DEFAULT_ORDER = "NameUp";

    private SortSettings() {
    }

    private static String prefKey(FileType type, int key, boolean perLocation) {
        return perLocation ? "sort_" + type.getTag() + "_" + key : "sort_" + type.getTag();
    }

    /** With perLocation, the one kept for that location key. */
    public static String getSortOrder(Context context, FileType type, int key, boolean perLocation) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(prefKey(type, key, perLocation), DEFAULT_ORDER);
    }

    public static void setSortOrder(Context context, FileType type, int key, boolean perLocation, String order) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(prefKey(type, key, perLocation), order).apply();
    }
}
