/*
 * Locations are named by FileType plus an int key, and the final call carries the total count.
 */
package com.manager.smart.listener;

import com.manager.smart.FileType;

/** Told by the delete dialogs which locations they removed, then how many. */
public interface OnSelectionListener {
    void onFileDeleted(FileType type, int locationKey);

    void onDeleteFinished(int deletedCount);
}
