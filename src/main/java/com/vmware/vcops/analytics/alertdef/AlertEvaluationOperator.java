package com.vmware.vcops.analytics.alertdef;

public class AlertEvaluationOperator {
}
