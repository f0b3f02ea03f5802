/*
 * Holds a snapshot of one FSDB process: its names, its settings map, its state and its accessor
 * statistics, all set once by the constructor, plus a Geode part that can be attached later.
 */
package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.api.statistics.fsdb.FsdbAccessorStatistics;
import com.vmware.vcops.platform.common.fsdb.FsdbState;

import java.io.Serializable;
import java.util.Map;

/** An FSDB process: its settings (null unless asked for), its state, its statistics and Geode side. */
public class FsdbInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String resourceName;
    private final String processInstanceId;
    private final Map<String, String> properties;
    private final FsdbState fsdbState;
    private final FsdbAccessorStatistics statistics;
    /**
     * Null until setGemfireInfo runs. The final fields above are stored as passed, and the map and
     * the statistics are not copied.
     */
    private GemfireInfo gemfireInfo;

    public FsdbInfo(String resourceName, String processInstanceId, Map<String, String> properties, FsdbState fsdbState,
            FsdbAccessorStatistics statistics) {
        this.resourceName = resourceName;
        this.processInstanceId = processInstanceId;
        this.properties = properties;
        this.fsdbState = fsdbState;
        this.statistics = statistics;
    }

    public void setGemfireInfo(GemfireInfo gemfireInfo) {
        this.gemfireInfo = gemfireInfo;
    }
}
