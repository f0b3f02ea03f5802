/*
 * Holds one persisted resource row. Identity, kind types, monitoring interval, flag and dtEnabled
 * are fixed in the constructor. The metric key ids and the adapter instances, each with the
 * resource's state there, live in two collections that start empty and are filled through their
 * getters. The copy constructor gives a row whose collections can change on their own, while the
 * element objects stay shared.
 */
package com.vmware.statsplatform.persistence.resource;

import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.galvarex.alive.common.util.CommonConstants.ResourceKindSubtype;
import com.galvarex.alive.common.util.CommonConstants.ResourceKindType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A persisted resource row: identity, kind, monitoring settings, metric ids and the adapter
 * instances that monitor it.
 */
public class ResourceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XDBDocumentID id;
    private final ResourceKey resourceKey;
    private final ResourceKindType resourceKindType;
    private final ResourceKindSubtype resourceKindSubType;
    /**
     * Boxed, so it may be null; callers must check before unboxing.
     */
    private final Integer monitoringInterval;
    private final ResourceFlagEnum flag;
    private final Boolean dtEnabled;
    /**
     * Starts empty rather than coming from the constructor; callers fill it through
     * getMetricKeyIds.
     */
    private final Set<Integer> metricKeyIds = new HashSet<Integer>();
    /**
     * Keyed by adapter instance document id, so a second put for the same id replaces the earlier
     * AdapterInfo.
     */
    private final Map<XDBDocumentID, AdapterInfo> adaptersFromDB = new HashMap<XDBDocumentID, AdapterInfo>();

    public ResourceData(XDBDocumentID id, ResourceKey resourceKey, ResourceKindType resourceKindType,
            ResourceKindSubtype resourceKindSubType, Integer monitoringInterval, ResourceFlagEnum flag,
            Boolean dtEnabled) {
        this.id = id;
        this.resourceKey = resourceKey;
        this.resourceKindType = resourceKindType;
        this.resourceKindSubType = resourceKindSubType;
        this.monitoringInterval = monitoringInterval;
        this.flag = flag;
        this.dtEnabled = dtEnabled;
    }

    /**
     * A copy whose sets and maps can be changed without touching the source.
     */
    public ResourceData(ResourceData source) {
        // Calls the main constructor first so that both collections exist, then copies their
        // entries in. The sets and maps are new, but the AdapterInfo values, keys and ids are
        // shared with the source.
        this(source.id, source.resourceKey, source.resourceKindType, source.resourceKindSubType,
                source.monitoringInterval, source.flag, source.dtEnabled);
        metricKeyIds.addAll(source.metricKeyIds);
        adaptersFromDB.putAll(source.adaptersFromDB);
    }

    public XDBDocumentID getId() {
        return id;
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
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

    public ResourceFlagEnum getFlag() {
        return flag;
    }

    /**
     * Returns a Boolean, so using a null value directly in a condition throws
     * NullPointerException.
     */
    public Boolean isDtEnabled() {
        return dtEnabled;
    }

    /** The metric key ids of the resource; changes are kept by IResourceDataService.update. */
    public Set<Integer> getMetricKeyIds() {
        // Returns the live set, not a copy; use the copy constructor before changing a row that
        // other code holds.
        return metricKeyIds;
    }

    /** The adapter instances monitoring the resource; changes are kept by insertOrUpdateResources. */
    public Map<XDBDocumentID, AdapterInfo> getAdaptersFromDB() {
        return adaptersFromDB;
    }

    @Override
    public String toString() {
        // Shows only id, key and flag, so two rows that differ in other fields print the same.
        return "ResourceData[" + id + ", " + resourceKey + ", flag=" + flag + "]";
    }
}
