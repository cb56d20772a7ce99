package com.manager.smart.file;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders entries. The key names the order: a field (Name, Date, Size, Type, or Recursive = size
 * with a folder counted as all it holds), then Up or Down, e.g. "NameUp", "DateDown". Folders come
 * first unless the key ends with "NoSeparate". An unknown key gives "NameUp".
 */
public class FileSorter implements Comparator<FileEntry> {
    private enum Field { NAME, DATE, SIZE, TYPE, RECURSIVE }

    private final Field field;
    private final boolean descending;
    private final boolean foldersFirst;
    /** Recursive folder sizes, counted once per sorter. */
    private final Map<String, Long> folderSizes = new HashMap<>();

    private FileSorter(Field field, boolean descending, boolean foldersFirst) {
        this.field = field;
        this.descending = descending;
        this.foldersFirst = foldersFirst;
    }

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
        Field field;
        switch (k) {
            case "Date":
                field = Field.DATE;
                break;
            case "Size":
                field = Field.SIZE;
                break;
            case "Type":
                field = Field.TYPE;
                break;
            case "Recursive":
                field = Field.RECURSIVE;
                break;
            default:
                field = Field.NAME;
                break;
        }
        return new FileSorter(field, descending, foldersFirst);
    }

    public static FileSorter of(String key) {
        return forKey(key);
    }

    @Override
    public int compare(FileEntry a, FileEntry b) {
        if (foldersFirst && a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        int result;
        switch (field) {
            case DATE:
                result = Long.compare(a.lastModified(), b.lastModified());
                break;
            case SIZE:
                result = Long.compare(a.getLength(), b.getLength());
                break;
            case RECURSIVE:
                result = Long.compare(recursiveSize(a), recursiveSize(b));
                break;
            case TYPE:
                result = a.getExtension().compareToIgnoreCase(b.getExtension());
                break;
            default:
                result = 0;
                break;
        }
        if (result == 0) {
            result = compareNames(a, b);
        } else if (descending) {
            result = -result;
        }
        return field == Field.NAME && descending ? -result : result;
    }

    private static int compareNames(FileEntry a, FileEntry b) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
        return result != 0 ? result : a.getName().compareTo(b.getName());
    }

    /** A folder on this device's storage counts with all it holds; anything else by its length. */
    private long recursiveSize(FileEntry entry) {
        if (!entry.isDirectory()) {
            return entry.getLength();
        }
        Long size = folderSizes.get(entry.getPath());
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
            if (java.nio.file.Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            size += child.isDirectory() ? sizeOf(child) : child.length();
        }
        return size;
    }
}
