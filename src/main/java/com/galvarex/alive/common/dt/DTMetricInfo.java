package com.galvarex.alive.common.dt;

import java.io.Serializable;

/**
 * What the DT calculation needs to know of one metric: the subtype of its data and the engine
 * (plugin id) that calculated its last DT object, null when none did.
 */
public class DTMetricInfo implements Serializable {

    private static final long serialVersionUID = 5216370948236651809L;

    public DTSubtype subtype;
    public Integer engineId;

    public DTMetricInfo(DTSubtype subtype, Integer engineId) {
        this.subtype = subtype;
        this.engineId = engineId;
    }
}
