package com.manager.smart;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sort order the user chose for a kind of list, kept in SharedPreferences. An order is a key
 * in FileSorter's terms: a field (Name, Date, Size, ...) followed by Up or Down, e.g. "NameUp".
 */
public class SortSettings {
    static final String PREFS = "sort_settings";
    public static final String DEFAULT_ORDER = "NameUp";

    private SortSettings() {
    }

    private static String prefKey(FileType type, int key, boolean perLocation) {
        return perLocation ? "sort_" + type.getTag() + "_" + key : "sort_" + type.getTag();
    }

    /**
     * The order for the lists of a type; with perLocation, the one kept for that location key.
     * "NameUp" until one is chosen.
     */
    public static String getSortOrder(Context context, FileType type, int key, boolean perLocation) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(prefKey(type, key, perLocation), DEFAULT_ORDER);
    }

    public static void setSortOrder(Context context, FileType type, int key, boolean perLocation, String order) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(prefKey(type, key, perLocation), order).apply();
    }
}
