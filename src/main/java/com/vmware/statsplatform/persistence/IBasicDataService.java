package com.vmware.statsplatform.persistence;

public interface IBasicDataService {
}
