/*
 * Stand-in for jcifs' NbtAddress under the obfuscated name b.b.g: wraps a jcifs 1.3.17 NbtAddress.
 */
package b.b;

import java.net.UnknownHostException;

import jcifs.netbios.NbtAddress;

public class g {

    private final NbtAddress address;

    private g(NbtAddress address) {
        this.address = address;
    }

    private static g[] wrap(NbtAddress[] addresses) {
        g[] result = new g[addresses.length];
        for (int k = 0; k < addresses.length; k++) {
            result[k] = new g(addresses[k]);
        }
        return result;
    }

    public static g[] c(String host) throws UnknownHostException {
        return wrap(NbtAddress.getAllByAddress(host));
    }

    public static g a(String host, int type, String scope) throws UnknownHostException {
        return new g(NbtAddress.getByName(host, type, scope));
    }

    /** getAllByAddress(NbtAddress); jcifs 1.3.17 takes retries and timeout from its settings only. */
    public static g[] a(g address, int retries, int timeout) throws UnknownHostException {
        return wrap(NbtAddress.getAllByAddress(address.address));
    }

    public String i() {
        return address.getHostName();
    }

    public boolean h() throws UnknownHostException {
        return address.isGroupAddress();
    }
}
