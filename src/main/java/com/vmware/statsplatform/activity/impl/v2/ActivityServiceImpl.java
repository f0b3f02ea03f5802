package com.vmware.statsplatform.activity.impl.v2;

public class ActivityServiceImpl {
}
