/*
 * Reports an attempt in order: connecting, then either connected with the location's key, or
 * failed with host, port and error text.
 */
package com.manager.smart.listener;

import com.manager.smart.FileType;

/** How a connection attempt to a server goes; called on the UI thread. */
public interface ConnectionCallback {
    void onConnecting(FileType type);

    void onConnected(FileType type, int locationKey);

    void onConnectFailed(FileType type, String host, int port, String error);
}
