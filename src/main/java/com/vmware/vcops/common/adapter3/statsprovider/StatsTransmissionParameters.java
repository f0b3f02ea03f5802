package com.vmware.vcops.common.adapter3.statsprovider;

public class StatsTransmissionParameters {
}
