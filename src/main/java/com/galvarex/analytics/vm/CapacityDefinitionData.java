/*
 * Caches capacity definitions per resource kind and builds lookups on top of them. It also holds
 * two reverse indexes and a raw-alias metric key cache. The reverse indexes map each kind that a
 * container lists as consumer or as provider to the kinds whose definitions list it. The single
 * instance loads everything in its constructor, and loadDefinitions can be called again later to
 * reload. A reload swaps in the definitions, rebuilds both indexes from them and drops the alias
 * cache, which then refills on demand. Each of the three caches has its own ReadWriteLock, and no
 * method holds two of them at once.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CapacityDefinitionData {
    private static final Logger logger = Logger.getLogger(CapacityDefinitionData.class);

    /**
     * Replaced as a whole by loadDefinitions; if DescribeDataUtil throws, the previous map stays,
     * so it remains null only until the first successful load.
     */
    private Map<ResourceKindKey, CapacityDefinition>  capacityDefinitions;
    private ReadWriteLock capDefLock = new ReentrantReadWriteLock();

    /**
     * Built from each container's consumer list; for example, when the definition of kind A has a
     * container whose consumer list holds B, this maps B to a set containing A.
     */
    private Map<ResourceKindKey, Set<ResourceKindKey>> consumerBasedImpactedKinds;
    /**
     * Same shape as the consumer index but built from provider lists; a kind is never recorded as
     * impacted by itself.
     */
    private Map<ResourceKindKey, Set<ResourceKindKey>> providerBasedImpactedKinds;
    /**
     * Guards swapping the two index references; readers copy the reference under the read lock and
     * use it unlocked, and a reload builds fresh maps rather than refilling these.
     */
    private ReadWriteLock impactKindsLock = new ReentrantReadWriteLock();

    /**
     * Resource kind, then raw alias, to MetricKey; filled on demand by getRawAliasMetricKey and
     * set to null on every reload.
     */
    private Map<ResourceKindKey, Map<String, MetricKey>> capacityRawAliasMKMap;
    private ReadWriteLock rawAliasMKLock = new ReentrantReadWriteLock();

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static CapacityDefinitionData instance;

    public static synchronized CapacityDefinitionData getInstance() {
        if (instance == null) {
            instance = new CapacityDefinitionData();
        }
        return instance;
    }

    /**
     * Loading happens here, so the first getInstance call pays its cost, and a failed load is only
     * logged and leaves the definitions null.
     */
    private CapacityDefinitionData() {
        loadDefinitions();
    }

    /**
     * Returns null for a null key, before any successful load, or for a kind with no definition.
     */
    public CapacityDefinition getCapacityDefinition(ResourceKindKey resourceKindKey) {
        capDefLock.readLock().lock();
        try {
            if (resourceKindKey == null || capacityDefinitions == null) {
                return null;
            }

            return capacityDefinitions.get(resourceKindKey);
        } finally {
            capDefLock.readLock().unlock();
        }
    }

    /**
     * Looks up a resource container, or one of its sub containers when a sub container key is given.
     *
     * @return the matching container, or null if none is found
     */
    public  ResourceContainer getResourceContainer(ResourceKindKey key, String containerKey, String subContainerKey){

        // An empty container key or a null kind returns null without logging, unlike a missing
        // definition.
        if (StringUtils.isEmpty(containerKey) || key == null) {
            return null;
        }

        CapacityDefinition capDef = getCapacityDefinition(key);
        if(capDef == null) {
            logger.error(String.format("Capacity Definition not found for ResourceKindKey %s , Container %s and Sub container %s",
                    key, containerKey, subContainerKey));
            return null;
        }

        capDefLock.readLock().lock();
        try {
            // The first top-level container whose key matches decides the result. If a sub
            // container key is given and that container has no such sub container, null is
            // returned and later containers are not tried. With keys "a" and "" the container "a"
            // itself is returned.
            for(ResourceContainer rc: capDef.getResourceContainers()) {
                if(rc.getKey().equals(containerKey)) {
                    if(!StringUtils.isEmpty(subContainerKey)) {
                        for(ResourceContainer src: rc.getSubResourceContainers()) {
                            if(src.getKey().equals(subContainerKey)) {
                                return src;
                            }
                        }
                        logger.error(String.format("Capacity Definition not found for ResourceKindKey %s , Container %s and Sub container %s",
                                key, containerKey, subContainerKey));
                        return null;
                    } else {
                        return rc;
                    }
                }
            }
        } finally {
            capDefLock.readLock().unlock();
        }

        // Reached when no top-level key matches; returns null without logging.
        return null;
    }

    /**
     * Order matters here. The definitions are stored first, because loadImpactedResourceKinds
     * reads them through capDefLock's read lock. The alias cache is cleared last, so keys are
     * rebuilt for the new definitions.
     */
    public void loadDefinitions() {
        capDefLock.writeLock().lock();
        try {
            capacityDefinitions = DescribeDataUtil.getCapacityDefinitions();
        }
        catch (Exception e) {
            // The exception is only logged; the impact indexes below are still rebuilt, from
            // whatever map is currently stored.
            logger.warn("Exception while loading capacity definitions", e);
        } finally {
            capDefLock.writeLock().unlock();
        }
        impactKindsLock.writeLock().lock();
        try {
            // Runs while the index write lock is held, so readers cannot obtain the new maps half
            // filled.
            loadImpactedResourceKinds();
        }
        catch (Exception e) {
            logger.warn("Exception while loading impacted kinds", e);
        } finally {
            impactKindsLock.writeLock().unlock();
        }

        if (logger.isInfoEnabled()) {
            logger.info("Loaded capacity definitions cache");
        }

        rawAliasMKLock.writeLock().lock();
        try {
            // A null map makes getRawAliasMetricKey create a fresh cache on its next call.
            capacityRawAliasMKMap = null;
        } finally {
            rawAliasMKLock.writeLock().unlock();
        }
    }

    /**
     * Picks the consumer-based or provider-based index. Returns null for a null kind, before the
     * indexes exist, or for a kind that no definition references. A non-null result is a new
     * HashSet, so callers may change it without touching the cache. For example, with the index
     * described above, calling this with B and true returns {A}.
     */
    public Set<ResourceKindKey> getImpactedResourceKinds(ResourceKindKey resourceKind, boolean consumerBasedImpact) {
        Map<ResourceKindKey, Set<ResourceKindKey>> impactedKindsMap = null;

        impactKindsLock.readLock().lock();
        try {
            if (consumerBasedImpact) {
                impactedKindsMap = consumerBasedImpactedKinds;
            } else {
                impactedKindsMap = providerBasedImpactedKinds;
            }
        } finally {
            impactKindsLock.readLock().unlock();
        }

        if (resourceKind == null || impactedKindsMap == null) {
            return null;
        }
        Set<ResourceKindKey> impactedKinds = impactedKindsMap.get(resourceKind);
        if (impactedKinds == null) {
            return null;
        } else {
            return new HashSet<ResourceKindKey>(impactedKinds);
        }
    }

    /**
     * Scans every definition, never returning early. For each container, only the first effective
     * provider kind is compared, computed by GenericContainerUtils for the owning kind. Sub
     * containers are checked only when their container's own provider does not match. Each match
     * is logged, and the result is true if any definition names the kind. A null key logs a
     * warning and returns false.
     */
    public boolean isProvider(ResourceKindKey resourceKindKey) {
        boolean result = false;

        if (resourceKindKey != null) {
            capDefLock.readLock().lock();
            try {
                if (capacityDefinitions != null) {
                    // The label lets a sub container match skip the remaining containers of that
                    // definition.
                    definitions:
                    for (Map.Entry<ResourceKindKey, CapacityDefinition> entry : capacityDefinitions.entrySet()) {
                        CapacityDefinition capacityDefinition = entry.getValue();
                        if (capacityDefinition == null) {
                            continue;
                        }
                        List<ResourceContainer> containers = capacityDefinition.getResourceContainers();
                        if (containers != null) {
                            for (ResourceContainer container : containers) {
                                if (container == null) {
                                    continue;
                                }
                                ResourceKindKey provider = getSingleProviderKindRef(GenericContainerUtils.getEffectiveResourceKinds(
                                        container.getProvider(), entry.getKey()));
                                if (resourceKindKey.equals(provider)) {
                                    if (logger.isInfoEnabled()) {
                                        logger.info(String
                                                .format("%s is a provider in capacity model of %s, container %s", resourceKindKey,
                                                        entry.getKey(), container.getKey()));
                                    }
                                    result = true;
                                    // Leaves only the container loop, so scanning goes on with the
                                    // next definition.
                                    break;
                                } else {
                                    // now check for sub container
                                    List<ResourceContainer> subContainers = container.getSubResourceContainers();
                                    if (subContainers != null) {
                                        for (ResourceContainer subContainer : subContainers) {
                                            if (subContainer == null) {
                                                continue;
                                            }
                                            ResourceKindKey providerForSubContainer = getSingleProviderKindRef(GenericContainerUtils
                                                    .getEffectiveResourceKinds(subContainer.getProvider(), entry.getKey()));
                                            if (resourceKindKey.equals(providerForSubContainer)) {
                                                if (logger.isInfoEnabled()) {
                                                    logger.info(String.format(
                                                            "%s is a provider in capacity model of %s, container %s, sub container %s",
                                                            resourceKindKey, entry.getKey(), container.getKey(),
                                                            subContainer.getKey()));
                                                }
                                                result = true;
                                                continue definitions;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    logger.warn("Capacity definitions was null, returning isProvider = false for " + resourceKindKey);
                }
            } finally {
                capDefLock.readLock().unlock();
            }
        } else {
            logger.warn("Null resource kind key found");
        }

        return result;
    }

    /**
     * Only the first referenced kind counts as the provider; later entries are ignored, and a null
     * or empty list gives null.
     */
    private ResourceKindKey getSingleProviderKindRef(List<ResourceKindKey> resourceRefs) {
        if (resourceRefs != null && !resourceRefs.isEmpty()) {
            return resourceRefs.get(0);
        }
        return null;
    }

    public Map<String, String> getConsumerMetricMapping(ResourceKindKey providerResourceKind, List<String> consumerRawContainerKeys) {
        return getMetricMapping(providerResourceKind, consumerRawContainerKeys, true);
    }

    public Map<String, String> getProviderMetricMapping(ResourceKindKey containerResourceKind, List<String> providerRawContainerKeys) {
        return getMetricMapping(containerResourceKind, providerRawContainerKeys, false);
    }

    /**
     * Works in two passes. The first maps each consumer or provider raw container key to the
     * capacity container key that refers to it. A container with sub containers contributes only
     * its sub containers, using the qualified parent-plus-sub key. The second pass maps each
     * requested key to that capacity key, or to itself when nothing refers to it. Example: a
     * container "c" with consumer key "r" and no subs, asked for ["r","x"], gives {r→c, x→x}.
     * Returns null when the kind or the keys are null, or when the kind has no definition.
     */
    private Map<String, String> getMetricMapping(ResourceKindKey resourceKind, List<String> containerKeys, boolean isConsumerMapping) {
        Map<String, String> result = null;
        CapacityDefinition capDef = null;

        if (resourceKind == null || containerKeys == null) {
            if (logger.isInfoEnabled()) {
                logger.info("No resourceKind or containerKeys provided");
            }
        } else {
            capDefLock.readLock().lock();
            try {
                if (capacityDefinitions != null) {
                    capDef = capacityDefinitions.get(resourceKind);
                }
            } finally {
                capDefLock.readLock().unlock();
            }

            if (capDef != null) {
                Map<String,String> metricRefMap = new ConcurrentHashMap<String, String>();
                // Sized to the request; duplicate requested keys collapse into one entry.
                result = new ConcurrentHashMap<String, String>(containerKeys.size());
                List<ResourceContainer> containers = capDef.getResourceContainers();
                for (ResourceContainer container : containers) {
                    String providerRef = null;
                    String consumerRef = null;

                    List<ResourceContainer> subContainers = container.getSubResourceContainers();
                    // Only leaf containers are indexed by their own reference; a parent's own
                    // reference is not added when it has sub containers.
                    if (subContainers == null || subContainers.isEmpty()) {
                        if (isConsumerMapping) {
                            consumerRef = container.getConsumerResContainerKey();
                            if (consumerRef != null) {
                                // A later container with the same reference key overwrites an
                                // earlier one.
                                metricRefMap.put(consumerRef, container.getKey());
                            }
                        } else {
                            providerRef = container.getProviderResContainerKey();
                            if (providerRef != null) {
                                metricRefMap.put(providerRef, container.getKey());
                            }
                        }
                    } else {
                        for (ResourceContainer subContainer : subContainers) {
                            if (isConsumerMapping) {
                                consumerRef = subContainer.getConsumerResContainerKey();
                                if (consumerRef != null) {
                                    metricRefMap.put(consumerRef, GenericContainerUtils.getQualifiedResourceContainerKey(container.getKey(), subContainer.getKey()));
                                }
                            } else {
                                providerRef = subContainer.getProviderResContainerKey();
                                if (providerRef != null) {
                                    metricRefMap.put(providerRef, GenericContainerUtils.getQualifiedResourceContainerKey(container.getKey(), subContainer.getKey()));
                                }
                            }
                        }
                    }
                }
                for (String containerKey : containerKeys) {
                    // ConcurrentHashMap rejects null keys, so a null entry in containerKeys throws
                    // NullPointerException here.
                    String mappedContainerKey = metricRefMap.get(containerKey);
                    if (mappedContainerKey == null) {
                        result.put(containerKey, containerKey);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Metric container key %s referenced by mapped key %s for type %s", containerKey,
                                    mappedContainerKey, resourceKind));
                        }
                        result.put(containerKey, mappedContainerKey);
                    }
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info(String.format("No capacity definition for %s", resourceKind));
                }
            }
        }
        return result;
    }

    /**
     * Assigns new empty maps before checking the definitions, so when no definitions are loaded
     * both indexes end up empty rather than null. A leaf container, or each sub container of a
     * container that has them, adds its consumer list to the consumer index and its provider list
     * to the provider index.
     */
    private void loadImpactedResourceKinds() {
        consumerBasedImpactedKinds = new ConcurrentHashMap<ResourceKindKey, Set<ResourceKindKey>>();
        providerBasedImpactedKinds = new ConcurrentHashMap<ResourceKindKey, Set<ResourceKindKey>>();

        Map<ResourceKindKey, CapacityDefinition> capDefs = null;
        capDefLock.readLock().lock();
        try {
            capDefs = capacityDefinitions;
        } finally {
            capDefLock.readLock().unlock();
        }

        if (capDefs == null) {
            return;
        }

        for (Map.Entry<ResourceKindKey, CapacityDefinition> entry : capDefs.entrySet()) {
            ResourceKindKey resourceKind = entry.getKey();
            CapacityDefinition capacityDefinition = entry.getValue();
            if (capacityDefinition == null) {
                continue;
            }
            List<ResourceContainer> containers = capacityDefinition.getResourceContainers();
            if (containers == null || containers.isEmpty()) {
                continue;
            }
            for (ResourceContainer container : containers) {
                List<ResourceContainer> subContainers = container.getSubResourceContainers();
                if (subContainers == null || subContainers.isEmpty()) {
                    updateImpactedKinds(container.getConsumer(), resourceKind, consumerBasedImpactedKinds);
                    updateImpactedKinds(container.getProvider(), resourceKind, providerBasedImpactedKinds);
                } else {
                    for (ResourceContainer subContainer : subContainers) {
                        updateImpactedKinds(subContainer.getConsumer(), resourceKind, consumerBasedImpactedKinds);
                        updateImpactedKinds(subContainer.getProvider(), resourceKind, providerBasedImpactedKinds);
                    }
                }
            }
        }
    }

    /**
     * Adds the owning kind to the set of every non-null referenced kind, creating the set on first
     * use. A reference equal to the owning kind is skipped, and repeated references collapse in
     * the HashSet.
     */
    private void updateImpactedKinds(List<ResourceKindKey> resourceRefs, ResourceKindKey resourceKind,
            Map<ResourceKindKey, Set<ResourceKindKey>> impactedKindsMap) {
        if (resourceRefs == null || resourceRefs.isEmpty()) {
            return;
        }

        for (ResourceKindKey resourceRef : resourceRefs) {
            if (resourceRef == null) {
                continue;
            }
            if (!resourceRef.equals(resourceKind)) {
                Set<ResourceKindKey> impactedKinds = impactedKindsMap.get(resourceRef);
                if (impactedKinds == null) {
                    impactedKinds =  new HashSet<ResourceKindKey>();
                    impactedKindsMap.put(resourceRef, impactedKinds);
                }
                impactedKinds.add(resourceKind);
            }
        }
    }

    /**
     * Takes the write lock even when the key is already cached, because a miss may create the
     * outer map, the per-kind map or the entry; calls are therefore serialized. A key built by
     * GenericContainerUtils is stored, so later calls with the same kind and alias return that
     * same object until the next reload. ConcurrentHashMap rejects nulls, so a null kind or alias
     * throws NullPointerException.
     */
    public MetricKey getRawAliasMetricKey(ResourceKindKey resourceKindKey, String rawAlias) {
        rawAliasMKLock.writeLock().lock();
        try {
            if (capacityRawAliasMKMap == null) {
                capacityRawAliasMKMap = new ConcurrentHashMap<ResourceKindKey, Map<String, MetricKey>>();
            }

            Map<String, MetricKey> rawAliasMetricKeys = capacityRawAliasMKMap.get(resourceKindKey);
            if (rawAliasMetricKeys == null) {
                rawAliasMetricKeys = new ConcurrentHashMap<String, MetricKey>();
                capacityRawAliasMKMap.put(resourceKindKey, rawAliasMetricKeys);
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("No raw alias metric keys for %s, creating one", resourceKindKey));
                }
            }
            MetricKey rawAliasMetricKey = rawAliasMetricKeys.get(rawAlias);
            if (rawAliasMetricKey == null) {
                rawAliasMetricKey = GenericContainerUtils.getMetricKey(resourceKindKey, rawAlias);
                rawAliasMetricKeys.put(rawAlias, rawAliasMetricKey);
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("No raw alias metric key for %s - %s, creating one",
                            resourceKindKey, rawAlias));
                }
            }

            return rawAliasMetricKey;
        } finally {
            rawAliasMKLock.writeLock().unlock();
        }
    }
}
