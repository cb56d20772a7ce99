package com.manager.smart.operation;

import android.content.Intent;

import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.share.ShareModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pending copy/cut selection waiting to be pasted, and the items another app shared for the
 * save-to screen.
 */
public class SelectionManager {
    private static SelectionManager instance;

    private FileManagerHost source;
    private List<FileEntry> items = Collections.emptyList();
    private boolean cut;

    private Intent sharedIntent;
    private List<ShareModel.ShareItem> sharedItems = Collections.emptyList();

    public static synchronized SelectionManager getInstance() {
        if(instance == null) {
            instance = new SelectionManager();
        }
        return instance;
    }

    /** Keeps items of src for a later paste; cut means they are moved. */
    public synchronized void setItems(FileManagerHost src, List<FileEntry> items, boolean cut) {
        this.source = src;
        this.items = new ArrayList<>(items);
        this.cut = cut;
    }

    public synchronized List<FileEntry> getItems() {
        return items;
    }

    public synchronized FileManagerHost getSource() {
        return source;
    }

    public synchronized boolean isCut() {
        return cut;
    }

    /** True while a copy or cut waits to be pasted. */
    public synchronized boolean hasItems() {
        return !items.isEmpty();
    }

    public boolean isSelectionMode() {
        return hasItems();
    }

    public boolean isActive() {
        return hasItems();
    }

    public boolean isPasteMode() {
        return hasItems();
    }

    /** Drops the pending paste. */
    public synchronized void clear() {
        source = null;
        items = Collections.emptyList();
        cut = false;
    }

    /** Keeps what another app shared, with the intent it came in. */
    public synchronized void setSharedItems(Intent intent, List<ShareModel.ShareItem> items) {
        this.sharedIntent = intent;
        this.sharedItems = new ArrayList<>(items);
    }

    public synchronized List<ShareModel.ShareItem> getSharedItems() {
        return sharedItems;
    }

    public synchronized Intent getSharedIntent() {
        return sharedIntent;
    }

    public synchronized boolean hasSharedItems() {
        return !sharedItems.isEmpty();
    }

    /**
     * Drops the shared items without closing them: they belong to whoever took them (the save
     * task closes each one after writing it).
     */
    public synchronized void clearSharedItems() {
        sharedIntent = null;
        sharedItems = Collections.emptyList();
    }
}
