/*
 * Holds two byte counts, total and used, as public fields that callers set and read.
 */
package com.manager.smart.file;

/** Total and used bytes of a storage volume. */
public class SpaceInfo {
    public long total;
    public long used;

    public SpaceInfo(long total, long used) {
        this.total = total;
        this.used = used;
    }
}
