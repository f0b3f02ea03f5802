package com.vmware.vcops.federation;

import com.vmware.vcops.platform.api.model.common.info.PlatformInfo;
import com.vmware.vcops.platform.api.model.common.result.PlatformStartupInfoResult;

/**
 * Management API of each entity of an LDU (analytics and FSDB), called on the LDU_ENTITY_GROUP
 * members as "EntityManagementInterface.method".
 */
public interface EntityManagementInterface {

    PlatformInfo getPlatformInfo(PlatformInfo.PlatformInfoArgs platformInfoArgs);

    PlatformStartupInfoResult getPlatformStartupInfo();
}
