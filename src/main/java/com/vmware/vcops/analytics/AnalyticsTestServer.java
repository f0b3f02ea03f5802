/*
 * Supports tests by checking that DT objects for analytics attributes exist on every redundant
 * copy of a resource, and by saving alarms on demand. The no-argument verifyDTObjects walks the
 * local primary resource caches. For each key it finds the redundant members of the
 * "ANALYTICS_RESOURCE_CACHE_REGION" partitioned region and asks each member, through the analytics
 * test client, to check that resource and attribute. The two-argument overload does the matching
 * local check. createTestAlarm passes an event straight to the alarm distributor and reports
 * whether it was saved.
 */
package com.vmware.vcops.analytics;

import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.dbaccess.AlarmDistributorServer;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.util.AuthorizationChecker;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.analytics.AnalyticsTestInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.geode.distributed.DistributedMember;
import org.apache.log4j.Logger;

/**
 * This class is for use by test cases.
 * The corresponding server part of {@link AnalyticsTestClient}
 */
public class AnalyticsTestServer implements AnalyticsTestInterface
{
    private static final Logger logger = Logger.getLogger(AnalyticsTestServer.class);

    /**
     * The authorization checker.
     */
    private AuthorizationChecker authChecker;

    /**
     * Constructor
     * @param authChecker the authorization checker
     */
    public AnalyticsTestServer(AuthorizationChecker authChecker)
    {
        // The checker is stored as given.
        this.authChecker = authChecker;
    }

    /**
     * Checks that every DTObject of the local primary resources also exists on the redundant members.
     *
     * @return PlatformResult
     */
    public PlatformResult verifyDTObjects()
    {
        PlatformResult result = new PlatformResult();

        // Keyed by resource id; because put overwrites, only the last failing attribute recorded
        // for a resource survives, so failures on attributes 3 and then 5 of resource 7 leave
        // {7=5}.
        HashMap<Integer, Integer> missingDTObjects = new HashMap<Integer, Integer>();
        Region<Integer, ResourceCache> resourceCaches = AnalyticsMain.analytics.getGemfireCommunicator().getLocalPrimaryResourceCaches();

        for (Map.Entry<Integer, ResourceCache> entry : resourceCaches.entrySet())
        {
            Integer key = entry.getKey();
            ResourceCache value = entry.getValue();

            // Redundant members are looked up once per resource key in the named partitioned
            // region of the running cache, before its attributes are walked.
            Set<DistributedMember> redundantMembers = PartitionRegionHelper.getRedundantMembersForKey(
                                                                                                     CacheFactory.getAnyInstance().getRegion(
                                                                                                                                             "ANALYTICS_RESOURCE_CACHE_REGION"),
                                                                                                     key);
            for (AttributeCache attrCache : value.getAttributeCache())
            {
                // Attributes with no local DT object are not checked remotely at all.
                DTObject dtObject = attrCache.retrieveDTObject(DTType.dt);
                if (dtObject != null)
                {
                    for (DistributedMember member : redundantMembers)
                    {
                        // With assertions enabled, this checks that this instance never appears
                        // among its own redundant members.
                        assert (!member.getName().equals(PlatformEnvironment.getAnalyticsInstanceName()));
                        PlatformResult callResult = AnalyticsMain.analytics.getAnalyticsTestClient().verifyDTObjects(
                                                                                    member.getName(),
                                                                                    key, attrCache.getAttributeId());
                        // Any failure reported by any redundant member marks the pair as missing.
                        if (callResult.anyFailure())
                        {
                            missingDTObjects.put(key, attrCache.getAttributeId());
                        }
                    }
                }
            }
        }

        if (missingDTObjects.size() > 0)
        {
            // The message includes the map's text, for example "{7=5}", and the result carries no
            // tracer.
            result = new PlatformResult("DT object is null on redundant node for resources/attributes " + missingDTObjects, null);
        }

        return result;
    }

    /**
     * Checks that the DTObject of the given resource attribute exists locally.
     *
     * @return PlatformResult, if the specific DTObject doesn't exist, return PlatformResult with errors.
     */
    public PlatformResult verifyDTObjects(Integer resourceId, Integer attrId)
    {
        final String methodName = "verifyDTObjects";
        PlatformTracer tracer = null;
        // Starts as a failure and becomes a success only when the resource, the attribute and its
        // DT object are all found; the tracer stays null throughout.
        PlatformResult result = new PlatformResult("DT object is null", tracer);

        try
        {
            // Reads the local resource caches rather than only the primary ones, so a member
            // holding a redundant copy can answer the remote check.
            ResourceCache resourceCache =
                    AnalyticsMain.analytics.getGemfireCommunicator().getLocalResourceCaches()
                                                             .get(resourceId);

            if (resourceCache != null)
            {
                AttributeCache attributeCache = resourceCache.getAttributeCacheMap().get(attrId);
                if (attributeCache != null)
                {
                    DTObject dtObject = attributeCache.retrieveDTObject(DTType.dt);
                    if (dtObject != null)
                    {
                        result = new PlatformResult(tracer);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Uses the raw exception message, so the error text reads "verifyDTObjects failed:
            // <message>".
            final String errMsg = methodName + " failed: " + ex.getMessage();
            logger.error(errMsg, ex);
            result = new PlatformResult(errMsg, tracer);
        }

        return result;
    }

        /**
         * Creates a test alarm.
         *
         * @return PlatformResult with an error if the alarm could not be saved
         */
        public PlatformResult createTestAlarm(int resId, ValueEvent base, Integer attributeID, Integer originType,
                String rkaFullpath)
        {
            final String funcName = "createTestAlarm";
            PlatformTracer tracer = new PlatformTracer("AnalyticsTestServer.createTestAlarm");
            PlatformResult result;

            try
            {
                // Returns false when the distributor does not save the alarm; the result then
                // keeps the tracer but gains an error naming base.getResId() and the attribute id,
                // which is also logged at info level.
                boolean isAlarmAdded = AlarmDistributorServer.getInstance().saveAlarm(base, attributeID, originType,
                        rkaFullpath);

                result = new PlatformResult(tracer);
                if (!isAlarmAdded)
                {

                    result.addError(new PlatformError(
                            "Unable to create test alarm for resource id: " + base.getResId() + ", attrId:" + attributeID));
                    logger.info(
                            "Unable to create test alarm for resource id: " + base.getResId() + ", attrId:" + attributeID);
                }
            }
            catch(Exception e)
            {
                // An exception from the distributor replaces the result with a localized
                // "createTestAlarm failed: <message>" error and is logged together with its stack
                // trace.
                LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", funcName, e.getMessage());
                logger.error(lmsg, e);
                result = new PlatformResult(lmsg, tracer);
            }
            tracer.end();
            return result;
        }
}
