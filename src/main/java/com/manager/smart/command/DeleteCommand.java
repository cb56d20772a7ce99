/*
 * Describes a pending delete, cache clear or recycle-bin empty, and createTask turns it into the
 * FileTask for its purpose. It holds either a list of entries or a folder whose contents prepare
 * lists later, plus the recycle-bin choice. Callers built with a folder check needsPreparation and
 * call prepare before createTask; otherwise the work list stays empty.
 */
package com.manager.smart.command;

import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.FolderSizeCalculator;
import com.manager.smart.task.FileTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A delete waiting for confirmation in DeleteConfirmDialog. */
public class DeleteCommand implements CommandRegistry.Command {
    /**
     * The purpose picks the task createTask builds, and any value other than 1 or 2 gives a plain
     * delete.
     */
    public static final int PURPOSE_DELETE = 0;
    public static final int PURPOSE_CLEAR_CACHES = 1;
    public static final int PURPOSE_EMPTY_RECYCLE_BIN = 2;

    private final FileManagerHost host;
    private final List<FileEntry> files = new ArrayList<>();
    private final String folderPath;
    private final int purpose;
    private boolean moveToRecycleBin;
    private int folderCount;
    private long totalSize;
    private Map<String, FolderSizeCalculator.FolderStats> folderStats;

    /**
     * Chains with a null folder path, so needsPreparation is false and the given entries are the
     * work list.
     */
    public DeleteCommand(FileManagerHost host, List<FileEntry> files, int purpose) {
        this(host, (String) null, purpose);
        this.files.addAll(files);
    }

    /**
     * With a folder path the list starts empty and is filled only by prepare.
     */
    public DeleteCommand(FileManagerHost host, String folderPath, int purpose) {
        this.host = host;
        this.folderPath = folderPath;
        this.purpose = purpose;
    }

    public FileManagerHost getHost() {
        return host;
    }

    /**
     * This is the live list, not a copy, and prepare replaces its contents in place.
     */
    public List<FileEntry> getFiles() {
        return files;
    }

    public void setMoveToRecycleBin(boolean moveToRecycleBin) {
        this.moveToRecycleBin = moveToRecycleBin;
    }

    public boolean isMoveToRecycleBin() {
        return moveToRecycleBin;
    }

    public boolean needsPreparation() {
        return folderPath != null;
    }

    /** Runs on a background thread. */
    public void prepare() {
        List<FileEntry> listed;
        try {
            // A folder that is missing or cannot be listed gives an empty list rather than an
            // exception, so the later task has nothing to do.
            listed = host.exists(folderPath) ? host.list(folderPath) : new ArrayList<>();
        } catch (Exception e) {
            listed = new ArrayList<>();
        }
        // Clears and refills under the list's lock, so other code that synchronizes on it never
        // sees a half-replaced list.
        synchronized (files) {
            files.clear();
            files.addAll(listed);
        }
    }

    public void setFolderCount(int folderCount) {
        this.folderCount = folderCount;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setFolderStats(Map<String, FolderSizeCalculator.FolderStats> folderStats) {
        this.folderStats = folderStats;
    }

    @Override
    public FileTask createTask() {
        switch (purpose) {
            case PURPOSE_CLEAR_CACHES:
                return FileTask.clearCaches(host, files);
            case PURPOSE_EMPTY_RECYCLE_BIN:
                return FileTask.emptyRecycleBin();
            default:
                // The recycle-bin choice applies only here; clearing caches and emptying the bin
                // ignore it.
                return FileTask.delete(host, files, moveToRecycleBin);
        }
    }
}
