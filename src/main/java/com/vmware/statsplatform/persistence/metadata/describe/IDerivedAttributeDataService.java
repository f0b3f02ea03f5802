package com.vmware.statsplatform.persistence.metadata.describe;

public interface IDerivedAttributeDataService {
}
