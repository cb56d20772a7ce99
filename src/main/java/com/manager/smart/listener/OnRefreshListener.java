/*
 * A single callback naming the location to reload by its type and key.
 */
package com.manager.smart.listener;

import com.manager.smart.FileType;

/** Reloads a location after it was edited or renamed. */
public interface OnRefreshListener {
    void onRefresh(FileType type, int locationKey);
}
