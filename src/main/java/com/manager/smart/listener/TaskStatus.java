package com.manager.smart.listener;

/**
 * Holds the one outcome type of a file operation. FileTask and BackupOperation both implement
 * this, so FileTask.OperationStatus and BackupOperation.OperationStatus name the same enum.
 */
public interface TaskStatus {
    enum OperationStatus {
        SUCCESS, FAILURE, CANCELLED
    }
}
