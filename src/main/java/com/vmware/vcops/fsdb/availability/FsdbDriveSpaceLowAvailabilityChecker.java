/*
 * Predicts whether a drive will run out of space. It averages the daily growth of used space from
 * the per-drive file that FsdbDriveSpaceAvailabilityChecker appends to. It marks the drive
 * unavailable when free space is smaller than that average times the configured number of days.
 * The map class calls checkFsdbSpaceRunningLowAvailability on each pass, the result goes only to
 * setAvailability, and getEmail and getEvent supply the alert text.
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
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * It estimates whether the drive will be completely consumed based on the free space and the average daily growth of used space on the drive.
 */
public class FsdbDriveSpaceLowAvailabilityChecker extends AnalyticsAvailabilityChecker{

    private static final Logger logger = Logger.getLogger(FsdbDriveSpaceLowAvailabilityChecker.class);    
    private String driveName;
    /**
     * Used only in the email subject; the running-low test itself uses no percentage.
     */
    private int minFreeSpacePercent = 10;
    /**
     * Default of 7 days, replaced only by a configured value from 1 to 59; it sets both how many
     * file lines are averaged and how many days of growth the free space must cover.
     */
    private int noOfDaysForDiskSpaceAverage = 7;    
    private final String delimiter = "\t";
    
    public FsdbDriveSpaceLowAvailabilityChecker(String name) {
        super(1, 1);
        driveName = name;

        int minFreeSpace = FsdbMain.fsdb.getFsdbProperties().getMinFsdbDriveFreeSpacePercentage();
        if(minFreeSpace > 0 && minFreeSpace < 100){
            minFreeSpacePercent = minFreeSpace;
        }
        
        FsdbProperties fsdbProperties = FsdbMain.fsdb.getFsdbProperties();
        // This local shadows the field, so the field is set through this only when the value
        // passes the range check.
        int noOfDaysForDiskSpaceAverage = fsdbProperties.getNoOfDaysForDiskSpaceAverage();
        if (noOfDaysForDiskSpaceAverage > 0 && noOfDaysForDiskSpaceAverage < 60) {
            this.noOfDaysForDiskSpaceAverage = noOfDaysForDiskSpaceAverage;
        }
    }
    /**
     * Leaves driveName unset and both limits at their defaults.
     */
    public FsdbDriveSpaceLowAvailabilityChecker(int waitCycle, int cancelCycle) {
        super(waitCycle, cancelCycle);
    }

    public Email getEmail(boolean available) {
        // An email is built only for the unavailable case; null is returned when the drive is
        // available.
        if (!available) {
            Email email = new Email();
            String msg = null;
            msg = "Storage drive (" + driveName + ") free space is running low. Please add additional storage to prevent data loss.";
            email.setSubject("System Alert: Storage drive (" + driveName + ") free space is less than " + minFreeSpacePercent + "%.");                
            email.setMessage(msg);
            return email;
        }
        return null;
    }

    public EventBase getEvent(boolean available) {
        EventBase me = null;
        Integer resId = FsdbMain.fsdb.getFsdbResourceId();
        // A null resource id yields no event.
        if (resId != null) {
            String msg = "Storage drive (" + driveName + ") free space is running low. Please add additional storage to prevent data loss.";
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
        // An available flag stamps a cancel date, marking the event as a cancellation.
        if(available)
            me.setCancelDate(System.currentTimeMillis());

        return me;
    }   

    public void checkFsdbSpaceRunningLowAvailability(HddInfo info){
        
        try {
            // Drives with no info or no total space are skipped and their availability is left as
            // it was; any exception, including one from a malformed file line, is logged and also
            // leaves it unchanged.
            if (info != null && info.getTotalSpace() > 0) {
                logger.debug("\n\nChecking disk size for " + info.getDrive());
                
                long freeSpace = info.getFreeSpace();
                long totalSpace = info.getTotalSpace();
                long spaceUsed = totalSpace - freeSpace;
                
                logger.debug("Free Space: " + freeSpace);
                logger.debug("Total Space: " + totalSpace);
                logger.debug("Space Used: " + spaceUsed);
                                
                double usage = getAvgUsedDiskSpaceForLastNDays(info.getDrive());
                // For example 10 GB free, an average growth of 2 GB a day and 7 days gives 14 GB
                // needed, so the drive is marked unavailable; with an average of 0, a free space
                // of zero or more is never below it and the drive stays available.
                if(freeSpace < usage * noOfDaysForDiskSpaceAverage ) {
                    logger.log(CustomLogLevel.information, "Free space of storage drive (" + driveName + ") is expected to be consumed in "+noOfDaysForDiskSpaceAverage+" days");                
                    setAvailability(false);
                }
                else {
                    setAvailability(true);
                }
            }           
        } 
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        } 
    }     
    
    /**
     * Returns the mean of the non-negative day-to-day increases over the last
     * noOfDaysForDiskSpaceAverage lines, or 0.0 when there are fewer than two lines, no increases,
     * or an IOException.
     */
    private double getAvgUsedDiskSpaceForLastNDays(String drive){
        BufferedReader reader = null;
        
        try {
            String diskFile = FsdbProperties.getDiskFileName(drive);
            File f = new File(diskFile);
            // A missing file is created empty, which gives no lines and so an average of 0.0.
            if (!f.exists()) {
                File parentFolder = f.getParentFile();
                if (!parentFolder.exists() && !parentFolder.mkdirs()) {
                    throw new IOException("Cannot create path " + parentFolder.getAbsolutePath());
                }
                f.createNewFile();
            }
                            
            reader = new BufferedReader(new FileReader(f));
            String strLine = null;            
            List<String> lines = new ArrayList<String>(50);
            strLine = reader.readLine();                                               
            while(strLine != null){
                lines.add(strLine);
                strLine = reader.readLine();
            }
            
            List<String> lastNthElement = null;
            int size = lines.size();
            if(size > noOfDaysForDiskSpaceAverage){
                lastNthElement = lines.subList(size-noOfDaysForDiskSpaceAverage,size);
            } else {
                lastNthElement = lines.subList(0,size);
            }

            long[] array = new long[lastNthElement.size()];
            int i = 0;
            for(String st:lastNthElement){
                if (st != null) {
                    String[] parts = st.split(delimiter);
                    try {
                        // The second tab-separated token is the used bytes; a bad number is
                        // rethrown, and because it is not an IOException it reaches the caller's
                        // catch rather than the zero fallback below.
                        array[i] = Long.parseLong(parts[1]);       
                        i++;
                    } catch(NumberFormatException e) { 
                        logger.error("Could not convert disk usage in bytes to long in string: "+st,e);
                        throw e;
                    }
                }
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("Disk space usage on drive "+drive+" in Bytes for the last few days:");
                for(long j:array){
                    logger.debug(j);
                }
            }
            
            double avg = 0.0;
            long numberOfDiffs = 0;

            // Average only the day-to-day increases of used space
            for(int n = array.length;--n > 0;){          
                // Pairs are walked from the newest back: for 100, 150, 140, 200 the diffs are 60,
                // -10 and 50, the drop is skipped, and the average is 110 / 2 = 55.
                long tempDiff = array[n] - array[n-1];
                if (tempDiff >= 0)  {
                    avg += tempDiff; 
                    numberOfDiffs++;
                }
            }
            
            if(numberOfDiffs>=1){
                if (logger.isDebugEnabled()) {
                    logger.debug("Avg disk space usage per day on drive "+drive+": "+(avg/numberOfDiffs));
                }
                return avg/numberOfDiffs;
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Avg disk space usage per day on drive "+drive+": ZERO");
                }
                return 0.0d;
            }
        }
        catch (IOException e) {                
            // Only an IOException falls back to zero growth here.
            logger.error(e.getMessage(), e);   
            logger.info("Considering Avg disk space usage per day of ZERO for drive "+drive);
            return 0.0d;
        }
        finally{
            // Close errors are ignored.
            try {
                if(reader!=null)
                    reader.close();
            }catch(Exception e){}
        }
    }

}
