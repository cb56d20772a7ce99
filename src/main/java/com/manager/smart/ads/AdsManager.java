package com.manager.smart.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network facts for the LAN scan of SmbDialog when the device's address does not come from
 * Wi-Fi (Ethernet, tethering).
 */
public class AdsManager {
    /**
     * System property that names the address the LAN scan starts from. Tests set it to
     * "127.0.0.1" so that the scan and its probes stay on the loopback.
     */
    public static final String SCAN_ADDRESS_PROPERTY = "smb.scan.address";

    /** Whether the device is on a network other than the one Wi-Fi reports. */
    public static boolean isEnabled(Context context) {
        if (System.getProperty(SCAN_ADDRESS_PROPERTY) != null) {
            return true;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The device's first IPv4 address that is not the loopback, or the address the
     * "smb.scan.address" system property names (tests: 127.0.0.1); null if there is none.
     */
    public static String getIpAddress() {
        String override = System.getProperty(SCAN_ADDRESS_PROPERTY);
        if (override != null) {
            return override;
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = nif.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }
}
