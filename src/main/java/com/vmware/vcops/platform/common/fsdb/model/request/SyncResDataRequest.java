package com.vmware.vcops.platform.common.fsdb.model.request;

import com.galvarex.alive.common.dataobject.Observations;

import java.io.Serializable;

/**
 * A chunk of the data of a resource that one FSDB sends another to synchronize it.
 */
public class SyncResDataRequest implements Serializable {

    private static final long serialVersionUID = -3316672408815870231L;

    public final int resId;
    public final Observations observation;

    public SyncResDataRequest(int resId, Observations observation) {
        this.resId = resId;
        this.observation = observation;
    }
}
