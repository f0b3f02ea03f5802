/*
 * Keeps one FsdbDriveSpaceAvailabilityChecker per drive name, created the first time the drive is
 * seen and then reused so each drive's availability state survives between checks. A check gathers
 * HddInfo either from the accessor or from the configured drive list. It runs the percentage
 * checker on each drive and also a running-low checker taken from a static map shared by all
 * instances of this class.
 */
package com.vmware.vcops.fsdb.availability;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.FSDB.FSDBUtility;
import com.galvarex.alive.FSDB.HddInfo;
import com.galvarex.alive.FSDB.HddInfoList;
import com.vmware.vcops.fsdb.FsdbMain;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FsdbDriveSpaceAvailabilityCheckerMap extends HashMap<String, FsdbDriveSpaceAvailabilityChecker> {

    protected static final Logger logger = Logger.getLogger(FsdbDriveSpaceAvailabilityCheckerMap.class.getName());
    private static final long serialVersionUID = -6909834301224931238L;

    /**
     * Static, so running-low checkers and their state are shared by every instance and are never
     * removed.
     */
    private final static Map<String, FsdbDriveSpaceLowAvailabilityChecker> fsdbDriveSpaceLowAvailabilityCheckerMap = new HashMap<String, FsdbDriveSpaceLowAvailabilityChecker>();    
    private final FSDBAccessor fsdbAccessor;
    private final Collection<String> drivesToWatch;  
    
    public FsdbDriveSpaceAvailabilityCheckerMap(FSDBAccessor fsdbAccessor){
        this.fsdbAccessor = fsdbAccessor;
        // The drive list is read once in the constructor and decides where drive info comes from.
        this.drivesToWatch = FsdbMain.fsdb.getFsdbProperties().getDrivesToWatch();
    }
        
       
    public boolean checkFsdbDrivesFreeSpaces(){
        return internalCheckFsdbDrivesFreeSpaces(false);
    }
    
    public boolean checkAndWriteFsdbDrivesFreeSpaces(){
        return internalCheckFsdbDrivesFreeSpaces(true);
    }
    
    public boolean internalCheckFsdbDrivesFreeSpaces(boolean writeDiskSize){
        // The result is the AND of all drives, so one low drive makes it false; if an exception
        // stops the loop, the value reached so far is returned.
        boolean available = true;
        // Fixed to true, so the running-low check runs for every drive.
        boolean isVA = true;

        try {
            HddInfoList hddInfo;
            // An empty watch list means drive info comes from the accessor; otherwise each listed
            // drive is looked up directly.
            if(drivesToWatch.isEmpty()){
                hddInfo = fsdbAccessor.getHddInfo();
            }
            else{
                hddInfo = getHddInfoList();
            }
            if(hddInfo != null){
                for(HddInfo info : hddInfo){
                    String name = info.getDrive();
                    logger.debug("Checking disk space for drive: " + name);
                    FsdbDriveSpaceAvailabilityChecker checker = get(name);
                    // A new checker reads its threshold from the properties when it is created.
                    if(checker == null){
                        checker = new FsdbDriveSpaceAvailabilityChecker(name);
                        put(name, checker);
                    }
                    if (writeDiskSize) {
                        available &= checker.checkAndWriteFsdbSpaceAvailability(info);                    
                    } 
                    else {
                        available &= checker.checkFsdbSpaceAvailability(info);                    
                    }                   
                                     
                    if(isVA){ 
                        logger.debug("Running low space checker for drive " + name);  
                        FsdbDriveSpaceLowAvailabilityChecker lowSpaceChecker = fsdbDriveSpaceLowAvailabilityCheckerMap.get(name);
                        if(lowSpaceChecker == null){
                            lowSpaceChecker = new FsdbDriveSpaceLowAvailabilityChecker(name);
                            fsdbDriveSpaceLowAvailabilityCheckerMap.put(name, lowSpaceChecker);
                        }   
                        lowSpaceChecker.checkFsdbSpaceRunningLowAvailability(info);
                    }      
                }
            }           
        } 
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        
        return available;
    }
    
    /**
     * A drive whose lookup throws is logged and left out, so the other listed drives are still
     * checked.
     */
    private HddInfoList getHddInfoList(){
        HddInfoList infoList = new HddInfoList();
        for(String drive : drivesToWatch){
            try{
                HddInfo hddInfo = FSDBUtility.getHddInfo(drive);
                // Every drive that reports its info is checked, including drives with no free space left.
                if(hddInfo != null){
                    infoList.add(hddInfo);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }           
        }
        return infoList;
    }

}
