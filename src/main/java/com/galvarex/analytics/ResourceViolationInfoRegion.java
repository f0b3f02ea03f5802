/*
 * Keeps the latest lists of most-violating resources for the 30, 60 and 90 intervals in a Geode
 * region keyed by the interval, each list stamped with its update time. The single instance is
 * built when the class loads, reading the expiration in days from the analytics configuration.
 * initialize must run before saveViolationIndex or getTopN: it looks up the region, keeps the data
 * service, then copies the persisted record into the region. Both loading and reading drop a list
 * whose stamp is older than the expiration, while a stamp of zero or less never expires.
 */
package com.galvarex.analytics;

import com.vmware.statsplatform.persistence.ResourceViolationInfo;
import com.vmware.statsplatform.persistence.ResourceViolationValue;
import com.vmware.statsplatform.persistence.resource.IResourceViolationInfoDataService;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Cache to store top violated resources.
 *
 */
public class ResourceViolationInfoRegion 
{
    static Logger logger = LoggerFactory.getLogger(ResourceViolationInfoRegion.class);
    private static ResourceViolationInfoRegion instance = new ResourceViolationInfoRegion();
    
    private Region<Integer, ViolationList> resourceViolationRegion;
    private IResourceViolationInfoDataService resourceViolationDataService;
    /**
     * The seven-day default is replaced in the constructor, for example a configured 3 gives
     * 259,200,000 ms.
     */
    private long expiration = TimeUnit.DAYS.toMillis(7);
    
    private ResourceViolationInfoRegion()
    {
    	// Runs during class initialization, so AnalyticsMain.analytics must already hold its
    	// configuration when this class is first used.
    	AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
        expiration = TimeUnit.DAYS.toMillis(config.getResourceViolationInfoExpiration());
    }
    
    public static ResourceViolationInfoRegion getInstance()
    {
        return instance;
    }
    
    public void initialize(IResourceViolationInfoDataService resViolationDataService)
    {    
        logger.info("Initialize resource violation region");
        Cache instanceCache = CacheFactory.getAnyInstance();
        // Requires an open Geode cache in this process; otherwise it fails at once and nothing is
        // stored.
        if(instanceCache == null || instanceCache.isClosed())
        {       
            throw new RuntimeException("cache can't be null");
        }
        
        resourceViolationRegion = instanceCache.getRegion("RESOURCE_VIOLATION_INFO_REGION");
        resourceViolationDataService = resViolationDataService;
        // Must come after both fields are set, since loading reads through the service and writes
        // into the region.
        this.loadCache();
    }
    
    private void loadCache() 
    {
        ResourceViolationInfo kvInfo = resourceViolationDataService.getResourceViolationInfo();
        // Nothing persisted leaves the region as it is.
        if(kvInfo == null)
        {
            return;
        }
        long now = System.currentTimeMillis();
        // With a 7-day expiration (604,800,000 ms), a record updated 8 days ago is deleted from
        // the store and not loaded, while one updated 2 days ago is loaded with its original
        // stamp.
        if(kvInfo.getUpdateTimestamp() > 0 && now - kvInfo.getUpdateTimestamp() >= expiration) {
        	logger.info(
        			"ResourceViolationInfoRegion: not loaded as kvInfo is expired. Deleting entry from KV." 
        			+ " Info ts:" + kvInfo.getUpdateTimestamp()
        			+ "current Ts:" + now);
		    resourceViolationDataService.deleteResourceViolationInfo();
        } else {
        	saveViolationIndex(kvInfo.getInterval30Res(), kvInfo.getInterval60Res(), kvInfo.getInterval90Res(), kvInfo.getUpdateTimestamp());
        }    
    }
    
    /**
     * Each non-null array replaces the entry under its interval key; a null array leaves that
     * interval's current entry in place. All three lists share updateTs, so they expire together.
     */
    public void saveViolationIndex(ResourceViolationValue[] res30,
            ResourceViolationValue[] res60, ResourceViolationValue[] res90, long updateTs)
    {
        if(res30 != null) {
            if(addToRegion(30, new ViolationList(res30, updateTs))) {
                logger.info("Added violation list:" + res30 + " to ResourceViolationInfoRegion");
            }
        }
        
        if(res60 != null) {
            if(addToRegion(60, new ViolationList(res60, updateTs))) {
                logger.info("Added violation list:"+ res60 + " to ResourceViolationInfoRegion");
            }
        }
        
        if(res90 != null) {
            if(addToRegion(90, new ViolationList(res90, updateTs))) {
                logger.info("Added violation list:" + res90 + " to ResourceViolationInfoRegion");
            }
        }
    }

    /**
     * Reports failure by returning false: a null argument or an exception from put is logged and
     * not thrown, so the other intervals are still stored.
     */
    private boolean addToRegion(Integer key, ViolationList list) 
    {
    	if(key == null || list == null)
    	{
            logger.error("Key or list is null. can't add to Resource violation info region");
            return false;
    	}

        try {
            resourceViolationRegion.put(key, list);
            return true;
        } catch(Exception e) {
            logger.error("Unable to add to ResourceViolationInfoRegion for key" + key, e);
        }
        return false;
    }
    
    public List<ResourceViolationValue> getTopN(int interval, Set<Integer> fromResources, int topN, boolean ascending)
    {  
        // An empty result also stands for an unknown interval, a missing list or an expired list;
        // callers cannot tell these cases apart.
        if(fromResources == null || fromResources.isEmpty())
        {
            return Collections.emptyList();
        }
        if(interval != 30 && interval != 60 && interval!= 90) 
        {
            logger.error("Invalid interval:" + interval);
            return Collections.emptyList();
        }
        ViolationList violationList = resourceViolationRegion.get(interval);
        if(violationList == null) 
        {
            return Collections.emptyList();
        }
        long now = System.currentTimeMillis();
        if(violationList.getUpdateTimestamp() > 0 && now - violationList.getUpdateTimestamp() >= expiration) {
        	logger.info(
        			"ResourceViolationInfoRegion: violation list has expired. Removing list from region." 
        			+ " violationList ts:" + violationList.getUpdateTimestamp()
        			+ "current Ts:" + now);
        	// The two-argument remove deletes the entry only while it still maps to this same
        	// list, so a newer list stored meanwhile is kept.
        	resourceViolationRegion.remove(interval, violationList);
        	return Collections.emptyList(); 
        }
        // Choosing and ordering the resources is left to ViolationList.
        return violationList.getTopN(fromResources, topN, ascending);
    }
}
