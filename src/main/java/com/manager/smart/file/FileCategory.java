package com.manager.smart.file;

import com.manager.smart.util.PathUtils;

/**
 * The kind of a file's content. Storage analysis sums sizes per category (unknown content counts
 * as OTHERS); "open as" offers TEXT, IMAGE, AUDIO, VIDEO and OTHER (any type).
 */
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

    /** The MIME wildcard for opening a file as this category, e.g. "image/*". */
    public String getMimePattern() {
        return mimePattern;
    }

    /** The category of a MIME type; OTHERS when it is null or unknown. */
    public static FileCategory of(String mimeType) {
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

    /** The category of a file by its name's extension. */
    public static FileCategory fromFileName(String name) {
        return of(PathUtils.getMimeType(name));
    }
}
