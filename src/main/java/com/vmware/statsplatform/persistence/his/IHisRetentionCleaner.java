package com.vmware.statsplatform.persistence.his;

public interface IHisRetentionCleaner {
}
