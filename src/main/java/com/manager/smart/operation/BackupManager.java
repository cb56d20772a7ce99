package com.manager.smart.operation;

import com.manager.smart.apps.AppInfo;
import com.manager.smart.file.LocationManager;
import com.manager.smart.task.FileTask;

import java.io.File;
import java.util.List;

/**
 * Backs up installed apps: fills itself with a task that copies each app's APK to
 * <local root>/backups/apps/<package>.apk. The screen then hands it on like any operation.
 */
public class BackupManager extends BackupOperation {
    private static BackupManager instance;

    public static synchronized BackupManager getInstance() {
        if(instance == null) {
            instance = new BackupManager();
        }
        return instance;
    }

    private BackupManager() {
    }

    /** The folder backed-up APKs are written to. */
    public static File getBackupDir() {
        return new File(LocationManager.getLocalRoot(), "backups/apps");
    }

    /** Fills the operation with a backup of apps; callback hears SUCCESS, FAILURE or CANCELLED. */
    public void backup(List<AppInfo> apps, Callback callback) {
        FileTask task = FileTask.backupApps(apps);
        // The callback shows a failure itself, so CommandService shows no second dialog.
        task.setReportFailure(false);
        fill(task, callback);
    }
}
