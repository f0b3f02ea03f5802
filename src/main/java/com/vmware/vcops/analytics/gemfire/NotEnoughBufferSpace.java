package com.vmware.vcops.analytics.gemfire;

public class NotEnoughBufferSpace extends Exception {
}
