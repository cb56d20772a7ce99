/*
 * Holds only the nested outcome enum that tasks and operations share.
 */
package com.manager.smart.listener;

/** FileTask and BackupOperation implement this, so both OperationStatus names are one enum. */
public interface TaskStatus {
    enum OperationStatus {
        SUCCESS, FAILURE, CANCELLED
    }
}
