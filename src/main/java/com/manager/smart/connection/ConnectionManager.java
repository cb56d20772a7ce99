/*
 * Keeps one process-wide map from ConnectionRequest to its open host. Lookups and changes take the
 * instance lock, but a host is closed only after the lock is released, so a slow close does not
 * hold up other threads.
 */
package com.manager.smart.connection;

import com.manager.smart.file.FileManagerHost;
import com.manager.smart.util.ConnectionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the remote and cloud hosts CloudAccounts makes, one per location, so that a location
 * keeps its connection between screens.
 */
public class ConnectionManager {
    private static final ConnectionManager instance = new ConnectionManager();

    /**
     * Lookups depend on ConnectionRequest's equals and hashCode.
     */
    private final Map<ConnectionRequest, FileManagerHost> hosts = new HashMap<>();

    public static ConnectionManager getInstance() {
        return instance;
    }

    public synchronized FileManagerHost get(ConnectionRequest request) {
        return hosts.get(request);
    }

    public synchronized void put(ConnectionRequest request, FileManagerHost host) {
        // Replacing a host here does not close the previous one.
        hosts.put(request, host);
    }

    public void remove(ConnectionRequest request) {
        FileManagerHost host;
        synchronized (this) {
            host = hosts.remove(request);
        }
        // Only a host that was actually mapped is closed; an unknown request does nothing.
        if (host != null) {
            host.close();
        }
    }

    /** Closes and forgets every host, so the next use connects with the stored settings. */
    public void disconnect() {
        List<FileManagerHost> open;
        synchronized (this) {
            // Copies and clears under the lock, so hosts put after this point are kept and not
            // closed.
            open = new ArrayList<>(hosts.values());
            hosts.clear();
        }
        for (FileManagerHost host : open) {
            host.close();
        }
    }
}
