package com.galvarex.alive.common.dt;

import java.io.Serializable;

/**
 * The settings of the DT calculation, read from the analytics properties; 0 and false leave a
 * setting off.
 */
public class DTCalcConfig implements Serializable {

    private static final long serialVersionUID = -1845200637213944507L;

    public boolean isHistoric;
    public int determinerTimeRange;
    /** the time a plugin may take for one metric, in ms; 0 for no limit */
    public long dtCalcTimeout;
    public long cutThresholdStartTime;
    public long cutThresholdEndTime;
    public boolean weeklyBestDTEnabled;
    public boolean isCombinedDTPluginEnabled;
}
