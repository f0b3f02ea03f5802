package com.vmware.statsplatform.persistence;

/**
 * Base of the persistence data services that the sharding delegators look up by bean id.
 */
public interface IBasicDataService {
}
