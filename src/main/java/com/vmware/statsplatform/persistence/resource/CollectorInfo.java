/*
 * Pairs a collector's document id with the ids of the adapter instances it runs.
 */
package com.vmware.statsplatform.persistence.resource;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A collector and the adapter instances it runs.
 */
public class CollectorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID id;
    private final Set<XDBDocumentID> adapterInstanceIds;

    public CollectorInfo(XDBDocumentID id, Set<XDBDocumentID> adapterInstanceIds) {
        this.id = id;
        // Copies the ids into a new HashSet so the caller's set can change afterwards without
        // effect; getAdapterInstanceIds hands out this copy itself, so changes made through it do
        // show.
        this.adapterInstanceIds = new HashSet<XDBDocumentID>(adapterInstanceIds);
    }

    public XDBDocumentID getId() {
        return id;
    }

    public Set<XDBDocumentID> getAdapterInstanceIds() {
        return adapterInstanceIds;
    }
}
