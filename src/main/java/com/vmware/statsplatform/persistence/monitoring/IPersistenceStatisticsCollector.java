package com.vmware.statsplatform.persistence.monitoring;

public interface IPersistenceStatisticsCollector {
}
