/*
 * Process-wide holder of the copy or cut clipboard (files, the host they came from, and whether
 * they were cut) and of the items another app shared. Every state accessor locks the instance, so
 * source, items and flag are written and read together from any thread. Lists are replaced, never
 * nulled: setters copy, and the clear methods put in an immutable empty list.
 */
package com.manager.smart.operation;

import android.content.Intent;

import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.share.ShareModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The copy/cut selection waiting to be pasted, and the items another app shared. */
public class SelectionManager {
    private static final SelectionManager instance = new SelectionManager();

    private FileManagerHost source;
    private List<FileEntry> items = Collections.emptyList();
    private boolean cut;

    private List<ShareModel.ShareItem> sharedItems = Collections.emptyList();

    public static SelectionManager getInstance() {
        return instance;
    }

    public synchronized void setItems(FileManagerHost src, List<FileEntry> items, boolean cut) {
        this.source = src;
        // A copy, so later changes to the caller's list do not alter the selection.
        this.items = new ArrayList<>(items);
        this.cut = cut;
    }

    /**
     * Returns the held list itself: the copy made in setItems or the immutable empty list.
     */
    public synchronized List<FileEntry> getItems() {
        return items;
    }

    public synchronized FileManagerHost getSource() {
        return source;
    }

    public synchronized boolean isCut() {
        return cut;
    }

    public synchronized boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * isSelectionMode, isActive and isPasteMode all mean only that items are held.
     */
    public boolean isSelectionMode() {
        return hasItems();
    }

    public boolean isActive() {
        return hasItems();
    }

    public boolean isPasteMode() {
        return hasItems();
    }

    public synchronized void clear() {
        source = null;
        items = Collections.emptyList();
        cut = false;
    }

    public synchronized void setSharedItems(Intent intent, List<ShareModel.ShareItem> items) {
        // The intent is not kept; only a copy of the item list is stored.
        this.sharedItems = new ArrayList<>(items);
    }

    public synchronized List<ShareModel.ShareItem> getSharedItems() {
        return sharedItems;
    }

    public synchronized boolean hasSharedItems() {
        return !sharedItems.isEmpty();
    }

    /** Does not close them: the save task closes each one after writing it. */
    public synchronized void clearSharedItems() {
        sharedItems = Collections.emptyList();
    }
}
