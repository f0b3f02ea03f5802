package com.vmware.statsplatform.persistence.alert;

import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;

/**
 * The resource health rows, kept with their resources.
 */
public interface IResourceHealthDataService extends IEmbeddedAbstractDataService {
}
