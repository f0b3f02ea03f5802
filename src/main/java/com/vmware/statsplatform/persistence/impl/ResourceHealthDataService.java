/*
 * Stores resource health rows in their own region and ties each row to its alerting resource,
 * which the base class uses when truncating by resource.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alert.IResourceHealthDataService;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * The resource health rows in a persistence region.
 */
public class ResourceHealthDataService extends EmbeddedDataService<ResourceHealthData>
        implements IResourceHealthDataService {

    static final String REGION = "RESOURCE_HEALTH_REGION";

    public ResourceHealthDataService() {
        super(REGION);
    }

    @Override
    protected XDBDocumentID resourceOf(ResourceHealthData row) {
        return row.getAlertingResourceID();
    }
}
