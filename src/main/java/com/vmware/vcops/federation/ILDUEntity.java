package com.vmware.vcops.federation;

import com.galvarex.alive.common.dataobject.property.LduProperties;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult;
import com.vmware.vcops.platform.api.model.common.result.InternalMetricData;
import com.vmware.vcops.platform.api.model.common.result.PropertiesResult;

/**
 * What every entity of an LDU (node), analytics or FSDB, offers: whether it is available, its
 * properties, its internal (self monitoring) metrics and the distributed tasks it runs.
 */
public interface ILDUEntity {

    Boolean isAvailable();

    PlatformResult updateProperties(LduProperties properties);

    PropertiesResult getProperties();

    InternalMetricData collectInternalMetricData();

    DistributedTasksResult getRunningDistributedTasks();
}
