package com.vmware.statsplatform.persistence.alarm;

import com.vmware.statsplatform.persistence.IBasicDataService;

/**
 * A store whose rows belong to resources and live on the shard of their resource.
 */
public interface IEmbeddedAbstractDataService extends IBasicDataService {

    /**
     * Deletes the rows of the resource and returns how many there were.
     */
    int truncateByResource(Integer resourceId);
}
