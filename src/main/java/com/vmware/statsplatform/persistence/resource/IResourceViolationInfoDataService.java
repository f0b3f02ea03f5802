package com.vmware.statsplatform.persistence.resource;

public interface IResourceViolationInfoDataService {
}
