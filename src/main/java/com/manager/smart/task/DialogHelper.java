/*
 * Builds a DeleteCommand, parks it in CommandRegistry under an id, and opens a DeleteConfirmDialog
 * whose arguments carry that id and the location. When the dialog answers, the command leaves the
 * registry. If the answer is yes, the command becomes a FileTask that CommandService runs with the
 * fragment as its listener, so the fragment is refreshed when the task ends.
 */
package com.manager.smart.task;

import android.app.Fragment;
import android.os.Bundle;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.command.CommandRegistry;
import com.manager.smart.command.DeleteCommand;
import com.manager.smart.dialog.DeleteConfirmDialog;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.service.CommandService;
import com.manager.smart.util.ConnectionRequest;

import java.util.List;

/** Shows DeleteConfirmDialog for a delete and, once confirmed, runs it through CommandService. */
public class DialogHelper {
    private static final String TAG = "delete_confirm";

    /** All local locations share one bin, so request is not needed. */
    public static void showEmptyRecycleBin(Fragment fragment, ConnectionRequest request, FileTask.Callback callback) {
        FileManagerHost bin = FileTask.getRecycleBinHost();
        // The bin's root folder itself is what gets deleted.
        DeleteCommand command = new DeleteCommand(bin, bin.getRootPath(), DeleteCommand.PURPOSE_EMPTY_RECYCLE_BIN);
        // No recycle option is passed, so emptying the bin is always permanent.
        show(fragment, command, R.string.ops_empty_recycle_bin_title, R.string.ops_empty_recycle_bin_message, false, callback);
    }

    /** permanently skips the recycle bin; titleRes and messageRes replace the dialog texts when not 0. */
    public static void showDeleteConfirm(Fragment fragment, FileManagerHost host, List<FileEntry> files, int purpose,
            boolean permanently, int titleRes, int messageRes, FileTask.Callback callback) {
        DeleteCommand command = new DeleteCommand(host, files, purpose);
        // The bin is offered only when the caller allows it and the host supports it; for example,
        // entries inside the bin itself always get a permanent delete.
        boolean recycle = !permanently && FileTask.supportsRecycleBin(host);
        command.setMoveToRecycleBin(recycle);
        show(fragment, command, titleRes, messageRes, recycle, callback);
    }

    private static void show(Fragment fragment, DeleteCommand command, int titleRes, int messageRes,
            boolean recycle, FileTask.Callback callback) {
        // With no activity no dialog can be shown; the command is not registered either, so
        // nothing is left behind.
        if (fragment.getActivity() == null) {
            return;
        }
        // The dialog carries only the id; the command itself stays in the registry until the
        // callback removes it.
        long id = CommandRegistry.register(command);
        ConnectionRequest location = command.getHost().getRequest();
        Bundle args = new Bundle();
        args.putLong("command_id", id);
        // A host without a request is stored as LOCAL with key 0.
        args.putSerializable("location", location != null ? location.getType() : FileType.LOCAL);
        args.putInt("location_key", location != null ? location.getKey() : 0);
        args.putInt("custom_title", titleRes);
        args.putInt("custom_message", messageRes);
        args.putBoolean("default_move_to_recycle_bin", recycle);
        // The checkbox appears only when recycling is possible, and then starts checked.
        args.putBoolean("show_recycle_checkbox", recycle);
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        dialog.setArguments(args);
        dialog.setCallback(new DeleteConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirmed(boolean confirmed) {
                // Removed on either answer, so a declined dialog does not leave the command
                // registered.
                CommandRegistry.remove(id);
                if (confirmed) {
                    FileTask task = command.createTask();
                    task.addCallback(callback);
                    // false for removeOriginal keeps any pending paste selection.
                    CommandService.start(fragment.getActivity(), fragment, task, false);
                }
            }
        });
        fragment.getFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }
}
