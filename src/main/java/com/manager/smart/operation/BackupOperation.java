/*
 * Holds at most one FileTask, with a callback attached to it. getState answers EMPTY or FILLED by
 * whether a task is held. Callback narrows FileTask.Callback so that implementers write onResult,
 * and onComplete forwards to it.
 */
package com.manager.smart.operation;

import com.manager.smart.listener.TaskStatus;
import com.manager.smart.task.FileTask;

import java.util.ArrayList;

/** A FileTask waiting to be handed to CommandService through FileActionListener.onOperationChanged. */
public class BackupOperation implements TaskStatus {

    public interface Callback extends FileTask.Callback {
        void onResult(OperationStatus status, String title, String message, ArrayList<String> paths);

        @Override
        default void onComplete(OperationStatus status, String title, String message, ArrayList<String> paths) {
            onResult(status, title, message, paths);
        }
    }

    public enum State {
        EMPTY,
        FILLED
    }

    private FileTask task;

    protected BackupOperation() {
    }

    public BackupOperation(FileTask task, Callback callback) {
        fill(task, callback);
    }

    protected void fill(FileTask task, Callback callback) {
        this.task = task;
        // A null task leaves the operation EMPTY and no callback is attached.
        if (task != null) {
            task.addCallback(callback);
        }
    }

    public State getState() {
        return task == null ? State.EMPTY : State.FILLED;
    }

    public FileTask getTask() {
        return task;
    }

    /**
     * Only forgets the task: it is not stopped and its callback stays attached.
     */
    public void clear() {
        task = null;
    }
}
