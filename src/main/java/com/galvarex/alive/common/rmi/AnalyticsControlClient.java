/*
 * Forwards three AnalyticsControlInterface calls as platform region functions. Each public method
 * wraps its resource keys in a region argument and passes any other values as extra arguments to
 * execute. execute names the function after the interface method and runs it with the caller's
 * user context. Failures end inside execute, so callers get neither a result nor an exception.
 */
package com.galvarex.alive.common.rmi;

import com.galvarex.alive.common.dataobject.events.EventBase;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.RegionArgument;
import com.vmware.vcops.platform.gemfire.RegionArgumentCollection;
import com.vmware.vcops.platform.gemfire.RegionArgumentKey;
import com.vmware.vcops.platform.gemfire.RegionArgumentMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Sends AnalyticsControlInterface calls to the analytics members that hold the resources, as
 * region functions on the analytics resource cache region. A failed call is logged.
 */
public final class AnalyticsControlClient {

    private static final Logger logger = Logger.getLogger(AnalyticsControlClient.class);

    /**
     * Every call in this class runs on this single region.
     */
    private static final String REGION = "ANALYTICS_RESOURCE_CACHE_REGION";

    private AnalyticsControlClient() {
    }

    /**
     * Hands the event to the member of its resource.
     */
    public static void addEvent(EventBase event) {
        // The event's resource id is the only key, and the event itself is the only extra
        // argument.
        execute("addEvent", new RegionArgumentKey<Integer>(event.getResId()), event);
    }

    public static void loadResourceAttributeCaches(Map<Integer, Set<Integer>> resourceAttrIds) {
        // The whole map becomes the region argument, and no extra arguments are sent.
        execute("loadResourceAttributeCaches", new RegionArgumentMap<Integer, Set<Integer>>(resourceAttrIds));
    }

    public static void loadResourceCaches(Collection<Integer> resourceIds, boolean force) {
        // force travels as the single extra argument after the id collection.
        execute("loadResourceCaches", new RegionArgumentCollection<Integer>(resourceIds), force);
    }

    private static void execute(String method, RegionArgument<Integer> regionArgument, Object... args) {
        // For addEvent this gives "AnalyticsControlInterface.addEvent". Renaming the interface or
        // one of these methods therefore changes the function that is called.
        String funcName = AnalyticsControlInterface.class.getSimpleName() + "." + method;
        try {
            GemfireFunctionExecutor.onRegion(funcName, REGION, UserContextHolder.get(), regionArgument, args);
        } catch (Exception e) {
            // The keys are logged with the error and the exception is swallowed. Nothing is
            // retried or rethrown.
            logger.error(funcName + " failed for resources " + regionArgument.getKeys() + ": " + e.getMessage(), e);
        }
    }
}
