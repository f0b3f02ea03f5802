package com.vmware.vcops.platform.api.model.policy;

import java.util.Set;

/**
 * How workload placement picks secondary providers: whether they may change, whether only the
 * listed ones may be chosen, and that list (null for any).
 */
public class WorkloadAutomationSecondaryProviderSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private final boolean allowChange;
    private final boolean restrictToSelected;
    private final Set<String> selectedProviders;

    public WorkloadAutomationSecondaryProviderSettings(boolean allowChange, boolean restrictToSelected,
            Set<String> selectedProviders) {
        this.allowChange = allowChange;
        this.restrictToSelected = restrictToSelected;
        this.selectedProviders = selectedProviders;
    }
}
