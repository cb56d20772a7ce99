package com.manager.smart.command;

import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.FolderSizeCalculator;
import com.manager.smart.task.FileTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A delete waiting for confirmation: the entries of one host, whether they go to the recycle bin,
 * and the totals DeleteConfirmDialog counted. Made for a folder's contents (emptying the recycle
 * bin), the entries are listed by prepare() in the background.
 */
public class DeleteCommand implements CommandRegistry.Command {
    /** What the delete is for; picks the task's kind and title. */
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

    public DeleteCommand(FileManagerHost host, List<FileEntry> files, int purpose) {
        this.host = host;
        this.files.addAll(files);
        this.folderPath = null;
        this.purpose = purpose;
    }

    /** Deletes everything in folderPath; the entries are listed by prepare(). */
    public DeleteCommand(FileManagerHost host, String folderPath, int purpose) {
        this.host = host;
        this.folderPath = folderPath;
        this.purpose = purpose;
    }

    public FileManagerHost getHost() {
        return host;
    }

    /** The entries to delete; the same list is filled by prepare(). */
    public List<FileEntry> getFiles() {
        return files;
    }

    public void setMoveToRecycleBin(boolean moveToRecycleBin) {
        this.moveToRecycleBin = moveToRecycleBin;
    }

    public boolean isMoveToRecycleBin() {
        return moveToRecycleBin;
    }

    /** True when the entries must be listed by prepare() before they can be counted. */
    public boolean needsPreparation() {
        return folderPath != null;
    }

    /** Lists the folder's entries; runs on a background thread. */
    public void prepare() {
        if(folderPath == null) {
            return;
        }
        List<FileEntry> listed;
        try {
            listed = host.exists(folderPath) ? host.list(folderPath) : new ArrayList<FileEntry>();
        } catch(Exception e) {
            listed = new ArrayList<>();
        }
        synchronized(files) {
            files.clear();
            files.addAll(listed);
        }
    }

    public void setFolderCount(int folderCount) {
        this.folderCount = folderCount;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setFolderStats(Map<String, FolderSizeCalculator.FolderStats> folderStats) {
        this.folderStats = folderStats;
    }

    public Map<String, FolderSizeCalculator.FolderStats> getFolderStats() {
        return folderStats;
    }

    /** The task that carries out the delete. */
    @Override
    public FileTask createTask() {
        switch(purpose) {
            case PURPOSE_CLEAR_CACHES:
                return FileTask.clearCaches(host, files);
            case PURPOSE_EMPTY_RECYCLE_BIN:
                return FileTask.emptyRecycleBin();
            default:
                return FileTask.delete(host, files, moveToRecycleBin);
        }
    }
}
