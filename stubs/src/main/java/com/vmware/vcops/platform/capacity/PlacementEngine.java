/*
 * STAND-IN for the placement engine (bean "placementService" of the capacity Spring context,
 * capacityAppContext.xml). The engine can't be had here; the node only looks it up and registers it
 * with the function handler, and PlacementService declares no call, so this stand-in serves none.
 */
package com.vmware.vcops.platform.capacity;

import com.vmware.vcops.platform.api.PlacementService;

public class PlacementEngine implements PlacementService {
}
