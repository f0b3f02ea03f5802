package com.vmware.statsplatform.persistence.resource;

import com.vmware.statsplatform.persistence.ResourceViolationInfo;

/**
 * Keeps the one violation info record of the cluster.
 */
public interface IResourceViolationInfoDataService {

    void createOrUpdateResourceViolationInfo(ResourceViolationInfo info);

    ResourceViolationInfo getResourceViolationInfo();

    void deleteResourceViolationInfo();
}
