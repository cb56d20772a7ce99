/*
 * Turns byte counts into short display text and reads the display name and size of a content URI.
 * The three `format` entry points all lead to one method. That method uses the platform
 * `Formatter` when a `Context` is given, and its own decimal formatting when it is null.
 * `queryFileInfo` asks the content resolver for the two `OpenableColumns`. Whatever the provider
 * cannot supply is left to fallbacks.
 */
package com.manager.smart.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.Formatter;

import com.manager.smart.common.FileInfo;

import java.util.Locale;

/** Human-readable byte counts, and the name and size of shared content. */
public class SizeFormatter {
    /**
     * Units for `plain`, each 1000 times the last; the index reached by the division loop selects
     * the suffix.
     */
    private static final String[] UNITS = {"B", "kB", "MB", "GB", "TB", "PB"};

    /**
     * Long form; the same as `formatSize`.
     */
    public static String format(Context context, long bytes) {
        return format(context, bytes, false);
    }

    public static String formatSize(Context context, long bytes) {
        return format(context, bytes, false);
    }

    public static String formatShort(Context context, long bytes) {
        return format(context, bytes, true);
    }

    public static String format(Context context, long bytes, boolean shortForm) {
        if (context == null) {
            // Without a `Context` the platform formatter cannot look up its resources, so the text
            // is built locally and is not localized.
            return plain(bytes);
        }
        return shortForm ? Formatter.formatShortFileSize(context, bytes) : Formatter.formatFileSize(context, bytes);
    }

    /** Never null: the name falls back to the URI's last segment, the size to 0. */
    public static FileInfo queryFileInfo(Context context, Uri uri) {
        FileInfo info = new FileInfo();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            // Only the first row is read; an empty or null cursor leaves name null and size 0.
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A column the provider lacks gives index -1, and a SQL NULL is skipped, so the
                // field keeps its default.
                if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
                    info.name = cursor.getString(nameColumn);
                }
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                    info.size = cursor.getLong(sizeColumn);
                }
            }
        } catch (RuntimeException e) {
            // a provider that refuses the query leaves the fallbacks
        } finally {
            // Closed on every path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (info.name == null) {
            // Reached whenever no display name was read; for a URI ending in `.../42` the name
            // becomes "42".
            info.name = uri.getLastPathSegment();
        }
        return info;
    }

    private static String plain(long bytes) {
        double value = bytes;
        int unit = 0;
        // Example: 1536000 becomes 1536 and then 1.536 with unit 2, giving "1.54 MB"; 999 stays
        // "999 B". The index stops at PB, so larger values print as thousands of PB.
        while (value >= 1000 && unit < UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        // `Locale.US` keeps the decimal point a dot whatever the device locale; below 1000, and
        // for negatives, the raw count is printed with no decimals.
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }
}
