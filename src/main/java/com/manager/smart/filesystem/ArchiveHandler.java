/*
 * Lets callers ask whether an open archive has unsaved changes, and write them back.
 */
package com.manager.smart.filesystem;

import com.manager.smart.exception.NotEnoughSpaceException;
import com.manager.smart.exception.StorageException;

/** Pending changes of an open archive (from FileManagerHost.getHandler()). */
public interface ArchiveHandler {
    boolean isModified();

    /** True on success. */
    boolean update() throws NotEnoughSpaceException, StorageException;
}
