/*
 * A plain holder of a display name and byte size, with public fields and no behaviour.
 */
package com.manager.smart.common;

/** The display name and byte size of shared content. */
public class FileInfo {
    public String name;
    public long size;
}
