package com.manager.smart.exception;

/**
 * The target storage has too little free space for the operation.
 */
public class NotEnoughSpaceException extends StorageException {
    private static final long serialVersionUID = 1L;

    public NotEnoughSpaceException(String message) {
        super(message);
    }

    public NotEnoughSpaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
