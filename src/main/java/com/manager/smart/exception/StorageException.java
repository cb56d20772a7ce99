/*
 * A checked exception for failed storage operations, carrying a message and optionally the
 * underlying cause.
 */
package com.manager.smart.exception;

/** A storage operation failed. */
public class StorageException extends Exception {
    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
