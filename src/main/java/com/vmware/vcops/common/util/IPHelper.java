package com.vmware.vcops.common.util;

public class IPHelper {
}
