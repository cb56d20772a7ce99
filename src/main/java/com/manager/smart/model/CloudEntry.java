/*
 * Immutable pairing of a ConnectionRequest, built from a type and key, with a display title and
 * subtitle. toString returns the title, so adapters that show toString show the title.
 */
package com.manager.smart.model;

import com.manager.smart.FileType;
import com.manager.smart.util.ConnectionRequest;

/**
 * One saved server or cloud account as the location lists show it.
 */
public class CloudEntry {
    private final ConnectionRequest request;
    private final String title;
    private final String subtitle;

    public CloudEntry(FileType type, int key, String title, String subtitle) {
        // The request is built once here, and both getters return this same instance.
        this.request = ConnectionRequest.create(type, key);
        this.title = title;
        this.subtitle = subtitle;
    }

    public ConnectionRequest getRequest() {
        return request;
    }

    public ConnectionRequest getConnection() {
        return getRequest();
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
