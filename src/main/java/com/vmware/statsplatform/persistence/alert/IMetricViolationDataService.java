package com.vmware.statsplatform.persistence.alert;

import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;

/**
 * The metric violation rows, kept with their resources.
 */
public interface IMetricViolationDataService extends IEmbeddedAbstractDataService {
}
