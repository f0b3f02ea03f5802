/*
 * Builds an immutable snapshot of a resource row for the inventory cache. The constructor takes
 * the internal id, UUID, key, kind, subtype and monitoring interval from the row. It also records
 * one state per adapter instance, keyed by the adapter's internal id. Readers rebuild the document
 * id or gather the states from the stored fields.
 */
package com.vmware.statsplatform.persistence.cache;

import com.galvarex.alive.common.util.CommonConstants.ResourceKindSubtype;
import com.galvarex.alive.common.util.CommonConstants.ResourceKindType;
import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The cached form of a resource row: ids, key, kind, monitoring interval and the state of the
 * resource on each adapter instance that monitors it (by the adapter's internal id).
 */
public class CachedResourceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer intId;
    private final UUID uuid;
    private final ResourceKey resourceKey;
    private final ResourceKindType resourceKindType;
    private final ResourceKindSubtype resourceKindSubType;
    private final Integer monitoringInterval;
    /**
     * Keyed by the adapter instance's internal id; the value is the state that adapter reports and
     * may be null, which getStates skips.
     */
    private final Map<Integer, ResourceStateEnum> adapterStates = new HashMap<Integer, ResourceStateEnum>();

    public CachedResourceData(ResourceData data) {
        intId = data.getId().getInternalId();
        // UUID.fromString throws IllegalArgumentException when the row's UUID string is not a
        // valid UUID, so such a row cannot be cached.
        uuid = UUID.fromString(data.getId().getUUID());
        resourceKey = data.getResourceKey();
        resourceKindType = data.getResourceKindType();
        resourceKindSubType = data.getResourceKindSubType();
        monitoringInterval = data.getMonitoringInterval();
        for (Map.Entry<XDBDocumentID, AdapterInfo> adapter : data.getAdaptersFromDB().entrySet()) {
            adapterStates.put(adapter.getKey().getInternalId(), adapter.getValue().getState());
        }
    }

    public Integer getIntId() {
        return intId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public XDBDocumentID getDocId() {
        // Builds a new RESOURCE document id on each call from the stored UUID and internal id,
        // rather than keeping the row's own id object.
        return new XDBDocumentID(ObjectType.RESOURCE, uuid.toString(), intId);
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public String getAdapterKind() {
        return resourceKey.getAdapterKind();
    }

    public String getResourceKind() {
        return resourceKey.getResourceKind();
    }

    public ResourceKindType getResourceKindType() {
        return resourceKindType;
    }

    public ResourceKindSubtype getResourceKindSubType() {
        return resourceKindSubType;
    }

    public Integer getMonitoringInterval() {
        return monitoringInterval;
    }

    /** Internal ids of the adapter instances that monitor the resource. */
    public Set<Integer> getMonitoredByAdapterIds() {
        // Returns a new set, so changes a caller makes to it leave the adapter map untouched.
        return new HashSet<Integer>(adapterStates.keySet());
    }

    public Set<Integer> getAiIds() {
        return getMonitoredByAdapterIds();
    }

    /** The state of the resource on that adapter instance, null when the adapter does not monitor it. */
    public ResourceStateEnum getTransientState(Integer adapterId) {
        // Null both for an adapter that does not monitor the resource and for one recorded with a
        // null state.
        return adapterStates.get(adapterId);
    }

    /** The states of the resource over its adapter instances. */
    public EnumSet<ResourceStateEnum> getStates() {
        EnumSet<ResourceStateEnum> states = EnumSet.noneOf(ResourceStateEnum.class);
        for (ResourceStateEnum state : adapterStates.values()) {
            // With adapters reporting A, A and null, the result is {A}: nulls are skipped and
            // repeats collapse in the EnumSet.
            if (state != null) {
                states.add(state);
            }
        }
        return states;
    }

    @Override
    public String toString() {
        return "CachedResourceData[intId=" + intId + ", uuid=" + uuid + ", " + resourceKey + ", kind="
                + resourceKindType + "/" + resourceKindSubType + ", monitoringInterval=" + monitoringInterval
                + ", adapterStates=" + adapterStates + "]";
    }
}
