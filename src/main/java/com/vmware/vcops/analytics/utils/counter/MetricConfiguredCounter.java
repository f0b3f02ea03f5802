package com.vmware.vcops.analytics.utils.counter;

import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.common.util.count.collector.DataCounter;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Logger;

/**
 * Metric counter that counts metrics in provided resource. It counts metrics that are configured and listed in assigned
 * attribute packets. So total count is statistic about monitored metrics only.
 */
public class MetricConfiguredCounter extends DataCounter<ResourceCache> {

    /**
     * key - attribute package; value - count of resources for which this attr package applicable
     */
    private Map<PolicyAttributePackage, MutableInt/* count */> attrPkgResCounts;
    /**
     * Helper object to provider attribute packages by a resource UUID.
     */
    private PolicyAttributePackageService policyAttributePackageService;

    private static final Logger logger = Logger.getLogger(MetricConfiguredCounter.class);

    public MetricConfiguredCounter() {
        // This stores resource counts per attribute package, not metric counts. The multiplication
        // happens in getCount.
        attrPkgResCounts = new HashMap<PolicyAttributePackage, MutableInt>();
    }

    @Override
    protected boolean accept(ResourceCache data) {
        assert data != null;
        // no filter consider all resources for counting
        return true;
    }

    @Override
    protected void processAcceptedData(ResourceCache data) {
        // The service is fetched on the first processed resource and reused after that.
        if (this.policyAttributePackageService == null) {
            this.policyAttributePackageService = AnalyticsEngine.getPolicyAttributePackageService();
        }
        assert this.policyAttributePackageService != null;
        PolicyAttributePackage resourceAttributePackage = this.policyAttributePackageService
                .getResourceAttributePackage(data.getResourceUuid());
        // Resources with no attribute package are not counted. The warning is logged only for
        // local resources.
        if (resourceAttributePackage != null) {
            // The HashMap uses equals/hashCode, so resources whose packages are equal share one
            // counter.
            MutableInt resCount = this.attrPkgResCounts.get(resourceAttributePackage);
            if (resCount == null) {
                resCount = new MutableInt(0); // first time processing, create necessary objects
                this.attrPkgResCounts.put(resourceAttributePackage, resCount);
            }
            resCount.increment();
        }else if (AnalyticsEngine.isLocalResource(data.getResourceId())) {
            logger.warn("Policy attribute package is null for existing resource uuid =  " + data.getResourceUuid() +", int id " + data.getResourceId());
        }
    }

    public int getCount() {
        int count = 0;
        for (Map.Entry<PolicyAttributePackage, MutableInt> attrPkgResCountEntry : this.attrPkgResCounts.entrySet()) {
            Set<String> monitoringAttributes = attrPkgResCountEntry.getKey().getAttributeKeys();
            MutableInt resourceCount = attrPkgResCountEntry.getValue();
            // For example, a package with 10 attribute keys assigned to 3 resources adds 30.
            count += (monitoringAttributes.size() * resourceCount.intValue()); // multiple resource count with size of
                                                                               // monitoring attributes
        }
        return count;
    }

}
