/*
 * Callback contract for handling a dialog's path action with an optional back-stack add, reporting
 * a changed backup operation, and supplying a Context.
 */
package com.manager.smart.fragment;

import android.content.Context;

import com.manager.smart.operation.BackupOperation;

public interface FileActionListener {
    boolean onPathAction(android.app.DialogFragment dialog, String tag, boolean addToStack);
    void onOperationChanged(BackupOperation operation, boolean removeOriginal);
    Context getContext();
};
