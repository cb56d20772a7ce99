/*
 * Stand-in for jcifs' NbtAddress (jcifs.netbios.NbtAddress), which the code calls under the
 * obfuscated name b.b.g. Wraps a jcifs:jcifs:1.3.17 NbtAddress.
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

    /** getAllByAddress(String): the names a host answers to. */
    public static g[] c(String host) throws UnknownHostException {
        return wrap(NbtAddress.getAllByAddress(host));
    }

    /** getByName(String, int, String). */
    public static g a(String host, int type, String scope) throws UnknownHostException {
        return new g(NbtAddress.getByName(host, type, scope));
    }

    /**
     * getAllByAddress(NbtAddress). jcifs 1.3.17 takes the retry count and timeout from its settings
     * (jcifs.netbios.retryCount, jcifs.netbios.retryTimeout), not per call, so these two are unused.
     */
    public static g[] a(g address, int retries, int timeout) throws UnknownHostException {
        return wrap(NbtAddress.getAllByAddress(address.address));
    }

    /** getHostName. */
    public String i() {
        return address.getHostName();
    }

    /** isGroupAddress. */
    public boolean h() throws UnknownHostException {
        return address.isGroupAddress();
    }
}
