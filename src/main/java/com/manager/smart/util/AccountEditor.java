/*
 * Wraps one CloudAccounts store and passes reads and renames straight to it. Its package-private
 * constructor means only CloudAccounts.getEditor creates one.
 */
package com.manager.smart.util;

import com.manager.smart.model.CloudEntry;

/**
 * Reads and writes the names of the saved locations of one type, for the rename dialog.
 */
public class AccountEditor {
    private final CloudAccounts store;

    AccountEditor(CloudAccounts store) {
        this.store = store;
    }

    public CloudAccounts.Account getAccount(int key) {
        return store.getAccount(key);
    }

    /** The entry as titled without a name of its own: the name to fall back to. */
    public CloudEntry getEntry(int key) {
        return store.getDefaultEntry(key);
    }

    /**
     * The store also rewrites the saved server's display name, not only the entry title.
     */
    public void setName(int key, String name) {
        store.setName(key, name);
    }
}
