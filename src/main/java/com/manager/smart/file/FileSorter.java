/*
 * Orders file entries by one field parsed from a key string, with folders ahead of files unless
 * the key says otherwise, and names breaking ties. For the RECURSIVE field, each folder counts
 * with the total size of its tree on disk. sizeOf walks that tree, and recursiveSize keeps the
 * total per path for as long as the sorter lives.
 */
package com.manager.smart.file;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Orders entries by a key such as "DateDown"; folders first unless it ends with "NoSeparate". */
public class FileSorter implements Comparator<FileEntry> {
    private enum Field { NAME, DATE, SIZE, TYPE, RECURSIVE }

    private final Field field;
    private final boolean descending;
    private final boolean foldersFirst;
    private final Map<String, Long> folderSizes = new HashMap<>();

    private FileSorter(Field field, boolean descending, boolean foldersFirst) {
        this.field = field;
        this.descending = descending;
        this.foldersFirst = foldersFirst;
    }

    /**
     * Strips "NoSeparate" from the end, then "Down" or "Up", and the rest names the field. For
     * example, "SizeDownNoSeparate" gives foldersFirst false, descending true and field SIZE. A
     * null, empty or unknown key gives NAME ascending with folders first.
     */
    public static FileSorter forKey(String key) {
        String k = key == null ? "" : key;
        boolean foldersFirst = !k.endsWith("NoSeparate");
        if (!foldersFirst) {
            k = k.substring(0, k.length() - "NoSeparate".length());
        }
        boolean descending = k.endsWith("Down");
        if (descending) {
            k = k.substring(0, k.length() - "Down".length());
        } else if (k.endsWith("Up")) {
            k = k.substring(0, k.length() - "Up".length());
        }
        Field field = Field.NAME;
        for (Field f : Field.values()) {
            // Matches the enum name with only its first letter upper-case, such as "Recursive".
            if (k.equals(f.name().charAt(0) + f.name().substring(1).toLowerCase(Locale.ROOT))) {
                field = f;
            }
        }
        return new FileSorter(field, descending, foldersFirst);
    }

    public static FileSorter of(String key) {
        return forKey(key);
    }

    @Override
    public int compare(FileEntry a, FileEntry b) {
        // Folders stay first in descending order too.
        if (foldersFirst && a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        int result = field == Field.DATE ? Long.compare(a.lastModified(), b.lastModified())
                : field == Field.SIZE ? Long.compare(a.getLength(), b.getLength())
                : field == Field.RECURSIVE ? Long.compare(recursiveSize(a), recursiveSize(b))
                : field == Field.TYPE ? a.getExtension().compareToIgnoreCase(b.getExtension()) : 0;
        // NAME always reaches this point with 0, so a tie goes to names ascending. Only a non-zero
        // field result is flipped here, which is why NAME descending is flipped on the return line
        // instead.
        if (result == 0) {
            result = compareNames(a, b);
        } else if (descending) {
            result = -result;
        }
        return field == Field.NAME && descending ? -result : result;
    }

    private static int compareNames(FileEntry a, FileEntry b) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
        // Names equal but for case, such as "A.txt" and "a.txt", fall back to a case-sensitive
        // order with upper case first, so distinct names never tie.
        return result != 0 ? result : a.getName().compareTo(b.getName());
    }

    private long recursiveSize(FileEntry entry) {
        if (!entry.isDirectory()) {
            return entry.getLength();
        }
        Long size = folderSizes.get(entry.getPath());
        // Each folder is walked once, and later comparisons reuse the total even if the folder
        // changes on disk.
        if (size == null) {
            size = sizeOf(new File(entry.getPath()));
            folderSizes.put(entry.getPath(), size);
        }
        return size;
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            // Links are not followed, so a link to an ancestor cannot recurse forever and linked
            // data is not counted twice.
            if (java.nio.file.Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            size += child.isDirectory() ? sizeOf(child) : child.length();
        }
        return size;
    }
}
