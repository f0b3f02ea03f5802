package com.vmware.statsplatform.persistence.alertnote;

public class AlertNoteUserData {
}
