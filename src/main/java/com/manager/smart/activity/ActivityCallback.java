package com.manager.smart.activity;

import com.manager.smart.util.ConnectionRequest;

/** Requests a screen makes of its host activity. */
public interface ActivityCallback {

    void requestDocumentTree(ConnectionRequest request);

    /** {@code mode} tells where the request came from (3 is a storage card). */
    void openStorage(int mode, ConnectionRequest request, boolean addToBackStack);
}
