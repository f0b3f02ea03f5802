package com.vmware.vcops.controller.data.utils;

public class ResourceKeyIdCacheUtil {
}
