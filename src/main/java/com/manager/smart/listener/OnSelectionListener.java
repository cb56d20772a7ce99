package com.manager.smart.listener;

import com.manager.smart.FileType;

/**
 * Told by the delete dialogs which locations they removed: once per removed location, then once at
 * the end with the number removed.
 */
public interface OnSelectionListener {
    void onFileDeleted(FileType type, int locationKey);

    void onDeleteFinished(int deletedCount);
}
