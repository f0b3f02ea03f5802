/*
 * Wraps the document id of one collector so that CollectorGroup can hold its members as a set. The
 * id is fixed once construction is done.
 */
package com.vmware.statsplatform.persistence.resource;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

/**
 * A collector that belongs to a collector group.
 */
public class CollectorIdGroupAdapters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID collectorId;

    public CollectorIdGroupAdapters(XDBDocumentID collectorId) {
        this.collectorId = collectorId;
    }

    public XDBDocumentID getCollectorId() {
        return collectorId;
    }
}
