/*
 * Value object for one storage file: its name, owning resource id and modification time. The
 * no-argument constructor leaves the name null and the numbers 0, and no setters exist.
 */
package com.galvarex.alive.FSDB;

public class FsdbFile {

    private String fileName;
    private int resourceId;
    private long modTime;

    public FsdbFile(){

    }

    public FsdbFile(String fileName, int resourceId, long modTime){
        this.fileName = fileName;
        this.resourceId = resourceId;
        this.modTime = modTime;
    }

    public String getFileName() {
        return fileName;
    }

    public int getResourceId() {
        return resourceId;
    }

    public long getModTime() {
        return modTime;
    }
}
