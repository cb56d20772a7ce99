/*
 * A single callback that carries the id of the data that changed.
 */
package com.manager.smart.listener;

/** Told that stored data (e.g. the list of installed apps) changed. */
public interface FileChangeListener {
    void onDataChanged(String id);
}
