package com.vmware.statsplatform.persistence.resource;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.impl.IntegerToMetricKeyMapping;
import com.vmware.statsplatform.persistence.monitoring.IPersistenceStatisticsCollector;
import com.vmware.vcops.platform.common.AttributeKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The dictionary of metric keys: each metric key has one integer id.
 */
public interface IMetricKeyDataService extends IPersistenceStatisticsCollector {

    /** The id of the key, null when it has none. */
    Integer getMetricIdByKey(MetricKey metricKey);

    /** The key of the id, null when there is none. */
    MetricKey getMetricKeyById(Integer id);

    /** The ids of the keys that have one. */
    Map<MetricKey, Integer> getMetricKeyToIdMap(Collection<MetricKey> metricKeys);

    /** The keys of the ids that have one. */
    Map<Integer, MetricKey> getMetricIdToKeyMap(Collection<Integer> ids);

    /** The id of the key, given a new id when it has none. */
    Integer createMetricKey(MetricKey metricKey);

    /** The ids of the keys, new ids for keys that have none. */
    Map<MetricKey, Integer> getOrCreateMetricKeyIds(Collection<MetricKey> metricKeys);

    /** The instanced keys whose attribute is the given one. */
    Set<MetricKey> getInstanceMetricsFromAttribute(AttributeKey attributeKey);

    /** Every id with its key as text. */
    List<IntegerToMetricKeyMapping> getAllMetricsFromDBForMigration();

    void removeMetricsFromDB(Collection<Integer> ids);
}
