/*
 * Read-only result of a file check for one resource: the file name, whether the file was found
 * corrupted and whether it was repaired, plus the error text of each step. No Java code here
 * assigns the fields, so a plain instance reports 0, false and null.
 */
package com.galvarex.alive.FSDB;

public class CheckInfo {
    private int resourceId;
    private boolean corrupted;
    private boolean repaired;
    private String fileName;
    private String checkErrMsg;
    private String repairErrMsg;

    public int getResourceId(){
        return resourceId;
    }

    public String getFileName(){
        return fileName;
    }

    public String getCheckErrorMsg(){
        return checkErrMsg;
    }

    public String getRepairErrorMsg(){
        return repairErrMsg;
    }

    public boolean isFileCorrupted(){
        return corrupted;
    }

    public boolean isFileRepaired(){
        return repaired;
    }

}
