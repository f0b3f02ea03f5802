package com.vmware.vcops.platform.api.event.common;

/**
 * Receives the platform events of the kinds it registered for.
 */
public interface PlatformEventHandler {

    void onPlatformEvent(PlatformEvent event);
}
