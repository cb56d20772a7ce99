package com.manager.smart.model;

import com.manager.smart.FileType;
import com.manager.smart.util.ConnectionRequest;

/**
 * One saved server or cloud account as the location lists show it: its type and key, the name
 * shown as title and the address or account shown below it.
 */
public class CloudEntry {
    private final FileType type;
    private final int key;
    private final String title;
    private final String subtitle;

    public CloudEntry(FileType type, int key, String title, String subtitle) {
        this.type = type;
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
    }

    /** The location this entry opens. */
    public ConnectionRequest getRequest() {
        return ConnectionRequest.create(type, key);
    }

    public ConnectionRequest getConnection() {
        return getRequest();
    }

    public FileType getType() {
        return type;
    }

    public int getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String toString() {
        return title;
    }
}
