package com.manager.smart.storage;

import android.content.Context;

import com.manager.smart.FileType;
import com.manager.smart.file.LocationManager;
import com.manager.smart.util.ConnectionRequest;

import java.io.File;

/** Whether the USB device and SD card can be used now. */
public class FileOperations {
    public enum StorageType { USB_DEVICE, SD_CARD }

    public enum Availability { AVAILABLE, NOT_AVAILABLE, NO_PERMISSION }

    private static final FileOperations instance = new FileOperations();

    public static FileOperations getInstance() {
        return instance;
    }

    public Availability getStatus(StorageType type) {
        FileType location = type == StorageType.USB_DEVICE ? FileType.USBSTORAGE : FileType.SDCARD;
        return statusOf(new File(LocationManager.getRootPath(location, 0)));
    }

    private static Availability statusOf(File root) {
        if (!root.isDirectory()) {
            return Availability.NOT_AVAILABLE;
        }
        return root.canRead() ? Availability.AVAILABLE : Availability.NO_PERMISSION;
    }

    /** Always true for servers and clouds (their hosts connect on their own). */
    public static boolean isAccessible(Context context, ConnectionRequest request) {
        if (request.getType().isRemote() || request.getType().isCloud()) {
            return true;
        }
        String root = LocationManager.getRootPath(request.getType(), request.getKey());
        return root != null && statusOf(new File(root)) == Availability.AVAILABLE;
    }
}
