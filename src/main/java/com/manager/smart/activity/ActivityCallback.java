package com.manager.smart.activity;

import com.manager.smart.util.ConnectionRequest;

/**
 * Requests a screen makes of its host activity: open a storage, or ask the system for access to a
 * storage's document tree.
 */
public interface ActivityCallback {

    /**
     * Starts the system picker for the document tree of the given location (SD card or USB).
     */
    void requestDocumentTree(ConnectionRequest request);

    /**
     * Opens the storage named by the request. {@code mode} tells where the request came from (3 is a
     * storage card); {@code addToBackStack} keeps the current screen under it.
     */
    void openStorage(int mode, ConnectionRequest request, boolean addToBackStack);
}
