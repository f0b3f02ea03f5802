package com.vmware.vcops.platform.api.model.profile;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.UUID;

/** The store of the custom (consumer) profiles used in capacity planning. */
public interface ICustomProfileService {

    CustomProfileResult getAllCustomProfiles();

    /** The profile with this id, as the only element of the result's list (none when it is gone). */
    CustomProfileResult getCustomProfile(UUID id);

    CustomProfileResult getAllCustomProfilesForResourceKind(ResourceKindKey resourceKindKey);
}
