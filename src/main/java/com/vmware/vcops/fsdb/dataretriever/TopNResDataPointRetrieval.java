/*
 * Runs the inherited metric query for a single attribute and delivers the series into a shared
 * TopNDataContainer instead of returning it. Any failure is recorded in the same container.
 */
package com.vmware.vcops.fsdb.dataretriever;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.analytics.retriever.topn.TopNDataContainer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * Class for retrieving data points from FSDB and pushing them to topNDataContainer.
 * A separate call is made for each attribute.
 */
public class TopNResDataPointRetrieval extends MetricDataRetrieval {

    private static final Logger logger = Logger.getLogger(TopNResDataPointRetrieval.class);

    private TopNDataContainer topNDataContainer;
    private ResourceKeyUuid resourceKeyUuid;

    public TopNResDataPointRetrieval(int resourceId, int attrId, RetrieveOptions options, ResourceKeyUuid resourceKeyUuid,
            TopNDataContainer topNdataContainer) {
        // The single metric id is derived from the resource and attribute ids, so the inherited
        // retrieve asks for exactly one series.
        super(resourceId, new long[] { CommonUtils.convertToMetricId(resourceId, attrId) }, options);
        this.topNDataContainer = topNdataContainer;
        this.resourceKeyUuid = resourceKeyUuid;
    }

    
    @Override
    public Map<Long, DataPointList> retrieve() {
        try {
            Map<Long, DataPointList> data = super.retrieve();
            // Only the first entry of the map is passed on; a null or empty result adds nothing to
            // the container.
            if (data != null && !data.isEmpty()) {
                Entry<Long, DataPointList> next = data.entrySet().iterator().next();
                topNDataContainer.addResourceData(resourceKeyUuid, next.getValue());
            }
        } catch (Exception e) {
            logger.error("TopNResDataPointRetrieverWorkItem failed: " + ExceptionUtils.getMessage(e), e);
            topNDataContainer.addFailure(resourceKeyUuid);
        }
        // Callers always get null; the data reaches them only through the container.
        return null;
    }

}
