package com.manager.smart.file;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

import java.io.File;

/**
 * A file (not a folder). For image, audio and video content on this device's storage it also
 * reports resolution and duration, read from the file; elsewhere these are empty.
 */
public class MediaFile extends FileEntry {

    public MediaFile(String path, String name, long length, long lastModified) {
        super(path, name, false, length, lastModified);
    }

    /** Protected for subclasses that may stand for folders, such as archive entries. */
    protected MediaFile(String path, String name, boolean directory, long length, long lastModified) {
        super(path, name, directory, length, lastModified);
    }

    /** For example "1920 x 1080". */
    public CharSequence getImageResolution() {
        File file = getLocalFile();
        if (file == null) {
            return "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return "";
        }
        return options.outWidth + " x " + options.outHeight;
    }

    public CharSequence getVideoResolution() {
        String width = readMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = readMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (width == null || height == null) {
            return "";
        }
        return width + " x " + height;
    }

    /** For example "3:25" or "1:02:03". */
    public CharSequence getDuration() {
        String millis = readMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (millis == null) {
            return "";
        }
        try {
            return DateUtils.formatElapsedTime(Long.parseLong(millis) / 1000);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** The file on this device's storage holding the content, or null. */
    protected File getLocalFile() {
        String path = getPath();
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    private String readMetadata(int key) {
        File file = getLocalFile();
        if (file == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            return retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Releasing a retriever that never opened its source.
            }
        }
    }
}
