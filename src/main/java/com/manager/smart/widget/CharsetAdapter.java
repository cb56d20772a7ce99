/*
 * Lists file-name encodings for a spinner as `CharsetItem` rows. The first row is "Auto" with no
 * charset, followed by those names from `CHARSETS` that the runtime supports, in array order.
 * Items compare by charset name without regard to case and ignore their labels. A `fromCharset`
 * probe can therefore locate a stored choice in the adapter.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.velvatra.infinite.free.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Spinner choices for a server's file-name encoding: "Auto" (no charset, the client's default)
 * followed by the common charsets this runtime supports.
 */
public class CharsetAdapter extends ArrayAdapter<CharsetAdapter.CharsetItem> {

    /**
     * Candidates only; any this runtime does not support are dropped in `getItems`.
     */
    private static final String[] CHARSETS = {
            "UTF-8", "ISO-8859-1", "ISO-8859-2", "ISO-8859-15", "windows-1250", "windows-1251",
            "windows-1252", "KOI8-R", "Shift_JIS", "EUC-JP", "ISO-2022-JP", "GBK", "GB18030",
            "Big5", "EUC-KR"
    };

    /** A charset name, or null for "Auto"; equal when the charset names are equal. */
    public static class CharsetItem {
        /**
         * Null only for the "Auto" row.
         */
        private final String charset;
        private final String label;

        CharsetItem(String charset, String label) {
            this.charset = charset;
            this.label = label;
        }

        /**
         * The label equals the name, which is enough for lookups because `equals` ignores labels.
         */
        public static CharsetItem fromCharset(String charset) {
            return new CharsetItem(charset, charset);
        }

        public String getCharset() {
            return charset;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CharsetItem)) return false;
            String other = ((CharsetItem) o).charset;
            // Case is ignored: "utf-8" equals "UTF-8", and two null charsets (both "Auto") are
            // equal.
            return charset == null ? other == null : charset.equalsIgnoreCase(other);
        }

        @Override
        public int hashCode() {
            // Lower-casing with `Locale.ROOT` gives case variants of these ASCII names the same
            // hash, matching `equals`.
            return charset == null ? 0 : charset.toLowerCase(java.util.Locale.ROOT).hashCode();
        }

        @Override
        public String toString() {
            // `ArrayAdapter` shows `toString()`, so the label is what the spinner displays.
            return label;
        }
    }

    public CharsetAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, getItems(context));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static List<CharsetItem> getItems(Context context) {
        List<CharsetItem> items = new ArrayList<CharsetItem>();
        // "Auto" is always position 0, whatever the runtime supports.
        items.add(new CharsetItem(null, context.getString(R.string.widget_charset_auto)));
        for (String name : CHARSETS) {
            if (Charset.isSupported(name)) {
                items.add(new CharsetItem(name, name));
            }
        }
        return items;
    }
}
