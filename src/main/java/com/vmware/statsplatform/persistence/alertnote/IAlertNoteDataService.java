package com.vmware.statsplatform.persistence.alertnote;

import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;

/**
 * The notes of the alerts, kept with their resources.
 */
public interface IAlertNoteDataService extends IEmbeddedAbstractDataService {
}
