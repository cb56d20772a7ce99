package com.manager.smart.listener;

/**
 * Told that some stored data (for example the list of installed apps) changed.
 */
public interface FileChangeListener {
    void onDataChanged(String id);
}
