package com.manager.smart.operation;

import com.manager.smart.listener.TaskStatus;
import com.manager.smart.task.FileTask;

import java.util.ArrayList;

/**
 * A FileTask filled in and waiting to be handed to CommandService (through
 * FileActionListener.onOperationChanged), with the callback that hears how it ended.
 * OperationStatus is the same enum as FileTask.OperationStatus.
 */
public class BackupOperation implements TaskStatus {

    public interface Callback {
        void onStart();

        void onResult(OperationStatus status, String title, String message, ArrayList<String> paths);
    }

    public enum State {
        /** Nothing to hand over. */
        EMPTY,
        /** Holds a task ready to run. */
        FILLED
    }

    private FileTask task;
    private State state = State.EMPTY;

    protected BackupOperation() {
    }

    public BackupOperation(FileTask task, Callback callback) {
        fill(task, callback);
    }

    /** Takes the task and has its start and end reported to callback. */
    protected void fill(FileTask task, Callback callback) {
        this.task = task;
        state = task == null ? State.EMPTY : State.FILLED;
        if(task != null && callback != null) {
            task.addCallback(toTaskCallback(callback));
        }
    }

    /** A FileTask.Callback that passes the start and the result on to callback. */
    public static FileTask.Callback toTaskCallback(final Callback callback) {
        return new FileTask.Callback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete(OperationStatus status, String title, String message, ArrayList<String> paths) {
                callback.onResult(status, title, message, paths);
            }
        };
    }

    public State getState() {
        return state;
    }

    public FileTask getTask() {
        return task;
    }

    /** Forgets the task once it was handed over. */
    public void clear() {
        task = null;
        state = State.EMPTY;
    }
}
