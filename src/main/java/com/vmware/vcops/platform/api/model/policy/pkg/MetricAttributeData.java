package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;

/**
 * A metric or super metric in an attribute package: whether it is collected (state), whether it
 * is a key performance indicator and whether dynamic thresholds are computed for it.
 */
public class MetricAttributeData extends PackageEntry {

    private static final long serialVersionUID = 1L;

    private ObjectState kpiState;
    private ObjectState dtState;

    public MetricAttributeData(String id, ObjectState state, ObjectState kpiState, ObjectState dtState) {
        super(id, state);
        this.kpiState = kpiState;
        this.dtState = dtState;
    }

    public ObjectState getKpiState() {
        return kpiState;
    }

    public ObjectState getDtState() {
        return dtState;
    }

    public void setDtState(ObjectState dtState) {
        this.dtState = dtState;
    }

    public boolean isKpiEnabled() {
        return kpiState != null && kpiState.isEnabled();
    }

    /** Dynamic thresholds are computed only for a collected metric. */
    public boolean isDtEnabled() {
        return isEnabled() && dtState != null && dtState.isEnabled();
    }

    /**
     * A metric that a symptom or a KPI uses is collected and gets its dynamic thresholds.
     */
    @Override
    public void setReferenceEnabledState() {
        super.setReferenceEnabledState();
        if (dtState == null || !dtState.isEnabled()) {
            dtState = ObjectState.REFERENCE_ENABLED;
        }
    }

    @Override
    public boolean isManual() {
        return super.isManual() || kpiState == ObjectState.MANUAL_ENABLED || kpiState == ObjectState.MANUAL_DISABLED
                || dtState == ObjectState.MANUAL_ENABLED || dtState == ObjectState.MANUAL_DISABLED;
    }

    @Override
    public void convertStatesToInherited() {
        super.convertStatesToInherited();
        kpiState = toInherited(kpiState);
        dtState = toInherited(dtState);
    }

    @Override
    public void applyPackageEntry(PackageEntry dataEntry) {
        super.applyPackageEntry(dataEntry);
        if (dataEntry instanceof MetricAttributeData) {
            MetricAttributeData data = (MetricAttributeData) dataEntry;
            if (data.kpiState != null) {
                kpiState = data.kpiState;
            }
            if (data.dtState != null) {
                dtState = data.dtState;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        MetricAttributeData other = (MetricAttributeData) obj;
        return kpiState == other.kpiState && dtState == other.dtState;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
