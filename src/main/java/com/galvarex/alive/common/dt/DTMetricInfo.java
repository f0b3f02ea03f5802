package com.galvarex.alive.common.dt;

public class DTMetricInfo {
}
