/*
 * Maps a MIME type to a broad content category, each with a wildcard MIME pattern. fromFileName
 * first derives the type from the name through PathUtils.
 */
package com.manager.smart.file;

import com.manager.smart.util.PathUtils;

/** The kind of a file's content; OTHER is "any type" for "open as". */
public enum FileCategory {
    IMAGE("image/*"),
    AUDIO("audio/*"),
    VIDEO("video/*"),
    TEXT("text/*"),
    GROUP_DOCUMENT("application/*"),
    ARCHIVE("application/*"),
    OTHERS("*/*"),
    OTHER("*/*");

    private final String mimePattern;

    FileCategory(String mimePattern) {
        this.mimePattern = mimePattern;
    }

    public String getMimePattern() {
        return mimePattern;
    }

    public static FileCategory of(String mimeType) {
        // of never returns OTHER; null and unmatched types give OTHERS.
        if (mimeType == null) {
            return OTHERS;
        }
        if (mimeType.startsWith("image/")) {
            return IMAGE;
        }
        if (mimeType.startsWith("audio/")) {
            return AUDIO;
        }
        if (mimeType.startsWith("video/")) {
            return VIDEO;
        }
        // Checks run in order and the first match wins. For example, application/json counts as
        // text, and application/octet-stream falls through every check to OTHERS.
        if (mimeType.startsWith("text/") || mimeType.equals("application/json")) {
            return TEXT;
        }
        if (mimeType.equals("application/zip") || mimeType.equals("application/x-rar-compressed")
                || mimeType.equals("application/x-7z-compressed") || mimeType.equals("application/x-tar")
                || mimeType.equals("application/gzip")) {
            return ARCHIVE;
        }
        if (mimeType.equals("application/pdf") || mimeType.equals("application/msword")
                || mimeType.equals("application/rtf") || mimeType.equals("application/epub+zip")
                || mimeType.startsWith("application/vnd.ms-") || mimeType.startsWith("application/vnd.openxmlformats")
                || mimeType.startsWith("application/vnd.oasis.opendocument")) {
            return GROUP_DOCUMENT;
        }
        return OTHERS;
    }

    public static FileCategory fromFileName(String name) {
        return of(PathUtils.getMimeType(name));
    }
}
