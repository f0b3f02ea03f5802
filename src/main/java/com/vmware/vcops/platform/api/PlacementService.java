package com.vmware.vcops.platform.api;

/**
 * The placement engine (bean "placementService" of the capacity Spring context). It is registered
 * with the function handler under this interface so that the members reach it; the calls it serves
 * are declared by the engine's own sub-interfaces.
 */
public interface PlacementService {
}
