package com.manager.smart.filesystem;

import com.manager.smart.exception.NotEnoughSpaceException;
import com.manager.smart.exception.StorageException;

/**
 * Pending changes of an open archive (from FileManagerHost.getHandler()).
 */
public interface ArchiveHandler {
    /** True when entries were added, renamed or deleted since the archive was read or updated. */
    boolean isModified();

    /** Writes the changes into the archive file; true on success. */
    boolean update() throws NotEnoughSpaceException, StorageException;
}
