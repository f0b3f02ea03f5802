/*
 * Reads user content out of a KV store and hands it back typed. Every getter goes through one of
 * two helpers: all scans a whole namespace and keeps only the values of the requested class, and
 * one looks up a single key and yields null when the key is null, absent or holds another class.
 * Alert definitions, symptom definitions and symptom relationships share one namespace, and only
 * their runtime class tells them apart. setKvStore must run before any getter, because both
 * helpers use the store without a null check. Batch getters drop ids that resolve to nothing
 * rather than failing.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * User content in the KV store: definitions and their relationships in namespace
 * SymptomProblemDefinition, super metrics in namespace SuperMetric.
 */
public class UserDataService implements IUserDataService {

    /**
     * Alert definitions, symptom definitions and symptom relationships all live under this one
     * namespace; the class filters in all and one keep them apart.
     */
    public static final String DEFINITION_NAMESPACE = "SymptomProblemDefinition";
    public static final String SUPER_METRIC_NAMESPACE = "SuperMetric";

    private KvStore kvStore;

    public void setKvStore(KvStore kvStore) {
        this.kvStore = kvStore;
    }

    /**
     * Values come back in the iteration order of the store's namespace map. A null value, or one
     * of another class, fails isInstance and is skipped. An empty namespace map gives an empty
     * list.
     */
    private <T> List<T> all(String namespace, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Object value : kvStore.getNamespace(namespace).values()) {
            if (type.isInstance(value)) {
                result.add(type.cast(value));
            }
        }
        return result;
    }

    private <T> T one(String namespace, String key, Class<T> type) {
        // A null key skips the store lookup, so callers can pass ids straight through.
        Object value = key == null ? null : kvStore.get(namespace, key);
        // A value of another class counts the same as a missing key, for example an
        // AlertDefinitionData requested under a symptom definition's key, so the caller gets null.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Override
    public AlertDefinitionData getAlertDefinition(String id) {
        return one(DEFINITION_NAMESPACE, id, AlertDefinitionData.class);
    }

    @Override
    public Set<AlertDefinitionData> getAlertDefinitions(Set<String> ids) {
        Set<AlertDefinitionData> result = new HashSet<AlertDefinitionData>();
        // Ids with no alert definition are left out, so the returned set can be smaller than ids.
        for (String id : ids) {
            AlertDefinitionData data = getAlertDefinition(id);
            if (data != null) {
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public Set<AlertDefinitionData> getAllAlertDefinitions() {
        // Copying into a HashSet collapses definitions that are equal by equals.
        return new HashSet<AlertDefinitionData>(all(DEFINITION_NAMESPACE, AlertDefinitionData.class));
    }

    @Override
    public Collection<AlertDefinitionData> getAlertDefinitionByMetadata(Map<String, String> metadata) {
        List<AlertDefinitionData> result = new ArrayList<AlertDefinitionData>();
        for (AlertDefinitionData data : all(DEFINITION_NAMESPACE, AlertDefinitionData.class)) {
            // A definition matches when each given metadata entry appears in its own metadata with
            // an equal value. For example, {team=ops} matches {team=ops, sev=1} but not
            // {team=dev}, and an empty map matches every definition.
            if (data.getMetadata().entrySet().containsAll(metadata.entrySet())) {
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public SymptomDefinitionData getSymptomDefinition(String id) {
        return one(DEFINITION_NAMESPACE, id, SymptomDefinitionData.class);
    }

    @Override
    public Collection<SymptomDefinitionData> getAllSymptomDefinitions() {
        return all(DEFINITION_NAMESPACE, SymptomDefinitionData.class);
    }

    @Override
    public Collection<SymptomDefinitionData> getSymptomDefinitionByMetadata(Map<String, String> metadata) {
        List<SymptomDefinitionData> result = new ArrayList<SymptomDefinitionData>();
        for (SymptomDefinitionData data : all(DEFINITION_NAMESPACE, SymptomDefinitionData.class)) {
            // This is the same subset test that alert definitions use.
            if (data.getMetadata().entrySet().containsAll(metadata.entrySet())) {
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public Set<SymptomRelationship> getSymptomRelationships(Set<String> uniqueKeys) {
        Set<SymptomRelationship> result = new HashSet<SymptomRelationship>();
        for (String key : uniqueKeys) {
            // A key that holds an alert or symptom definition rather than a relationship yields
            // null here and is skipped.
            SymptomRelationship relationship = one(DEFINITION_NAMESPACE, key, SymptomRelationship.class);
            if (relationship != null) {
                result.add(relationship);
            }
        }
        return result;
    }

    @Override
    public SuperMetric getSuperMetric(UUID uuid) {
        // This builds the same key that SuperMetric.getUniqueKey returns for the uuid.
        return one(SUPER_METRIC_NAMESPACE, SuperMetric.constructUniqueKey(uuid), SuperMetric.class);
    }

    @Override
    public List<SuperMetric> getSuperMetrics() {
        return all(SUPER_METRIC_NAMESPACE, SuperMetric.class);
    }

    @Override
    public List<SuperMetric> getSuperMetrics(Collection<UUID> uuids) {
        List<SuperMetric> result = new ArrayList<SuperMetric>();
        // The result follows the order of uuids, without the ones that have no super metric, and a
        // duplicate uuid appears twice.
        for (UUID uuid : uuids) {
            SuperMetric superMetric = getSuperMetric(uuid);
            if (superMetric != null) {
                result.add(superMetric);
            }
        }
        return result;
    }

    @Override
    public Map<UUID, Set<ResourceKindKey>> getResourceKindsBySuperMetrics(Collection<UUID> uuids) {
        Map<UUID, Set<ResourceKindKey>> result = new HashMap<UUID, Set<ResourceKindKey>>();
        // Only super metrics that exist get an entry. Each value is a fresh copy of the resource
        // kinds, so the caller can change it without touching the super metric.
        for (SuperMetric superMetric : getSuperMetrics(uuids)) {
            result.put(superMetric.getUuid(), new HashSet<ResourceKindKey>(superMetric.getResourceKindKeys()));
        }
        return result;
    }
}
