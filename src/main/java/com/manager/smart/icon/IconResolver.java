/*
 * Maps a location type, or an item inside a location, to a drawable resource id, and loads that
 * drawable. getIconRes lets the item take precedence over the type. getFileIconRes sorts
 * non-folders by FileCategory, taken directly, from a FileEntry, or from a name through toString.
 * resolve loads the drawable and can halve its opacity. Types and categories with no case of their
 * own fall back to the generic folder or file icon.
 */
package com.manager.smart.icon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.manager.smart.FileType;
import com.manager.smart.file.FileCategory;
import com.manager.smart.file.FileEntry;
import com.velvatra.infinite.free.R;

/** Icons for locations and for files by their kind. */
public class IconResolver {

    /** The location's icon when item is null; else item is a FileEntry, a file name or a FileCategory. */
    public static int getIconRes(FileType type, Object item) {
        // Only a FileEntry can count as a folder here, so a name string or a FileCategory always
        // gets a file-kind icon.
        if (item != null) {
            return getFileIconRes(item, item instanceof FileEntry && ((FileEntry) item).isDirectory());
        }
        // A null type with a null item gets the folder icon.
        if (type == null) {
            return R.drawable.ic_type_folder;
        }
        // Several types share an icon: LARGE_FILES, STORAGE_ANALYSIS and NEW_FILES show the
        // storage icon, and every server protocol shows the server icon.
        switch (type) {
            case LOCAL:
            case LARGE_FILES:
            case STORAGE_ANALYSIS:
            case NEW_FILES:
                return R.drawable.ic_location_storage;
            case SDCARD:
                return R.drawable.ic_location_sdcard;
            case USBSTORAGE:
                return R.drawable.ic_location_usb;
            case RECYCLE_BIN:
            case RECYCLE_BIN_CARD:
                return R.drawable.ic_location_recycle_bin;
            case APP:
            case APP_CACHES:
                return R.drawable.ic_location_apps;
            case ARCHIVE_VIEWER:
                return R.drawable.ic_type_archive;
            case CLOUD:
            case DRIVE:
                return R.drawable.ic_location_cloud;
            case REMOTE:
            case FTP:
            case SFTP:
            case SMB:
            case WEBDAV:
                return R.drawable.ic_location_server;
            default:
                return R.drawable.ic_type_folder;
        }
    }

    public static int getFileIconRes(Object item, boolean isDirectory) {
        // The folder check comes before any category lookup, so a folder named "a.jpg" still gets
        // the folder icon.
        if (isDirectory) {
            return R.drawable.ic_type_folder;
        }
        // Any other non-null object, such as a String, is used as a file name through toString. A
        // null item, or a name with no category, ends at the generic file icon.
        FileCategory category = item instanceof FileCategory ? (FileCategory) item
                : item instanceof FileEntry ? ((FileEntry) item).getCategory()
                : item != null ? FileCategory.fromFileName(item.toString()) : null;
        if (category == null) {
            return R.drawable.ic_type_file;
        }
        switch (category) {
            case IMAGE:
                return R.drawable.ic_type_image;
            case AUDIO:
                return R.drawable.ic_type_audio;
            case VIDEO:
                return R.drawable.ic_type_video;
            case TEXT:
                return R.drawable.ic_type_text;
            case GROUP_DOCUMENT:
                return R.drawable.ic_type_document;
            case ARCHIVE:
                return R.drawable.ic_type_archive;
            default:
                return R.drawable.ic_type_file;
        }
    }

    /** dimmed gives half opacity (for hidden entries). */
    public static Drawable resolve(Context context, Object item, boolean isDirectory, boolean dimmed) {
        Drawable drawable = context.getDrawable(getFileIconRes(item, isDirectory));
        if (drawable != null && dimmed) {
            // mutate gives this drawable its own state, so the alpha does not spread to other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();
            // 128 out of 255 is about half opacity.
            drawable.setAlpha(128);
        }
        return drawable;
    }
}
