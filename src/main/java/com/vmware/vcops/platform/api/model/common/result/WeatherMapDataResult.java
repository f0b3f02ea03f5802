package com.vmware.vcops.platform.api.model.common.result;

public class WeatherMapDataResult implements java.io.Serializable {
}
