/*
 * Runs the work that follows a describe completion on this member: it reloads capacity definitions
 * and fault descriptions, empties the key attribute metrics cache, resets the capacity module
 * resolvers and finally calls the capacity metric cache's redescribe handling. The steps run in
 * that fixed order on the calling thread, with no error handling of their own.
 */
package com.galvarex.analytics.genericcontainer;

import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.capacity.CapacityMetricCacheUtil;
import com.galvarex.analytics.faults.metadata.FaultMetadata;
import com.galvarex.analytics.vm.KeyAttributeMetricsCache;

import org.apache.log4j.Logger;

/**
 * Logic that is triggered on describe completion event. 
 */
public class DescribeCompletionProcessor implements IDescribeCompletionProcessor {
    private static final Logger logger = Logger.getLogger(DescribeCompletionProcessor.class);

    @Override
    public void describeComplete() {
        if(logger.isInfoEnabled()) {
            logger.info("Describe completion notification received");
        }
        
        if (logger.isInfoEnabled()) {
            logger.info("Loading capacity and fault definition caches");
        }
        // Needs AnalyticsMain.analytics to be set; if it is null, a NullPointerException ends the
        // method and every later step is skipped.
        AnalyticsMain.analytics.getCapacityDefinitionData().loadDefinitions();
        FaultMetadata.loadFaultDescriptions();

        if (logger.isInfoEnabled()) {
            logger.info("Loading capacity and fault definitions done");
        }

        if (logger.isInfoEnabled()) {
            logger.info("Flush key attribute metric cache");
        }
        KeyAttributeMetricsCache.getInstance().clear();
        
        if (logger.isInfoEnabled()) {
        	logger.info("Resetting capacity resolvers due to describe completion");
        }        
        
        AnalyticsMain.analytics.resetCapacityModuleResolvers();
        
        // Runs last, so it sees the reloaded definitions, the emptied cache and the reset
        // resolvers.
        CapacityMetricCacheUtil.handleRedescribe();
    }
}
