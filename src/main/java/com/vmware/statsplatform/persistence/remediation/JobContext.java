package com.vmware.statsplatform.persistence.remediation;

public class JobContext {
}
