package com.vmware.vcops.platform.api.model.profile;

public interface ICustomProfileService {
}
