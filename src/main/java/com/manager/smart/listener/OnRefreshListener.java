package com.manager.smart.listener;

import com.manager.smart.FileType;

/**
 * A screen that lists locations and reloads one after it was edited or renamed.
 */
public interface OnRefreshListener {
    void onRefresh(FileType type, int locationKey);
}
