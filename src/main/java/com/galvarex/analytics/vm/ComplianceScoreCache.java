/*
 * Publishes a default compliance score of 100 for one resource when VCM is registered and the
 * resource has no vcm|compscoreupdated property yet. The registration flag is static and shared by
 * every instance. It is refreshed from the database at most once an hour using double-checked
 * locking on the class. When an append is needed and the badge attribute cache is missing, that
 * cache is loaded from the database and added to the resource first. Any exception is logged and
 * the observations are returned as they stood.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.dbaccess.AnalyticsDBUtil;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ComplianceScoreCache {
    private static final String VCM_METRICKEY =  "vcm|compscoreupdated";
    private static final Logger logger = Logger.getLogger(ComplianceScoreCache.class);
    private VMResourceCache vmResourceCache = null;

    /**
     * Volatile so that reads outside the lock see the latest value; null means the database has
     * not been checked yet.
     */
    private static volatile Boolean isVCMRegistered = null;
    private static volatile long isVCMRegLastCheckTime = 0l;

    /**
     * Read once from the analytics configuration when the instance is built.
     */
    private final boolean defaultComplianceScoreEnabled;

    public ComplianceScoreCache(VMResourceCache vmResourceCache){
        this.vmResourceCache = vmResourceCache;
        defaultComplianceScoreEnabled = AnalyticsMain.analytics.getAnalyticsConfiguration().isDefaultComplianceScoreEnabled();
    }

    /**
     * @return true, if vcm is registered (rechecked at most once per hour)
     */
    public static boolean isVCMRegistered(){
        // The second test inside the lock ensures that only one thread queries the database when
        // the flag is stale.
        if(isVCMRegistered == null || isRegCheckRequired()) {
            synchronized (ComplianceScoreCache.class) {
                if (isVCMRegistered == null || isRegCheckRequired()) {
                    isVCMRegistered = AnalyticsDBUtil.isVCMRegistered();
                    isVCMRegLastCheckTime = System.currentTimeMillis();
                }
            }
        }
        return isVCMRegistered;
    }

    public Observations appendDefaultComplianceScores(Observations observations, long timestamp){
        try{
            // check if VCM is registered
            if(isVCMRegistered == null || isRegCheckRequired()){
                synchronized (ComplianceScoreCache.class) {
                    if(isVCMRegistered == null || isRegCheckRequired()) {
                        isVCMRegistered = AnalyticsDBUtil.isVCMRegistered();
                        isVCMRegLastCheckTime = System.currentTimeMillis();
                    }
                }
            }

            // if not enabled, return
            if(!defaultComplianceScoreEnabled){
                return observations;
            }

            // check for vcm|compscoreupdated for the current resource
            if(isVCMRegistered){
                PropertyCache isUpdated = vmResourceCache.getPropertyCache(MetricKeyReferences.getMetricKey(VCM_METRICKEY));
                // A missing property cache is taken to mean that no score update has arrived for
                // this resource.
                if(isUpdated == null){
                    // publish default compliance score
                    observations = appendDefaultComplianceScore(observations, VMConstants.BadgeMetricEnum.COMPLIANCE, timestamp);
                    if(logger.isDebugEnabled()){
                        logger.debug("Published default important standards score for " + vmResourceCache.getResourceName());
                    }
                }
            }
        }catch(Exception e){
            logger.error("Failed to check for VCM registration, no default scores will be published ", e);
        }
        return observations;
    }

    private static boolean isRegCheckRequired(){
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - isVCMRegLastCheckTime;

        // The elapsed milliseconds are divided by one hour as a float; for example, 59 minutes
        // gives about 0.98 and no recheck, while 60 minutes gives 1.0 and a recheck. While the
        // last check time is still 0, the difference is huge, so a check is always required.
        if((diff / (60 * 60 * 1000F)) >= 1){ // at least one hour elapsed since the last check, check again
            return true;
        }else{
            return false;
        }
    }

    /**
     * Appends default compliance score
     */
    private Observations appendDefaultComplianceScore(Observations observations, VMConstants.BadgeMetricEnum badgeMetricEnum, long timestamp){
        // Null inputs return the observations unchanged.
        if(observations == null || badgeMetricEnum == null){
            return observations;
        }

        // if attr key is not created yet, create one now.
        Integer attributeKeyId = AnalyticsEngine.getAttributeIdByName(badgeMetricEnum.getMetricKey());
        // On a miss, the cache is loaded from the database and then added to the resource, so
        // later calls find it without another load.
        AttributeCache critCache = vmResourceCache.getExistingAttributeCache(attributeKeyId);
        if(critCache == null){
            Set<Integer> attributeIds = new HashSet<Integer>();
            attributeIds.add(attributeKeyId);
            Map<Integer, AttributeCache> caches = AnalyticsDBUtil.loadAttributeCachesT(vmResourceCache.getResourceId(), attributeIds, true);
            AttributeCache cache = null;
            if (caches != null && !caches.isEmpty())
                cache = caches.get(attributeKeyId);
            if (cache == null) {
                if(logger.isDebugEnabled()){
                    logger.debug("Unable to create attr key and publish default compliance score for " + badgeMetricEnum +" on resource " + vmResourceCache.getResourceId());
                }
                return observations;
            }
            vmResourceCache.addAttributeCache(attributeKeyId, cache);
            if(logger.isDebugEnabled()){
                logger.debug("Created and added compliance attr cache for resource id-" + vmResourceCache.getResourceId() + ", badge-" + badgeMetricEnum);
            }
        }

        // default score is 100
        long attrId = CommonUtils.convertToMetricId(vmResourceCache.getResourceId(), attributeKeyId);
        long [] attrIds = new long[]{attrId};
        // A zero timestamp is replaced with the current time.
        long[] timestamps = new long[]{timestamp == 0 ? System.currentTimeMillis() : timestamp};
        observations = observations.appendObservations(new Observations(attrIds, timestamps, new double[]{100.0}));

        return observations;
    }



}
