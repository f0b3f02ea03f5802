/*
 * Exception that wraps one CheckInfo. Its message, resource id, file name and repair flag are all
 * read from that object at call time rather than stored separately.
 */
package com.galvarex.alive.FSDB;

public class CorruptedFileException extends FSDBException {

    private static final long serialVersionUID = -7575335557272297545L;
    private CheckInfo info;

    public CorruptedFileException(CheckInfo info){
        this.info = info;
        // The assert only runs with assertions enabled. A null info is still stored and then makes
        // every getter here throw NullPointerException.
        assert(info != null);
    }

    @Override
    public String getMessage(){
        // Example: for file a.dat with check text x and failed repair text y, the message reads
        // "The file a.dat was corrupted x and failed to repair y"; a null text prints as null.
        String msg = "The file " + this.info.getFileName() + " was corrupted " + this.info.getCheckErrorMsg();
        if (this.info.isFileRepaired()) {
            msg += " and repaired successfully.";
        }
        else {
            msg += " and failed to repair " + this.info.getRepairErrorMsg();
        }

        return msg;
    }

    public int getResourceId(){
        return this.info.getResourceId();
    }

    public String getFileName(){
        return this.info.getFileName();
    }

    public boolean isRepaired(){
        return this.info.isFileRepaired();
    }

}
