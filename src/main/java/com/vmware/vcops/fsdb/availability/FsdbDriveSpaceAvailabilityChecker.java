/*
 * Tracks whether one drive's free space percentage stays above a minimum and, on request, appends
 * a daily used-space record for the drive. The map class calls checkFsdbSpaceAvailability or
 * checkAndWriteFsdbSpaceAvailability with fresh HddInfo. Both share
 * internalCheckFsdbSpaceAvailability, which records the result through setAvailability, and
 * getEmail and getEvent supply the alert text. The appended file holds one line per day of date,
 * tab and used bytes, and FsdbDriveSpaceLowAvailabilityChecker reads the same file to average
 * growth.
 */
package com.vmware.vcops.fsdb.availability;

import com.galvarex.alive.FSDB.HddInfo;
import com.galvarex.alive.availability.AnalyticsAvailabilityChecker;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.email.Email;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.FsdbProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class FsdbDriveSpaceAvailabilityChecker extends AnalyticsAvailabilityChecker{

	private static final Logger logger = Logger.getLogger(FsdbDriveSpaceAvailabilityChecker.class);    
    private String driveName;
    /**
     * Default threshold of 10 percent, replaced only by a configured value strictly between 0 and
     * 100, so a setting of 0 or 100 keeps 10.
     */
    private int minFreeSpacePercent = 10;
    private final String delimiter = "\t";
    
	public FsdbDriveSpaceAvailabilityChecker(String name) {
	    // Passes a wait cycle of 2 and a cancel cycle of 1 to the base checker.
	    super(2, 1);
	    driveName = name;

	    int minFreeSpace = FsdbMain.fsdb.getFsdbProperties().getMinFsdbDriveFreeSpacePercentage();
	    if(minFreeSpace > 0 && minFreeSpace < 100){
	        minFreeSpacePercent = minFreeSpace;
        }
	}
    /**
     * Leaves driveName unset and the threshold at its 10 percent default, since the configuration
     * is not read here.
     */
    public FsdbDriveSpaceAvailabilityChecker(int waitCycle, int cancelCycle) {
		super(waitCycle, cancelCycle);
	}

	public Email getEmail(boolean available) {
		Email email = null;
		// An email is built only for the unavailable case; when the drive is available null is
		// returned.
		if (!available) {
		    String msg = "Storage drive (" + driveName + ") free space is less than " + minFreeSpacePercent + "%. vCenter Operations Manager will initiate removal of some data to free up space. Please add additional storage to prevent data loss.";
		    email = new Email();
		    String subject = "System Alert: Storage drive (" + driveName + ") free space is less than " + minFreeSpacePercent + "%.";
			email.setSubject(subject);
			email.setMessage(msg);
		}
		return email;
	}

	public EventBase getEvent(boolean available) {
		EventBase me = null;
		Integer resId = FsdbMain.fsdb.getFsdbResourceId();
		// No event is produced when the FSDB resource id is null; otherwise the event carries the
		// same text as the email body.
		if (resId != null) {
            String msg = "Storage drive (" + driveName + ") free space is less than " + minFreeSpacePercent + "%. vCenter Operations Manager will initiate removal of some data to free up space. Please add additional storage to prevent data loss.";
            logger.info((available ? "Cancel" : "Create") + " Storage drive (" + driveName + ") free space is less");
		    me = getDefaultEvent(resId, msg, available);
		} 
		return me;
	}

	protected EventBase getDefaultEvent(int resourceId, String message, boolean available) {
		EventBase me = new MessageEvent();
        me.setNotificationMessage(message);
        me.setEventClass(5);
        me.setEventSubclass(13);
        me.setResId(resourceId);
        me.setStartDate(System.currentTimeMillis());
        me.setType(1);
        me.setUpdateDate(me.getStartDate());
        me.setState(1);
        me.setCriticality(2);
        me.setWatchWaitCycle(1);
        me.setManagedExternally(true);
        // An available flag stamps a cancel date, marking the event as a cancellation; the start
        // and update dates are the same instant.
        if (available)
            me.setCancelDate(System.currentTimeMillis());

        return me;
    }	
       
    public boolean checkFsdbSpaceAvailability(HddInfo info){
        return internalCheckFsdbSpaceAvailability(info, false);
    }

    public boolean checkAndWriteFsdbSpaceAvailability(HddInfo info){
        return internalCheckFsdbSpaceAvailability(info, true);
    }

    /**
     * Returns true without touching the availability state when info is null or reports no total
     * space, and also when an exception escapes before the threshold test; otherwise it returns
     * false when free space is at or below the threshold.
     */
    private boolean internalCheckFsdbSpaceAvailability(HddInfo info, boolean writeDiskSize){
        boolean isDiskAvailable = true;

        try {
            if (info != null && info.getTotalSpace() > 0) {
                logger.debug("Checking disk size for : " + info.getDrive());
                
                long freeSpace = info.getFreeSpace();
                long totalSpace = info.getTotalSpace();
                long spaceUsed = totalSpace - freeSpace;
                
                logger.debug("Free Space: " + freeSpace);
                logger.debug("Total Space: " + totalSpace);
                logger.debug("Space Used: " + spaceUsed);
                
                double freeSpacePercent = 0;
                if(totalSpace != 0){
                	// For example 5 GB free of 50 GB gives 10.0 percent, which the default
                	// threshold of 10 treats as low because the test below uses <=.
                	freeSpacePercent = (100.0 * freeSpace) / totalSpace;
                	logger.debug("Free Space Percent " + freeSpacePercent );
                }
                
                if (writeDiskSize) {                	
                	logger.debug("Writing disk size to file");
                    // Writing at most once per calendar day keeps one line per day, which the
                    // low-space checker relies on when it treats each line as one day.
                    if (!isTodayDiskSizeWrittenInFile(info.getDrive())) {   
                    	logger.debug("Need to write disk size as file does not have disk size for today");
                        String diskFile = null;
                        try {
                            diskFile = FsdbProperties.getDiskFileName(info.getDrive());
                            File f = new File(diskFile);
                            // Missing parent folders are created first; a failure to create them
                            // throws into the inner catch, so the threshold check still runs.
                            if (!f.exists()) {
                                File parentFolder = f.getParentFile();
                                if (!parentFolder.exists() && !parentFolder.mkdirs()) {
                                    throw new IOException("Cannot create path " + parentFolder.getAbsolutePath());
                                }
                                f.createNewFile();
                            }
                           
                            // Append mode keeps the lines from earlier days.
                            FileWriter fstream = new FileWriter(f, true);
                            BufferedWriter out = new BufferedWriter(fstream);
                            
                            Date currentDate = Calendar.getInstance().getTime();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                            // The first token is compared with today's date by
                            // isTodayDiskSizeWrittenInFile and the second is parsed as a long by
                            // the low-space checker, so both readers depend on this exact format.
                            String data = dateFormat.format(currentDate) + "\t" + spaceUsed + "\n"; // Storing space used instead of free space
                            out.write(data);
                            logger.debug("Disk File - Date - Disk Size : " + diskFile + " - " + data);
                            out.close();
                        } catch (Exception e) {
                            // Write failures are only logged so the threshold check below still
                            // runs.
                            logger.error("Exception occured writing disk size to file" + diskFile, e);
                        }
                    }
                }
                
                if (freeSpacePercent <= minFreeSpacePercent) {
                    logger.log(CustomLogLevel.information, "Free space of storage drive (" + driveName + ") is less than " + minFreeSpacePercent + "%.");
                    isDiskAvailable = false;
                    // The result is recorded on the base checker as well as returned to the
                    // caller.
                    setAvailability(false);
                } else {
                    isDiskAvailable = true;
                    setAvailability(true);
                }
            }           
        } 
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        } 
        
        return isDiskAvailable;
    }
    
    /**
     * Reports whether the last line of the drive's file starts with today's date in MM/dd/yyyy
     * form; a missing file, an empty file or any read error gives false, so the caller then
     * appends a line.
     */
    private boolean isTodayDiskSizeWrittenInFile(String drive) {  
        boolean result = false;  
        BufferedReader reader = null;
        try {
            String diskFile = FsdbProperties.getDiskFileName(drive);
            File f = new File(diskFile);
            if (!f.exists()) {
                return result;
            }
            reader = new BufferedReader(new FileReader(diskFile));
            
            // Reading last line of file
            String strLine = null;            
            String tmp;
            // The whole file is read and only the last line kept, so the cost grows with the
            // number of days recorded.
            while ((tmp = reader.readLine()) != null) {            	
            	strLine = tmp;
            }                                               
            
            if (strLine != null) {
                String[] tokens = strLine.split(delimiter);
                String lastDateInFile = tokens[0];
                logger.debug("Last date in file " + lastDateInFile);
                
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                String currentDate = dateFormat.format(Calendar.getInstance().getTime());
                logger.debug("Current Date " + currentDate);
                
                if (lastDateInFile.equals(currentDate)) {
                	logger.debug("Last date in file is same as current date");
                    result = true;
                }
            }                      
        } 
        catch (Exception e) {
            logger.error("Exception during reading disk size. Message: "  + e.getMessage(), e);
            result = false;
        }
        finally{
            if (reader != null){
                try {
                    // Close errors are ignored because the result is already decided.
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
