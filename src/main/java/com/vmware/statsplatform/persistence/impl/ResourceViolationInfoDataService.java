/*
 * Keeps a single ResourceViolationInfo record in its own region under one fixed key. Each write
 * replaces the record, and reads give null until one is written or after it is deleted.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.ResourceViolationInfo;
import com.vmware.statsplatform.persistence.resource.IResourceViolationInfoDataService;

import org.apache.geode.cache.Region;

/**
 * The violation info record in a persistence region.
 */
public class ResourceViolationInfoDataService implements IResourceViolationInfoDataService {

    private static final String REGION = "RESOURCE_VIOLATION_INFO_DATA_REGION";
    private static final String KEY = "ResourceViolationInfo";

    private Region<String, ResourceViolationInfo> region() {
        return PersistenceService.getRegion(REGION);
    }

    @Override
    public void createOrUpdateResourceViolationInfo(ResourceViolationInfo info) {
        region().put(KEY, info);
    }

    @Override
    public ResourceViolationInfo getResourceViolationInfo() {
        return region().get(KEY);
    }

    @Override
    public void deleteResourceViolationInfo() {
        // Removing when no record exists changes nothing.
        region().remove(KEY);
    }
}
