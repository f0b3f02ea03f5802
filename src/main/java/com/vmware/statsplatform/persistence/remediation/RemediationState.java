package com.vmware.statsplatform.persistence.remediation;

public enum RemediationState {
}
