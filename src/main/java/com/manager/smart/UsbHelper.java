package com.manager.smart;

import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;

/** Holds the app's use of the USB storage device. */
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

    public void release() {
        FileManagerHost host = LocationManager.getHost(FileType.USBSTORAGE, 0);
        if (host != null) {
            host.close();
        }
    }
}
