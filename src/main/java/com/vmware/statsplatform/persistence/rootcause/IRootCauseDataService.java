package com.vmware.statsplatform.persistence.rootcause;

import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;

/**
 * The root causes of the alerts, kept with their resources.
 */
public interface IRootCauseDataService extends IEmbeddedAbstractDataService {
}
