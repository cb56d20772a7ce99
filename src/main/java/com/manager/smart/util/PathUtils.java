/*
 * String helpers for '/'-separated paths: splitting a path into parent and name, joining,
 * collapsing repeated slashes, checking names for forbidden characters, and mapping extensions to
 * MIME types. None of them touch the file system. The MIME table is built once in the static block
 * and is consulted before Android's MimeTypeMap.
 */
package com.manager.smart.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Helpers for '/'-separated paths and file names. */
public class PathUtils {
    /**
     * A name containing any of these characters, or any control character below 0x20, is reported
     * as invalid.
     */
    private static final String INVALID_CHARACTERS = "\\/:*?\"<>|";

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        // Each row gives a MIME type first, then its lower-case extensions. The loop maps every
        // extension to that type.
        String[][] types = {
                {"image/jpeg", "jpg", "jpeg"}, {"image/png", "png"}, {"image/gif", "gif"}, {"image/bmp", "bmp"},
                {"image/webp", "webp"}, {"image/heic", "heic"},
                {"audio/mpeg", "mp3"}, {"audio/x-wav", "wav"}, {"audio/ogg", "ogg", "oga"}, {"audio/mp4", "m4a"},
                {"audio/aac", "aac"}, {"audio/flac", "flac"}, {"audio/midi", "mid", "midi"},
                {"video/mp4", "mp4", "m4v"}, {"video/x-matroska", "mkv"}, {"video/webm", "webm"}, {"video/3gpp", "3gp"},
                {"video/x-msvideo", "avi"}, {"video/quicktime", "mov"},
                {"text/plain", "txt", "log", "ini", "conf"}, {"text/csv", "csv"}, {"text/xml", "xml"},
                {"text/html", "html", "htm"}, {"text/markdown", "md"}, {"application/json", "json"},
                {"application/pdf", "pdf"}, {"application/msword", "doc"},
                {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"},
                {"application/vnd.ms-excel", "xls"},
                {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"},
                {"application/vnd.ms-powerpoint", "ppt"},
                {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"},
                {"application/vnd.oasis.opendocument.text", "odt"}, {"application/rtf", "rtf"},
                {"application/epub+zip", "epub"},
                {"application/zip", "zip"}, {"application/x-rar-compressed", "rar"}, {"application/x-7z-compressed", "7z"},
                {"application/x-tar", "tar"}, {"application/gzip", "gz", "tgz"},
                {"application/vnd.android.package-archive", "apk"},
        };
        for (String[] row : types) {
            for (int i = 1; i < row.length; i++) {
                MIME_TYPES.put(row[i], row[0]);
            }
        }
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // "/a/b/" gives "b", "b" gives "b", and "/" gives "" because the slash is at index 0.
        String p = stripTrailingSlash(path);
        int i = p.lastIndexOf('/');
        return i < 0 ? p : p.substring(i + 1);
    }

    public static String getName(String path) {
        return getFileName(path);
    }

    /** The parent folder of a path: "/a/b" gives "/a", "/a" gives "/", a bare name gives "". */
    public static String getParent(String path) {
        if (path == null) {
            return null;
        }
        String p = stripTrailingSlash(path);
        int i = p.lastIndexOf('/');
        if (i < 0) {
            return "";
        }
        // The parent of "/" is "/" itself, because stripping leaves "/" and its slash is at index
        // 0.
        return i == 0 ? "/" : p.substring(0, i);
    }

    public static String join(String parent, String name) {
        if (parent == null || parent.isEmpty()) {
            // A null or empty parent returns the name unchanged. A trailing slash on the parent is
            // not doubled: "/" and "a" give "/a".
            return name;
        }
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    public static boolean containsSpecialCharacters(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters below 0x20 are rejected, as well as the listed characters.
            if (c < 0x20 || INVALID_CHARACTERS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasInvalidCharacters(String name) {
        return containsSpecialCharacters(name);
    }

    /** A name without a dot, or with a leading dot only, stays. */
    public static String removeExtension(String name) {
        if (name == null) {
            return null;
        }
        int i = name.lastIndexOf('.');
        // ".bashrc" keeps its leading dot, and "a.tar.gz" becomes "a.tar".
        return i <= 0 ? name : name.substring(0, i);
    }

    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int i = name.lastIndexOf('.');
        // Only the part after the last dot is returned: "a.tar.gz" gives "gz" and ".bashrc" gives
        // "".
        return i <= 0 ? "" : name.substring(i + 1);
    }

    public static String getNameWithoutExtension(String path) {
        return removeExtension(getFileName(path));
    }

    /** "//a///b/" gives "/a/b"; "/" stays. */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        // Runs of slashes collapse first, then the trailing ones go. "" stays "".
        return stripTrailingSlash(path.replaceAll("/{2,}", "/"));
    }

    public static String normalize(String path) {
        return normalizePath(path);
    }

    /** By extension, or null when unknown. */
    public static String getMimeType(String name) {
        // Locale.ROOT lower-cases the same way under any locale, so "PHOTO.JPG" finds "jpg". A
        // name without an extension gives null.
        String ext = getExtension(name).toLowerCase(Locale.ROOT);
        if (ext.isEmpty()) {
            return null;
        }
        String mime = MIME_TYPES.get(ext);
        // Extensions missing from the table fall back to the platform's map, which may also return
        // null.
        return mime != null ? mime : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    private static String stripTrailingSlash(String p) {
        // Strips every trailing slash but keeps a lone "/": "///" gives "/" and "/a//" gives "/a".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
