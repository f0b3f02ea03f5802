package com.vmware.statsplatform.persistence.alarm;

public interface IEmbeddedAbstractDataService {
}
