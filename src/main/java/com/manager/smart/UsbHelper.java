package com.manager.smart;

import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;

/**
 * Holds the app's use of the USB storage device; release() ends it when the USB screen goes away.
 */
public class UsbHelper {
    private static UsbHelper instance;

    private UsbHelper() {
    }

    public static synchronized UsbHelper getInstance() {
        if (instance == null) {
            instance = new UsbHelper();
        }
        return instance;
    }

    /** Closes the session on the USB device's host. */
    public void release() {
        FileManagerHost host = LocationManager.getHost(FileType.USBSTORAGE, 0);
        if (host != null) {
            host.close();
        }
    }
}
