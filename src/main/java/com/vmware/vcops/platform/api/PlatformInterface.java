package com.vmware.vcops.platform.api;

import com.vmware.vcops.platform.api.model.common.param.DTTransformParam;
import com.vmware.vcops.platform.api.model.common.param.MetricDataAndDTBulkParam;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.api.model.common.result.ResourcePropertiesResult;
import com.vmware.vcops.platform.api.model.common.result.SliceResourceCacheResult;
import com.vmware.vcops.platform.api.model.common.result.TransformedDTBulkResult;
import com.vmware.vcops.platform.common.LDUID;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The platform API the controller offers over all members (PlatformServer): each call fans out to
 * the members concerned and merges their answers.
 */
public interface PlatformInterface {

    MetricValuesResult getMetricValues(MetricValuesParam param);

    ResourcePropertiesResult getResourceProperties(List<UUID> resourceUuids);

    /**
     * The resource caches each analytics slice of the LDUs holds.
     */
    SliceResourceCacheResult getSliceResourceCachesInfo(Set<LDUID> ldus);

    TransformedDTBulkResult getTransformedDTBulk(MetricDataAndDTBulkParam param, DTTransformParam dtTransformParam);
}
