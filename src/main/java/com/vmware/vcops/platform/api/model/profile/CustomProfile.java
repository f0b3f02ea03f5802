package com.vmware.vcops.platform.api.model.profile;

public class CustomProfile implements IGlobalSerializable {
}
