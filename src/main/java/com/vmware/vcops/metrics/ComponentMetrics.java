package com.vmware.vcops.metrics;

public class ComponentMetrics {
}
