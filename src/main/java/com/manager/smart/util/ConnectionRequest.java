/*
 * A value type naming a location by FileType and int key. equals and hashCode use both, so equal
 * requests find the same entry in a map, such as the host cache that CloudAccounts fills. It is
 * Serializable with a fixed serialVersionUID.
 */
package com.manager.smart.util;

import android.content.Context;

import com.manager.smart.FileType;
import com.manager.smart.file.LocationManager;

import java.io.Serializable;

/** Names one location: its type and a key (an account, a server, a device, an archive's hash). */
public class ConnectionRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The local location, under key 0.
     */
    public static final ConnectionRequest LOCAL = create(FileType.LOCAL, 0);

    private final FileType type;
    private final int key;

    /**
     * create is the only way to build one, and each call returns a new object, so compare requests
     * with equals rather than ==.
     */
    private ConnectionRequest(FileType type, int key) {
        this.type = type;
        this.key = key;
    }

    public static ConnectionRequest create(FileType type, int key) {
        return new ConnectionRequest(type, key);
    }

    public FileType getType() {
        return type;
    }

    public FileType getLocation() {
        return getType();
    }

    public int getKey() {
        return key;
    }

    public int getLocationKey() {
        return getKey();
    }

    /**
     * Returns a new Volume on each call, bound to this request.
     */
    public Volume getVolume() {
        return new Volume(this);
    }

    @Override
    public boolean equals(Object o) {
        // type is compared with ==, which is enough for enum constants.
        return o instanceof ConnectionRequest && type == ((ConnectionRequest) o).type
                && key == ((ConnectionRequest) o).key;
    }

    @Override
    public int hashCode() {
        // A null type contributes 0, so the hash is then just the key.
        return (type == null ? 0 : type.hashCode()) * 31 + key;
    }

    @Override
    public String toString() {
        return type + ":" + key;
    }

    /** The storage volume behind a request. */
    public static class Volume {
        private final ConnectionRequest request;

        Volume(ConnectionRequest request) {
            this.request = request;
        }

        /** The type name before LocationManager.init has run. */
        public CharSequence getLabel() {
            Context context = LocationManager.getContext();
            // Without a context, or for a null type, String.valueOf gives the enum name or "null".
            if (context == null || request.type == null) {
                return String.valueOf(request.type);
            }
            return request.type.getLabel(context);
        }
    }
}
