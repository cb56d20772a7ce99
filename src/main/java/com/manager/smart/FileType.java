package com.manager.smart;

import android.content.Context;

import com.velvatra.infinite.free.R;

import java.util.Locale;

/** The kinds of location and screen the app shows. */
public enum FileType {
    LOCAL(R.string.file_type_local),
    SDCARD(R.string.file_type_sdcard),
    USBSTORAGE(R.string.file_type_usbstorage),
    RECYCLE_BIN(R.string.file_type_recycle_bin),
    RECYCLE_BIN_CARD(R.string.file_type_recycle_bin),
    LARGE_FILES(R.string.file_type_large_files),
    APP_CACHES(R.string.file_type_app_caches),
    STORAGE_ANALYSIS(R.string.file_type_storage_analysis),
    ARCHIVE_VIEWER(R.string.file_type_archive_viewer),
    CLOUD(R.string.file_type_cloud),
    REMOTE(R.string.file_type_remote),
    APP(R.string.file_type_app),
    NEW_FILES(R.string.file_type_new_files),
    FTP(R.string.file_type_ftp),
    SFTP(R.string.file_type_sftp),
    SMB(R.string.file_type_smb),
    WEBDAV(R.string.file_type_webdav),
    DRIVE(R.string.file_type_drive);

    private final int labelRes;

    FileType(int labelRes) {
        this.labelRes = labelRes;
    }

    /** A stable lower-case tag (analytics "loc" value, screen names). */
    public String getTag() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getKey() {
        return getTag();
    }

    public String getId() {
        return getTag();
    }

    public String getName() {
        return getTag();
    }

    public String getLabel(Context context) {
        return context.getString(labelRes);
    }

    public String getDisplayName(Context context) {
        return getLabel(context);
    }

    public boolean isRemote() {
        return this == FTP || this == SFTP || this == SMB || this == WEBDAV;
    }

    public boolean isCloud() {
        return this == DRIVE;
    }

    public boolean isLocalStorage() {
        return this == LOCAL || this == SDCARD || this == USBSTORAGE;
    }

    public static boolean isUsbStorage(FileType type) {
        return type == USBSTORAGE;
    }

    public static boolean isMediaType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        return mimeType.startsWith("image/") || mimeType.startsWith("audio/") || mimeType.startsWith("video/");
    }

    public static boolean hasSeparateExtension(FileType type) {
        return type != null && (type.isLocalStorage() || type.isRemote() || type.isCloud());
    }

    public static boolean usesAccountList(FileType type) {
        return type == CLOUD || (type != null && type.isCloud());
    }
}
