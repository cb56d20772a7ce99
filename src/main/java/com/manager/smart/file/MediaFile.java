/*
 * Adds media details to a file entry, each read straight from the file on every call. Image size
 * comes from the bitmap header, and video size and duration come through MediaMetadataRetriever.
 * All three need getLocalFile to give an existing regular file. Otherwise, and on any read
 * failure, they return an empty string.
 */
package com.manager.smart.file;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

import java.io.File;

/** A file. Resolution and duration are read from local files; elsewhere they are empty. */
public class MediaFile extends FileEntry {

    public MediaFile(String path, String name, long length, long lastModified) {
        super(path, name, false, length, lastModified);
    }

    /** For subclasses that may stand for folders, such as archive entries. */
    protected MediaFile(String path, String name, boolean directory, long length, long lastModified) {
        super(path, name, directory, length, lastModified);
    }

    public CharSequence getImageResolution() {
        File file = getLocalFile();
        if (file == null) {
            return "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded; no pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Width and height stay negative when the file is not a decodable image.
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

    public CharSequence getDuration() {
        String millis = readMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (millis == null) {
            return "";
        }
        try {
            // Converts milliseconds to whole seconds: 125000 becomes 125, shown as "02:05".
            return DateUtils.formatElapsedTime(Long.parseLong(millis) / 1000);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    protected File getLocalFile() {
        String path = getPath();
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // Folders and missing paths give null.
        return file.isFile() ? file : null;
    }

    private String readMetadata(int key) {
        File file = getLocalFile();
        if (file == null) {
            return null;
        }
        // A new retriever is made per call, so getVideoResolution opens the file twice.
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
                // a retriever that never opened its source
            }
        }
    }
}
