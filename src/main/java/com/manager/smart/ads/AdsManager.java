/*
 * Answers two questions for the LAN scan: whether a network is connected, and which IPv4 address
 * to start from. Both check the system property first, so setting it makes isEnabled true and
 * getIpAddress return it without touching the device's network state.
 */
package com.manager.smart.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network facts for the LAN scan of SmbDialog when the device's address does not come from
 * Wi-Fi (Ethernet, tethering).
 */
public class AdsManager {
    /** Names the address the LAN scan starts from; tests set "127.0.0.1" to stay on loopback. */
    public static final String SCAN_ADDRESS_PROPERTY = "smb.scan.address";

    /** Whether the device is on a network other than the one Wi-Fi reports. */
    public static boolean isEnabled(Context context) {
        if (System.getProperty(SCAN_ADDRESS_PROPERTY) != null) {
            return true;
        }
        // Without the property, enabled means ConnectivityManager reports an active, connected
        // network. A missing service or no active network gives false.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The scan address property, else the first non-loopback IPv4 address; null if none. */
    public static String getIpAddress() {
        String override = System.getProperty(SCAN_ADDRESS_PROPERTY);
        if (override != null) {
            return override;
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The first interface that is up, not loopback and has an IPv4 address wins. IPv6
            // addresses are passed over, and enumeration order decides between several interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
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
