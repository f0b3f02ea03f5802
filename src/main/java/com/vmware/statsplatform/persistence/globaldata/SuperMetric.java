package com.vmware.statsplatform.persistence.globaldata;

public class SuperMetric {
}
