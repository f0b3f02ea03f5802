/*
 * Read-only description of one drive: its name, total space and free space. No Java code here sets
 * the fields, so a plain instance reports null and 0.
 */
package com.galvarex.alive.FSDB;

public class HddInfo {
    private String drive;
    private long totalSpace;
    private long freeSpace;

    public String getDrive(){
        return this.drive;
    }

    public long getTotalSpace(){
        return this.totalSpace;
    }

    public long getFreeSpace(){
        return this.freeSpace;
    }

}
