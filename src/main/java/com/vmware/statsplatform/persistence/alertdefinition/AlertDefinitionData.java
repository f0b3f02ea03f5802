package com.vmware.statsplatform.persistence.alertdefinition;

public class AlertDefinitionData {
}
