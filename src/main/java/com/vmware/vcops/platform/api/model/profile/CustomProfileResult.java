/*
 * Wraps a list of custom profiles as the result of a platform call.
 */
package com.vmware.vcops.platform.api.model.profile;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.ArrayList;
import java.util.List;

/** The custom profiles a call returns. */
public class CustomProfileResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final List<CustomProfile> customProfiles = new ArrayList<CustomProfile>();

    public CustomProfileResult(List<CustomProfile> customProfiles) {
        // A null list leaves the result empty rather than failing. A non-null list is copied, so
        // later changes to the caller's list do not show here.
        if (customProfiles != null) {
            this.customProfiles.addAll(customProfiles);
        }
    }

    /**
     * Returns the internal list itself, so callers can change the result through it.
     */
    public List<CustomProfile> getCustomProfiles() {
        return customProfiles;
    }
}
