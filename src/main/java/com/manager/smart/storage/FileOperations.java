/*
 * Answers storage questions with plain file checks and a private preferences file. getStatus
 * probes the root folder of the USB or SD location, and the tree methods record and look up a
 * granted document tree for each location, keyed by its type and key.
 */
package com.manager.smart.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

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
        // Only the root at index 0 of the location is probed.
        return statusOf(new File(LocationManager.getRootPath(location, 0)));
    }

    private static Availability statusOf(File root) {
        // A missing root, or one that is not a folder, gives NOT_AVAILABLE; an existing folder
        // that cannot be read gives NO_PERMISSION.
        if (!root.isDirectory()) {
            return Availability.NOT_AVAILABLE;
        }
        return root.canRead() ? Availability.AVAILABLE : Availability.NO_PERMISSION;
    }

    /** Whether the location is an SD card whose document tree is not granted yet: changes there wait for it. */
    public static boolean isAccessible(Context context, ConnectionRequest request) {
        // Always false for any location other than SDCARD.
        return request.getType() == FileType.SDCARD && !isTreeGranted(context, request);
    }

    private static SharedPreferences trees(Context context) {
        return context.getSharedPreferences("document_trees", Context.MODE_PRIVATE);
    }

    public static boolean isTreeGranted(Context context, ConnectionRequest request) {
        // The key is the request's type and key joined by an underscore. Only its presence counts;
        // the stored tree URI is not read here.
        return trees(context).contains(request.getType() + "_" + request.getKey());
    }

    public static void grantTree(Context context, ConnectionRequest request, Uri tree) {
        trees(context).edit().putString(request.getType() + "_" + request.getKey(), tree.toString()).apply();
    }
}
