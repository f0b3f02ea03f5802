/*
 * Collects the analytics and FSDB process snapshots of one LDU in two lists that only grow, in the
 * order they are added. addAll merges another report into this one.
 */
package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The analytics and FSDB processes of an LDU. */
public class LDUInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    private final List<AnalyticsInfo> analyticsInfos = new ArrayList<AnalyticsInfo>();
    private final List<FsdbInfo> fsdbInfos = new ArrayList<FsdbInfo>();

    public LDUInfo(LDUID lduId) {
        this.lduId = lduId;
    }

    public LDUID getLduId() {
        return lduId;
    }

    public void addAnalyticsInfo(AnalyticsInfo analyticsInfo) {
        analyticsInfos.add(analyticsInfo);
    }

    public void addFSDBInfo(FsdbInfo fsdbInfo) {
        fsdbInfos.add(fsdbInfo);
    }

    /** Takes in the processes of another report on the same LDU. */
    void addAll(LDUInfo other) {
        // Nothing is deduplicated and the two LDU ids are not compared, so merging the same report
        // twice lists its processes twice.
        analyticsInfos.addAll(other.analyticsInfos);
        fsdbInfos.addAll(other.fsdbInfos);
    }
}
