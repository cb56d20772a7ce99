/*
 * One process-wide BackupOperation, which backup refills with a new app-backup task on each call
 * and so replaces any task it held. getBackupDir names the fixed folder backups/apps under the
 * local root.
 */
package com.manager.smart.operation;

import com.manager.smart.apps.AppInfo;
import com.manager.smart.file.LocationManager;
import com.manager.smart.task.FileTask;

import java.io.File;
import java.util.List;

/** Backs up apps: fills itself with a task the screen hands on like any operation. */
public class BackupManager extends BackupOperation {
    private static final BackupManager instance = new BackupManager();

    public static BackupManager getInstance() {
        return instance;
    }

    private BackupManager() {
    }

    public static File getBackupDir() {
        return new File(LocationManager.getLocalRoot(), "backups/apps");
    }

    public void backup(List<AppInfo> apps, Callback callback) {
        FileTask task = FileTask.backupApps(apps);
        // the callback shows a failure itself
        task.setReportFailure(false);
        // Replaces any earlier task. That task keeps its callback but can no longer be reached
        // through getTask.
        fill(task, callback);
    }
}
