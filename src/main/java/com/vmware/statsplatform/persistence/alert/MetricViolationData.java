package com.vmware.statsplatform.persistence.alert;

public class MetricViolationData {
}
