package com.manager.smart.file;

import java.io.File;

/**
 * Total and used bytes of a storage volume.
 */
public class SpaceInfo {
    public long total;
    public long used;

    public SpaceInfo(long total, long used) {
        this.total = total;
        this.used = used;
    }

    /** The volume holding the folder; what is not available to the app counts as used. */
    public static SpaceInfo of(File folder) {
        long total = folder.getTotalSpace();
        return new SpaceInfo(total, total - folder.getUsableSpace());
    }
}
