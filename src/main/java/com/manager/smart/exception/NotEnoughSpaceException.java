/*
 * A StorageException subtype for lack of free space, so a catch of StorageException also receives
 * it.
 */
package com.manager.smart.exception;

/** The target storage has too little free space. */
public class NotEnoughSpaceException extends StorageException {
    private static final long serialVersionUID = 1L;

    public NotEnoughSpaceException(String message) {
        super(message);
    }
}
