package com.vmware.statsplatform.persistence.alertnote;

public interface IAlertNoteDataService {
}
