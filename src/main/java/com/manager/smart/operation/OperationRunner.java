/*
 * Checks write access before the bin is emptied. The recycle-bin folder, or its parent when it
 * does not exist yet, must be writable. Otherwise the callback gets FAILURE with
 * NEED_STORAGE_PERMISSION in the title slot and null message and paths, and no dialog is shown.
 */
package com.manager.smart.operation;

import android.app.Fragment;

import com.manager.smart.file.LocationManager;
import com.manager.smart.task.DialogHelper;
import com.manager.smart.util.ConnectionRequest;

import java.io.File;

/** Empties the recycle bin from a screen, or reports FAILURE with NEED_STORAGE_PERMISSION. */
public class OperationRunner {
    public static final String NEED_STORAGE_PERMISSION = "NEED_STORAGE_PERMISSION";

    public static void run(Fragment fragment, ConnectionRequest request, BackupOperation.Callback callback) {
        File bin = new File(LocationManager.getRecycleBinPath());
        // A bin that has not been made yet is judged by the folder it would be made in.
        File writable = bin.exists() ? bin : bin.getParentFile();
        if (!writable.canWrite()) {
            if (callback != null) {
                callback.onResult(BackupOperation.OperationStatus.FAILURE, NEED_STORAGE_PERMISSION, null, null);
            }
            return;
        }
        DialogHelper.showEmptyRecycleBin(fragment, request, callback);
    }
}
