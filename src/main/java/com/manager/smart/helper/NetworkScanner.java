/*
 * Probes the 254 host addresses of the /24 network that holds a given local address for a TCP port
 * that accepts a connection. scan submits one task per host to a fixed pool and returns the
 * futures at once. Each task connects with the given timeout, tells the listener from the pool
 * thread when a host answers, and yields a ScanResult. The pool is shut down right after the tasks
 * are submitted, so its threads end once the queued probes finish.
 */
package com.manager.smart.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Looks for SMB servers (port 445, then 139) in the /24 network of a local address. */
public class NetworkScanner {
    /**
     * Order matters: hasOpenPort stops at the first port that connects, so 139 is tried only after
     * 445 has failed.
     */
    static final int[] SMB_PORTS = {445, 139};

    /**
     * Outcome of one probe: the address as text, and whether any port in SMB_PORTS accepted a
     * connection.
     */
    public static class ScanResult {
        public boolean reachable;
        public String address;

        public ScanResult(String address, boolean reachable) {
            this.address = address;
            this.reachable = reachable;
        }
    }

    /** Called on the scanner's threads. */
    public interface ScanResultListener {
        void onHostFound(String address);
    }

    private NetworkScanner() {
    }

    /** Probes x.y.z.1 .. x.y.z.254 (by the last four bytes of localAddress); futures in address order. */
    public static List<Future<ScanResult>> scan(byte[] localAddress, final int timeoutMs, int threads,
                                                final ScanResultListener listener) {
        // Only the last four bytes are kept, so a 16-byte address yields its trailing IPv4 part.
        byte[] base = toIpv4(localAddress);
        // A thread count below 1 is raised to 1 so that the pool can still be created.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, threads),
                BaseAsyncTask.threadFactory("smb-scan", Thread.NORM_PRIORITY));
        List<Future<ScanResult>> futures = new ArrayList<>(254);
        // Hosts 1 to 254 only, which skips the network and broadcast addresses of a /24.
        for (int host = 1; host < 255; host++) {
            // Each task captures its own array. (byte) 200 is stored as -56 but still reads as 200
            // in InetAddress.
            final byte[] address = {base[0], base[1], base[2], (byte) host};
            futures.add(executor.submit(new Callable<ScanResult>() {
                @Override
                public ScanResult call() throws Exception {
                    InetAddress inet = InetAddress.getByAddress(address);
                    String text = inet.getHostAddress();
                    boolean open = hasOpenPort(inet, timeoutMs);
                    // Only hosts that answered are reported, and a null listener is allowed.
                    if (open && listener != null) {
                        listener.onHostFound(text);
                    }
                    return new ScanResult(text, open);
                }
            }));
        }
        // After shutdown the queued probes still run, but no new tasks are accepted. Cancelling a
        // future with interruption stops that probe between ports.
        executor.shutdown();
        return futures;
    }

    private static boolean hasOpenPort(InetAddress address, int timeoutMs) {
        for (int port : SMB_PORTS) {
            // An interrupted task skips the remaining connects and reports the host as closed.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            // A fresh socket is used for each attempt. The finally block closes it whether or not
            // connect succeeded, so a host that is found keeps no open connection.
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address, port), timeoutMs);
                return true;
            } catch (IOException e) {
                // try the next port
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Right-aligns up to four bytes into a zeroed array. A 16-byte IPv4-mapped address keeps bytes
     * 12 to 15, and a 2-byte array {a, b} becomes 0.0.a.b.
     */
    private static byte[] toIpv4(byte[] address) {
        byte[] result = new byte[4];
        int n = Math.min(4, address.length);
        System.arraycopy(address, address.length - n, result, 4 - n, n);
        return result;
    }
}
