package com.vmware.vcops.platform.api.event.common;

/**
 * Kinds of platform events; handlers register for one kind at a time.
 */
public enum PlatformEventEnum {
    ADAPTER_DESCRIBE,
    ADAPTER_INSTALL,
    ANALYTICS_CACHE_LOAD,
    DT_CALCULATION,
    TRACE
}
