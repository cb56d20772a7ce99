package com.manager.smart.activity;

import com.manager.smart.util.ConnectionRequest;

/** Requests a screen makes of its host activity. */
public interface ActivityCallback {

    void requestDocumentTree(ConnectionRequest request);

    /** Opens the SD card or USB storage, or asks for its document tree ({@code mode}: the guide's error cause, 0 to 3). */
    void openStorage(int mode, ConnectionRequest request, boolean addToBackStack);
}
