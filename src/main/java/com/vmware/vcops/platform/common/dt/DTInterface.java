package com.vmware.vcops.platform.common.dt;

import com.galvarex.alive.common.dt.DTObjectList;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.DTCalculationInfoResult;
import com.vmware.vcops.platform.api.model.common.result.DTCalculationStateResult;
import com.vmware.vcops.platform.common.fsdb.model.result.DTObjectsResult;

import java.util.Map;
import java.util.Set;

/**
 * Remote API of the dynamic threshold calculation, served by the FSDB members (DTServer) and
 * called as "DTInterface.method"; the *Internal methods act on the member they reach.
 */
public interface DTInterface {

    DTCalculationStateResult startDTCalculation();

    PlatformResult stopDTCalculation();

    PlatformResult stopDTCalculationInternal();

    DTCalculationInfoResult getDTCalculationInfo();

    DTCalculationInfoResult getDTCalculationInfoInternal();

    PlatformResult saveDTObjects(Map<Integer, DTObjectList> dTObjects);

    DTCalculationStateResult getDTCalculationState();

    DTObjectsResult preloadDTObjects(Map<Integer, Set<Integer>> resourceAvailableMetrics);

    PlatformResult startDTCalculationForResources(Set<Integer> resourceIds);

    PlatformResult clearDTObjectsCache();

    PlatformResult enableDTObjectsCache();
}
