package com.galvarex.alive.common.dataobject;

import java.io.Serializable;
import java.util.List;

import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.PropertyChanges;
import com.galvarex.alive.common.adapter3.ResourceStatusList;
import com.galvarex.alive.common.dataobject.events.EventData;

/**
 * Data of one resource collected at one time, as an adapter instance (air) sends it on to analytics: metric
 * samples (as observations or as keyed metric data), property changes, events and resource statuses. Store
 * only data goes to FSDB without threshold checks.
 */
public class ForwardData implements Serializable {

    private static final long serialVersionUID = -4611986398377405367L;
    private final int resourceId;
    /** -1: sent by no adapter instance (analytics' own data), which skips the known-adapter-instance check */
    private int airId = -1;
    private long collectionTime;
    private boolean storeOnly;
    private Observations observations;
    private List<MetricData> metricDataList;
    private PropertyChanges propertyChanges;
    private EventData eventData;
    private ResourceStatusList resourceStatusList;

    /** a packet without data, which still makes the resource be processed for the time */
    public ForwardData(int resourceId, long collectionTime) {
        this.resourceId = resourceId;
        this.collectionTime = collectionTime;
    }

    public ForwardData(int resourceId, Observations observations, long collectionTime) {
        this(resourceId, collectionTime);
        this.observations = observations;
    }

    /** keyed metric data; the collection time is the latest sample time */
    public ForwardData(Integer resourceId, List<MetricData> metricDataList) {
        this.resourceId = resourceId;
        this.metricDataList = metricDataList;
        for (MetricData md : metricDataList) {
            collectionTime = Math.max(collectionTime, md.getTimestamp());
        }
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getAirId() {
        return airId;
    }

    public void setAirId(int airId) {
        this.airId = airId;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    public boolean isStoreOnly() {
        return storeOnly;
    }

    public void setStoreOnly(boolean storeOnly) {
        this.storeOnly = storeOnly;
    }

    public Observations getObservations() {
        return observations;
    }

    public void setObservations(Observations observations) {
        this.observations = observations;
    }

    public List<MetricData> getMetricDataList() {
        return metricDataList;
    }

    public PropertyChanges getPropertyChanges() {
        return propertyChanges;
    }

    public void setPropertyChanges(PropertyChanges propertyChanges) {
        this.propertyChanges = propertyChanges;
    }

    public EventData getEventData() {
        return eventData;
    }

    public void setEventData(EventData eventData) {
        this.eventData = eventData;
    }

    public ResourceStatusList getResourceStatusList() {
        return resourceStatusList;
    }

    public void setResourceStatusList(ResourceStatusList resourceStatusList) {
        this.resourceStatusList = resourceStatusList;
    }
}
