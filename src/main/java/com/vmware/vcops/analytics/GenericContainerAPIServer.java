/*
 * Answers capacity-model queries for resource kinds by reading each kind's capacity definition
 * through GenericContainerUtils and turning its containers and sub-containers into result objects:
 * definition trees, detail-grid rows, top-offender rows, consumer profiles and consumer-kind maps.
 * Most public methods follow the same shape: create a PlatformTracer, build the result inside a
 * try, swap in an error result carrying the exception message on failure, then attach the ended
 * tracer. Metric names are built by getComputedMetricKey from a container key, an optional parent
 * key and a leaf name, then resolved into MetricKey objects. The object holds no per-call state
 * beyond the shared logger, so calls are independent and need no particular order; some methods
 * only pass through to GenericContainerUtils or caches.
 */
package com.vmware.vcops.analytics;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CapacityModelType;
import com.galvarex.alive.common.util.CommonConstants.GenericObjectDefinitionEnum;
import com.galvarex.alive.common.util.GeneratedMetricConstants;
import com.galvarex.alive.common.util.GeneratedMetricConstants.CapacityMetricAttributeEnum;
import com.galvarex.alive.common.util.GeneratedMetricConstants.SummaryAttributeEnum;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.capacity.CapacityMetricCacheUtil;
import com.galvarex.analytics.vm.GenericContainerUtils;
import com.galvarex.analytics.vm.KeyAttributeMetricsCache;
import com.vmware.vcops.platform.api.GenericContainerInterface;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.capacitymodel.CapacityMetricsDefinitionData;
import com.vmware.vcops.platform.api.model.capacitymodel.CapacityModelData;
import com.vmware.vcops.platform.api.model.capacitymodel.ResourceContainerData;
import com.vmware.vcops.platform.api.model.common.param.ApplicableSubBadgesParam;
import com.vmware.vcops.platform.api.model.common.param.ProjectCapacityModelParam;
import com.vmware.vcops.platform.api.model.common.result.ApplicableSubBadges;
import com.vmware.vcops.platform.api.model.common.result.CapacityConsumerProfileResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityConsumerProfileResult.ConsumerProfileResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityConsumerProfileResult.ConsumerProfileType;
import com.vmware.vcops.platform.api.model.common.result.CapacityConsumerProfileResult.PerContainerProfileResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityConsumersResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityConsumersResult.CapacityConsumerKindsForResourceContainer;
import com.vmware.vcops.platform.api.model.common.result.CapacityDefinitionResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDefinitionResult.CapacityResourceContainerResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDetailsGridResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDetailsGridResult.CapacityGridItemResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDetailsGridResult.CapacityGridMetricResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDetailsGridResult.CapacityGridMetricSourceResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDetailsGridResult.CapacityGridPolicyResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDetailsGridResult.CapacityGridRowResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityDetailsGridResult.ConsumerDensityGridRowResult;
import com.vmware.vcops.platform.api.model.common.result.CapacityMetricKeyInfo;
import com.vmware.vcops.platform.api.model.common.result.CapacityMetricKeyInfoResult;
import com.vmware.vcops.platform.api.model.common.result.KeyAttributesMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ProjectCapacityModelResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceContainerCapacityMetricKeyResult;
import com.vmware.vcops.platform.api.model.common.result.Resources.Resource;
import com.vmware.vcops.platform.api.model.common.result.TopOffendersGridResult;
import com.vmware.vcops.platform.api.model.common.result.TopOffendersGridResult.TopOffenderItemResult;
import com.vmware.vcops.platform.api.model.common.result.TopOffendersGridResult.TopOffenderRowResult;
import com.vmware.vcops.platform.api.model.profile.CapacityCustomProfileResult;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.CapacityMetricKind;
import com.vmware.vcops.platform.metric.MetricKeyUtil;
import com.vmware.vcops.platform.metric.capacity.CapacityMetricDefEnum;
import com.vmware.vcops.platform.metric.capacity.detail.CapacityGridItemType;
import com.vmware.vcops.platform.metric.capacity.detail.CapacityGridMetricSource;
import com.vmware.vcops.platform.metric.capacity.detail.PolicyDataType;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every query rebuilds its answer from the capacity definitions on each call; nothing is cached in
 * this object between calls.
 */
public class GenericContainerAPIServer implements GenericContainerInterface {

	/**
	 * Shared static logger; the info and debug calls are guarded by level checks so that the
	 * string concatenation is skipped when those levels are off.
	 */
	private static final Logger logger = Logger.getLogger(GenericContainerAPIServer.class);

	/**
	 * Gives each call its own tracer whose name joins the analytics home LDU id, the analytics
	 * resource name, this class's simple name and the method name with dots, for example the LDU
	 * id, then the resource name, then "GenericContainerAPIServer.getCapacityDefinition".
	 */
	private PlatformTracer newTracer(String methodName) {
		return new PlatformTracer(AnalyticsMain.analytics.getHomeLDUId() + "." + PlatformEnvironment.getAnalyticsResourceName()
				+ "." + GenericContainerAPIServer.class.getSimpleName() + "." + methodName);
	}

	/**
	 * Returns the capacity definition for the given adapter kind and resource
	 * kind
	 * 
	 * @param adapterKindKey
	 * @param resourceKindKey
	 * @return the capacity definition result
	 */
	@Override
	public CapacityDefinitionResult getCapacityDefinition(String adapterKindKey, String resourceKindKey) {
		// The method name feeds both the tracer name and the log prefixes, so all trace and log
		// lines for one call share it.
		String methodName = "getCapacityDefinition";
		PlatformTracer tracer = newTracer(methodName);
		// Stays null only until one of the branches below assigns it; the no-definition branch,
		// the normal branch and the catch each assign, so the setTracer call at the end always has
		// an object.
		CapacityDefinitionResult result = null;

		if (logger.isInfoEnabled()) {
			logger.info(methodName + " for adapterKind = " + adapterKindKey + ", resource kind = " + resourceKindKey);
		}

		try {
			// The same kind key is used three ways: to find the definition, as the "self" kind
			// when resolving consumer references, and as the owner kind when turning metric names
			// into MetricKey objects.
			ResourceKindKey kindKey = new ResourceKindKey(adapterKindKey, resourceKindKey);
			CapacityModelData capDefinition = GenericContainerUtils.getCapacityDefinition(kindKey);
			if (capDefinition != null) {
				String key = capDefinition.getKey();

				// A definition with a null container list yields a result that has the definition
				// key but a null container list, not an empty one.
				List<ResourceContainerData> containers = capDefinition.getResourceContainers();
				List<CapacityDefinitionResult.CapacityResourceContainerResult> containerResults = null;

				if (containers != null) {
					// Sized to the raw list; null entries are skipped below, so the result can
					// hold fewer containers than the definition lists.
					containerResults = new ArrayList<CapacityDefinitionResult.CapacityResourceContainerResult>(containers.size());
					for (ResourceContainerData container : containers) {
						if (container == null) {
							continue;
						}

						// A null sub-container list leaves the sub-result list null for the
						// container; an empty list gives an empty list, so callers can tell the
						// two apart.
						List<ResourceContainerData> subContainers = container.getSubResourceContainers();
						List<CapacityDefinitionResult.CapacityResourceContainerResult> subContainerResults = null;
						if (subContainers != null) {
							subContainerResults = new ArrayList<CapacityDefinitionResult.CapacityResourceContainerResult>(subContainers
									.size());
							for (ResourceContainerData subContainer : subContainers) {
								if (subContainer == null) {
									continue;
								}

								// Explicitly configured workload-breakdown kinds take priority;
								// only when none are set are the sub-container's consumers used as
								// its children.
								List<ResourceKindKey> subContainerExpChildren = subContainer.getWorkloadBreakdownResourceKinds();
								List<ResourceKindKey> subContainerChildren = null;
								if (subContainerExpChildren != null) {
									if (logger.isDebugEnabled()) {
										logger.debug("Explicit children specified for sub container");
									}
									subContainerChildren = subContainerExpChildren;
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("Treating consumers as children for sub container");
									}
									// Consumers are resolved relative to the kind being described,
									// so references to the kind itself are handled by
									// getEffectiveResourceKinds rather than here.
									subContainerChildren = GenericContainerUtils.getEffectiveResourceKinds(subContainer
											.getConsumer(), kindKey);
								}

								if (logger.isDebugEnabled()) {
									logger.debug("Children retrieved from sub container = " + subContainerChildren);
								}

								// Passing the parent key plus the sub-container key makes the
								// result keyed by the sub-container and its workload metric
								// qualified by both keys; sub-containers pass no further
								// sub-results and use their workload-instanced flag, while
								// containers below use getInstanced.
								CapacityResourceContainerResult capacitySubDimension = constructCapacityResult(subContainer.getModel(),
										container.getKey(), subContainer.getName(), subContainer.getKey(), subContainer.getUnit(),
										subContainer.getMetricsDefinition(), subContainerChildren, null, subContainer.getDisplayOrder(),
										kindKey, subContainer.getConsumerResContainerKey(), subContainer.getWorkloadInstanced());
								// Sub-results are collected first because the parent container
								// result must be built with them already attached.
								subContainerResults.add(capacitySubDimension);
							}
						}

						// Same child-selection rule as for sub-containers: explicit breakdown
						// kinds first, otherwise the effective consumer kinds.
						List<ResourceKindKey> containerExpChildren = container.getWorkloadBreakdownResourceKinds();
						List<ResourceKindKey> containerChildren = null;
						if (containerExpChildren != null) {
							if (logger.isDebugEnabled()) {
								logger.debug("Explicit children specified for container");
							}
							containerChildren = containerExpChildren;
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("Treating consumers as children for container");
							}
							containerChildren = GenericContainerUtils.getEffectiveResourceKinds(container.getConsumer(), kindKey);
						}

						if (logger.isDebugEnabled()) {
							logger.debug("Children retrieved from container = " + containerChildren);
						}

						// A null sub-key here makes the container's own key both the result key
						// and the only qualifier of its workload metric.
						CapacityResourceContainerResult capacityDimension = constructCapacityResult(container.getModel(), container
								.getKey(), container.getName(), null, container.getUnit(), container.getMetricsDefinition(),
								containerChildren, subContainerResults, container.getDisplayOrder(), kindKey, container
										.getConsumerResContainerKey(), container.getInstanced());
						containerResults.add(capacityDimension);
					}
				}
				// Container results keep the definition's order, with null entries dropped.
				result = new CapacityDefinitionResult(key, containerResults);
			} else {
				// A kind with no capacity definition is not an error; the caller gets an empty,
				// successful result.
				result = new CapacityDefinitionResult();
			}
		} catch (Exception e) {
			logger.error(methodName + " encountered exception", e);
			// The error result keeps the exception message and the tracer; the tracer is still
			// ended and attached afterwards like on success.
			result = new CapacityDefinitionResult(e.getMessage(), tracer);
		}

		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Builds one definition node; the workload metric is always derived from the container keys,
	 * while the ten defined metrics are resolved only when a metrics definition exists.
	 */
	private CapacityResourceContainerResult constructCapacityResult(String model, String key, String name, String subKey,
			UnitDefinition unit, CapacityMetricsDefinitionData metricsDefinition, List<ResourceKindKey> children,
			List<CapacityResourceContainerResult> subDimensionResults, Integer displayOrder, ResourceKindKey resourceKindKey,
			String breakDownKey, Boolean isWorkLoadInstanced) {
		GenericObjectDefinitionEnum gode = GenericObjectDefinitionEnum.BADGE;
		// The workload metric name uses the WORKLOAD leaf qualified by the container key and, for
		// a sub-container, its sub-key too, so it exists even when no metrics definition is
		// configured.
		String workloadMetricString = GenericContainerUtils.getQualifiedMetricName(key, subKey,
				GenericObjectDefinitionEnum.WORKLOAD.getKey());
		MetricKey workloadMetric = GenericContainerUtils.getMetricKey(resourceKindKey, workloadMetricString);
		// The node is keyed by the most specific key: for key "cpu" with sub-key "cores" the
		// result key is "cores", while the workload metric still carries both.
		String containerKey = key;
		if (subKey != null) {
			containerKey = subKey;
		}

		// Each configured metric name is resolved against the owning kind in the order capacity,
		// usage, demand, child count, power state, overhead, contention, entitlement, limit,
		// reservation; the constructor relies on this positional order.
		if (metricsDefinition != null) {
			return new CapacityResourceContainerResult(model, containerKey, name, unit, GenericContainerUtils.getMetricKey(
					resourceKindKey, metricsDefinition.getCapacity()), GenericContainerUtils.getMetricKey(resourceKindKey,
					metricsDefinition.getUsage()), GenericContainerUtils.getMetricKey(resourceKindKey, metricsDefinition.getDemand()),
					GenericContainerUtils.getMetricKey(resourceKindKey, metricsDefinition.getChildCount()), GenericContainerUtils
							.getMetricKey(resourceKindKey, metricsDefinition.getPowerState()), GenericContainerUtils.getMetricKey(
							resourceKindKey, metricsDefinition.getOverhead()), GenericContainerUtils.getMetricKey(resourceKindKey,
							metricsDefinition.getContention()), GenericContainerUtils.getMetricKey(resourceKindKey, metricsDefinition
							.getEntitlement()), GenericContainerUtils.getMetricKey(resourceKindKey, metricsDefinition.getLimit()),
					GenericContainerUtils.getMetricKey(resourceKindKey, metricsDefinition.getReservation()), workloadMetric, children,
					subDimensionResults, displayOrder, breakDownKey, isWorkLoadInstanced);
		} else {
			// Without a metrics definition the same ten positions are passed as null, leaving only
			// the workload metric, children and sub-results filled in.
			return new CapacityResourceContainerResult(model, containerKey, name, unit, null, null, null, null, null, null, null, null,
					null, null, workloadMetric, children, subDimensionResults, displayOrder, breakDownKey, isWorkLoadInstanced);
		}

	}

	/**
	 * Return the capacity details grid result
	 * 
	 * @param resourceKindKey
	 * @param metricKind
	 * @param items
	 *            - (key names of badges and other related details
	 * @return the capacity details grid result
	 */
	@Override
	public CapacityDetailsGridResult getCapacityDetailsGrid(ResourceKindKey resourceKindKey, CapacityMetricKind metricKind,
			Set<CapacityGridItemType> items) {
		// Builds one grid row per top-level container, with nested rows for sub-containers, and
		// for the density view an extra consumer-to-provider ratio row at the end.
		String functionName = "getCapacityDetailsGrid";
		PlatformTracer tracer = newTracer(functionName);
		CapacityDetailsGridResult result = null;

		if (logger.isInfoEnabled()) {
			logger.info(functionName + " for resourceKindKey = " + resourceKindKey);
		}

		try {
			CapacityModelData capDefinition = GenericContainerUtils.getCapacityDefinition(resourceKindKey);
			// Starts as an empty list, so a kind with no definition or no containers returns an
			// empty grid rather than a null row list.
			List<CapacityGridRowResult> rowResults = new LinkedList<CapacityGridRowResult>();
			if (capDefinition != null) {
				// Declared outside the loops on purpose: after the loops it holds the consumer
				// kind from the last container or sub-container examined, and the density row
				// below uses that value.
				ResourceKindKey consumerKindKey = null;
				// The definition's default provider wins; otherwise the first provider found while
				// walking containers is kept, since later lookups only run while it is still null.
				ResourceKindKey providerKindKey = capDefinition.getDefaultProvider();

				List<ResourceContainerData> containers = capDefinition.getResourceContainers();
				if (containers != null) {
					for (ResourceContainerData container : containers) {
						if (container == null) {
							continue;
						}

						// construct the key for the container, be it normal
						// container with no subcontainers or a wrapper container
						// wrapping actual subcontainers
						String containerKey = container.getKey();

						List<ResourceContainerData> subContainers = container.getSubResourceContainers();
						if (subContainers != null) {
							List<CapacityGridRowResult> subRowResults = new LinkedList<CapacityGridRowResult>();
							// We treat the consumer of the last sub container
							// as
							// the consumer of the container
							for (ResourceContainerData subContainer : subContainers) {
								if (subContainer == null) {
									continue;
								}

								// Only the first effective consumer is used, and each
								// sub-container overwrites the value, so the last non-null
								// sub-container decides the consumer kind for the density row.
								consumerKindKey = getSingleResourceKindRef(GenericContainerUtils.getEffectiveResourceKinds(subContainer
										.getConsumer(), resourceKindKey));

								if (providerKindKey == null) {
									providerKindKey = getSingleResourceKindRef(GenericContainerUtils.getEffectiveResourceKinds(subContainer
											.getProvider(), resourceKindKey));
								}

								String subContainerKey = subContainer.getKey();

								// A container whose only consumer is the kind itself is treated as
								// having no consumers; this changes which metric the PROVISIONED
								// item uses.
								boolean hasConsumers = (consumerKindKey != null && !consumerKindKey.equals(resourceKindKey));
								// Passing the parent key as the primary key qualifies every item
								// metric with both parent and sub-container keys.
								Map<CapacityGridItemType, CapacityGridItemResult> rowResultMap = getGridItemsResult(subContainer, items,
										containerKey, hasConsumers, resourceKindKey, metricKind);

								CapacityGridRowResult subContainerRowResult = buildCapacityGridRowResult(subContainerKey, subContainer,
										rowResultMap, null, metricKind, resourceKindKey, containerKey);

								subRowResults.add(subContainerRowResult);
							}

							// A wrapper container normally has no items of its own, so its row map
							// stays null unless it is a rollup container.
							Map<CapacityGridItemType, CapacityGridItemResult> rowResultMap = null;
							// A rollup container also carries the grid items at
							// the container level
							if (CapacityModelType.ROLLUP_CONTAINER.modelName.equals(container.getModel())) {
								if (logger.isInfoEnabled()) {
									logger.info("Container " + containerKey + " for resource kind " + resourceKindKey
											+ " is a rollup container");
								}

								// For a rollup container its own consumer replaces the one taken
								// from its last sub-container.
								consumerKindKey = getSingleResourceKindRef(GenericContainerUtils.getEffectiveResourceKinds(container
										.getConsumer(), resourceKindKey));
								boolean hasConsumers = (consumerKindKey != null && !consumerKindKey.equals(resourceKindKey));
								// A null primary key makes the container's metrics qualified only
								// by its own key, as for a plain container.
								rowResultMap = getGridItemsResult(container, items, null, hasConsumers, resourceKindKey, metricKind);

								// for rollup container
								if (rowResultMap != null) {
									// The PROVISIONED item is replaced only when it was requested
									// and produced; a rollup row then shows the container-level
									// consumer capacity metric in the container's unit instead of
									// the value getGridItemsResult picked.
									CapacityGridItemResult provisionedItem = rowResultMap.get(CapacityGridItemType.PROVISIONED);
									if (provisionedItem != null) {
										String provisionedCapacity = getComputedMetricKey(null, container, null,
												CapacityMetricKind.CONSUMER_CAPACITY.attrName);
										CapacityGridMetricResult provisionedResult = new CapacityGridMetricResult(GenericContainerUtils
												.getMetricKey(resourceKindKey, provisionedCapacity), container.getUnit());
										rowResultMap.put(CapacityGridItemType.PROVISIONED, provisionedResult);
									}
								}
							}

							// The wrapper row carries the sub-rows built above; its parent key is
							// null because it is itself top level.
							CapacityGridRowResult wrapperContainerRow = buildCapacityGridRowResult(containerKey, container, rowResultMap,
									subRowResults, metricKind, resourceKindKey, null);
							rowResults.add(wrapperContainerRow);
						} else {
							// A plain container with no sub-container list goes through the same
							// consumer, provider and item steps, with no parent key.
							consumerKindKey = getSingleResourceKindRef(GenericContainerUtils.getEffectiveResourceKinds(container
									.getConsumer(), resourceKindKey));

							if (providerKindKey == null) {
								providerKindKey = getSingleResourceKindRef(GenericContainerUtils.getEffectiveResourceKinds(container
										.getProvider(), resourceKindKey));
							}

							boolean hasConsumers = (consumerKindKey != null && !consumerKindKey.equals(resourceKindKey));
							Map<CapacityGridItemType, CapacityGridItemResult> rowResultMap = getGridItemsResult(container, items, null,
									hasConsumers, resourceKindKey, metricKind);
							CapacityGridRowResult containerRowResult = buildCapacityGridRowResult(containerKey, container, rowResultMap,
									null, metricKind, resourceKindKey, null);

							rowResults.add(containerRowResult);
						}
					}

					// The ratio row is added only for the density view and only when the last
					// container examined had a consumer kind; if no provider was found anywhere
					// the resource kind itself stands in as provider.
					if (CapacityMetricKind.DENSITY.equals(metricKind) && consumerKindKey != null) {
						if (providerKindKey == null) {
							providerKindKey = resourceKindKey;
						}

						// for the consumer/provider ratio
						rowResults.add(getConsumerProviderRatioItem(providerKindKey, consumerKindKey));
					}
				} else {
					// The definition exists but has no container list; this is logged and the
					// empty grid is still returned as a success.
					logger.warn("Failed to retrieve capacity grid data. No resource containers found for " + resourceKindKey
							+ ", capacity definition = " + capDefinition.getKey());
				}

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No capacity grid data as no capacity definition found for " + resourceKindKey);
				}
			}

			// Reached for every non-exception path, including both empty cases above.
			result = new CapacityDetailsGridResult(rowResults);
		} catch (Exception e) {
			logger.error("getCapacityDetailsGrid encountered exception", e);
			result = new CapacityDetailsGridResult(e.getMessage(), tracer);
		}

		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Picks the unit for one metric grid item: the container unit by default, or a
	 * consumption-count unit for certain metric kinds and items, possibly taken from the consumer
	 * kind's matching container.
	 */
	private UnitDefinition getUnitDefinitionforGridItem(ResourceContainerData container, CapacityMetricKind metricKind,
			ResourceKindKey resourceKindKey, String parentKey, CapacityGridItemType capacityGridItemType) {
		UnitDefinition containerUnit = container.getUnit();
		// Callers reach this only with a non-null metrics definition, which this first condition
		// dereferences without checking; the consumption unit applies only when both a
		// consumption-count metric and its unit are configured.
		if (CapacityMetricKind.CAPACITY_REMAINING.equals(metricKind)
				&& CapacityGridItemType.RECOMMENDED_SIZE.equals(capacityGridItemType)
				&& container.getMetricsDefinition().getCapacityConsumptionUnitCount() != null && (container
				.getUnitForConsumptionCount() != null)) {
			containerUnit = container.getUnitForConsumptionCount();
		} else if (metricKind.equals(CapacityMetricKind.STRESS) || metricKind.equals(CapacityMetricKind.WASTE)) {
			if (container.getMetricsDefinition() != null && container.getMetricsDefinition().getCapacityConsumptionUnitCount() != null
					&& (container.getUnitForConsumptionCount() != null)) {
				containerUnit = container.getUnitForConsumptionCount();
			}

			// For waste, the unit should match how the consumer kind counts its own consumption,
			// so the matching container in the consumer's definition can override the unit chosen
			// above.
			if (metricKind.equals(CapacityMetricKind.WASTE)) {
				// Use the consumption unit of the matching container of the
				// consumer kind, when one is defined
				ResourceKindKey consumerKindKey = getSingleResourceKindRef(GenericContainerUtils.getEffectiveResourceKinds(container
						.getConsumer(), resourceKindKey));
				if (consumerKindKey != null) {
					String consumerResKey = container.getConsumerResContainerKey();
					String consumerContainerKey = null;
					String consumerSubContainerKey = null;
					boolean checkSubContainer = false;
					// An explicit reference is "container|sub" or just "container": for example
					// "mem|swap" targets sub-container swap of container mem, while "mem" targets
					// container mem itself.
					if (!StringUtils.isEmpty(consumerResKey)) {
						String[] ref = consumerResKey.split("\\|");
						if (ref.length > 1) {
							consumerContainerKey = ref[0];
							consumerSubContainerKey = ref[1];
							checkSubContainer = true;
						} else {
							consumerContainerKey = ref[0];
						}
					} else {
						// Without an explicit reference the consumer's container is assumed to
						// have the same keys as this one: its own key at top level, or parent key
						// plus its own key as sub-container.
						if (StringUtils.isEmpty(parentKey)) {
							consumerContainerKey = container.getKey();
						} else {
							consumerContainerKey = parentKey;
							consumerSubContainerKey = container.getKey();
							checkSubContainer = true;
						}
					}
					// A consumer kind with no definition keeps the unit already chosen and only
					// logs a warning.
					CapacityModelData consumerCapDefinition = GenericContainerUtils.getCapacityDefinition(consumerKindKey);
					if (consumerCapDefinition != null) {
						// The first container with the matching key decides; for a top-level match
						// the outer loop stops, while a sub-container search only breaks out of
						// the inner loop.
						for (ResourceContainerData rc : consumerCapDefinition.getResourceContainers()) {
							if (rc.getKey().equals(consumerContainerKey)) {
								if (checkSubContainer) {
									for (ResourceContainerData src : rc.getSubResourceContainers() != null ? rc
											.getSubResourceContainers() : new ArrayList<ResourceContainerData>()) {
										if (src.getKey().equals(consumerSubContainerKey)) {
											// The override only happens when the matching consumer
											// container defines a consumption unit; otherwise the
											// earlier choice stands.
											if (src.getUnitForConsumptionCount() != null) {
												containerUnit = src.getUnitForConsumptionCount();
											}
											break;
										}
									}
								} else {
									if (rc.getUnitForConsumptionCount() != null) {
										containerUnit = rc.getUnitForConsumptionCount();
									}
									break;
								}
							}
						}
					} else {
						logger.warn("Capacity Definition not found for consumer Resource Kind Key : " + consumerKindKey);
					}

				}
			}

		}

		return containerUnit;
	}

	/**
	 * Builds a grid row from the container's name and display order plus the given item map and
	 * sub-rows; the third constructor argument is always null here.
	 */
	private CapacityGridRowResult buildCapacityGridRowResult(String containerKey, ResourceContainerData container,
			Map<CapacityGridItemType, CapacityDetailsGridResult.CapacityGridItemResult> rowResultMap,
			List<CapacityDetailsGridResult.CapacityGridRowResult> subContainers, CapacityMetricKind metricKind,
			ResourceKindKey resourceKindKey, String parentKey) {
		return new CapacityGridRowResult(containerKey, container.getName(), null, rowResultMap, subContainers, container
				.getDisplayOrder());
	}

	/**
	 * Reduces a resolved kind list to one kind: null or empty gives null, otherwise the first
	 * element, so [A, B] yields A.
	 */
	private ResourceKindKey getSingleResourceKindRef(List<ResourceKindKey> resourceRefs) {
		if (resourceRefs != null) {
			if (resourceRefs.isEmpty()) {
				return null;
			} else {
				// Only the first consumer/provider is used
				return resourceRefs.get(0);
			}
		} else {
			return null;
		}
	}

	/**
	 * Turns each requested grid item into a metric entry, a policy marker or a metric-source
	 * marker for one container; returns null when no items were asked for or the container has no
	 * metrics definition.
	 */
	private Map<CapacityGridItemType, CapacityGridItemResult> getGridItemsResult(ResourceContainerData container,
			Set<CapacityGridItemType> items, String primaryContainerKey, boolean hasConsumers, ResourceKindKey kindKey,
			CapacityMetricKind metricKind) {
		Map<CapacityGridItemType, CapacityGridItemResult> itemsResult = null;

		CapacityMetricsDefinitionData metricsDefinition = container.getMetricsDefinition();

		if (items != null && metricsDefinition != null) {
			// Sized to the requested items, though the TOTAL_METRIC_SOURCE case can add one extra
			// entry that was not requested.
			itemsResult = new HashMap<CapacityGridItemType, CapacityDetailsGridResult.CapacityGridItemResult>(items.size());

			for (CapacityGridItemType item : items) {
				// These flags choose the kind of entry built after the switch: a metric by
				// default, a policy entry when isPolicyData is set, and a metric-source entry when
				// both are false; an item type with no case keeps isMetric true with no key
				// string.
				boolean usePrimitiveUnit = false;
				boolean isMetric = true;
				boolean isPolicyData = false;
				String metricKeyString = null;
				CapacityGridMetricSource metricSource = null;
				PolicyDataType policyDataType = null;

				switch (item) {
				case USABLE_CAPACITY:
					// Metric names below are qualified by the container key, and for a
					// sub-container by its parent key too, through getComputedMetricKey.
					String usableCapacityMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.OBJECT_CAPACITY.attrName);

					if (usableCapacityMetricName != null) {
						metricKeyString = usableCapacityMetricName;
					}
					break;
				case ACTUAL_CAPACITY:
					String objectCapacityMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.ACTUAL_CAPACITY_NORMALIZED.attrName);
					if (objectCapacityMetricName != null) {
						metricKeyString = objectCapacityMetricName;
					}
					// A primitive unit matters only under the stress view, where it makes the item
					// use the container's own unit instead of the consumption-count unit.
					usePrimitiveUnit = true;
					break;
				case CONSUMED_UNITS_WITHOUT_SIZE_RECOMMENDATION:
					String objectConsumedUnitMetricName = null;
					// When a consumption-count metric is configured, the unit-based variant of the
					// demand metric is used; otherwise the plain demand-without-recommendation
					// metric.
					if (container.getMetricsDefinition().getCapacityConsumptionUnitCount() != null) {
						objectConsumedUnitMetricName = getComputedMetricKey(null, container, primaryContainerKey,
								CapacityMetricKind.OBJECT_DEMAND_WITHOUT_SIZE_RECOMMENDATION_UNIT.attrName);
					} else {
						objectConsumedUnitMetricName = getComputedMetricKey(null, container, primaryContainerKey,
								CapacityMetricKind.OBJECT_DEMAND_WITHOUT_SIZE_RECOMMENDATION.attrName);
					}

					if (objectConsumedUnitMetricName != null) {
						metricKeyString = objectConsumedUnitMetricName;
					}
					break;
				case CONSUMED_WITHOUT_SIZE_RECOMMENDATION:
					String objectConsumedNoSizeRecoMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.OBJECT_DEMAND_WITHOUT_SIZE_RECOMMENDATION.attrName);

					if (objectConsumedNoSizeRecoMetricName != null) {
						metricKeyString = objectConsumedNoSizeRecoMetricName;
					}
					break;
				case TOTAL_UNITS:
					String objectCapacityUnitMetricName = null;
					// The configured consumption-count metric name is used as given, without
					// container qualification; only when it is absent is the normalized actual
					// capacity metric built.
					if (container.getMetricsDefinition().getCapacityConsumptionUnitCount() != null) {
						objectCapacityUnitMetricName = container.getMetricsDefinition().getCapacityConsumptionUnitCount();
					} else {
						objectCapacityUnitMetricName = getComputedMetricKey(null, container, primaryContainerKey,
								CapacityMetricKind.ACTUAL_CAPACITY_NORMALIZED.attrName);
					}
					if (objectCapacityUnitMetricName != null) {
						metricKeyString = objectCapacityUnitMetricName;
					}
					break;
				case TOTAL_METRIC_SOURCE:
					boolean isAllocModel = false;
					// The source combines two facts: estimated or configured, and allocation model
					// or not; for example an estimated allocation container gives
					// ESTIMATED_INCLUDES_OVERCOMMIT.
					if (CapacityModelType.ALLOC.modelName.equals(container.getModel())) {
						isAllocModel = true;
					}

					if (container.isCapacityEstimated()) {
						if (isAllocModel) {
							metricSource = CapacityGridMetricSource.ESTIMATED_INCLUDES_OVERCOMMIT;
						} else {
							metricSource = CapacityGridMetricSource.ESTIMATED;
						}
					} else {
						if (isAllocModel) {
							metricSource = CapacityGridMetricSource.CONFIGURED_INCLUDES_OVERCOMMIT;
						} else {
							metricSource = CapacityGridMetricSource.CONFIGURED;
						}
					}

					// Allocation containers also get a capacity-without-overcommit metric entry,
					// added even though it was not requested; its value is null when no metric
					// name could be built.
					if (isAllocModel) {
						if (logger.isDebugEnabled()) {
							logger.debug("Adding capacity without overcommit for container " + container.getKey() + ", "
									+ primaryContainerKey + ", " + kindKey);
						}
						CapacityGridMetricResult capacityWithoutOvercommitItem = getCapacityWithoutOverCommit(container,
								primaryContainerKey, kindKey);
						((HashMap<CapacityGridItemType, CapacityGridItemResult>) itemsResult).put(
								CapacityGridItemType.CAPACITY_WITHOUT_OVERCOMMIT, capacityWithoutOvercommitItem);
					}

					// With both flags false the item becomes a metric-source entry after the
					// switch.
					isMetric = false;
					break;
				case CONSUMED:
					String objectDemandMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.OBJECT_DEMAND.attrName);

					if (objectDemandMetricName != null) {
						metricKeyString = objectDemandMetricName;
					}
					usePrimitiveUnit = true;
					break;
				case CONSUMED_PERCENT:
					String objectDemandPercentageMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.OBJECT_DEMAND_PERCENT.attrName);

					if (objectDemandPercentageMetricName != null) {
						metricKeyString = objectDemandPercentageMetricName;
					}
					break;
				case CONSUMED_PERCENT_WITHOUT_SIZE_RECOMMENDATION:
					String objectDemandWirhoutSRPercentageMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.OBJECT_DEMAND_WITHOUT_SIZE_RECOMMENDATION_PERCENT.attrName);

					if (objectDemandWirhoutSRPercentageMetricName != null) {
						metricKeyString = objectDemandWirhoutSRPercentageMetricName;
					}
					break;
				case CONSUMED_METRIC_SOURCE:
					// Allocation containers report allocation as their consumption source; every
					// other model reports demand.
					if (CapacityModelType.ALLOC.modelName.equals(container.getModel())) {
						metricSource = CapacityGridMetricSource.ALLOCATION;
					} else {
						metricSource = CapacityGridMetricSource.DEMAND;
					}

					isMetric = false;
					break;
				case TIME_REMANING:
					String timeRemainingMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.TIME_REMAINING.attrName);

					if (timeRemainingMetricName != null) {
						metricKeyString = timeRemainingMetricName;
					}
					break;
				case TIME_REMANING_WHATIF:
					// The what-if variant is the time-remaining leaf with "_whatif" appended,
					// qualified the same way.
					String whatifTRMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.TIME_REMAINING.attrName + "_whatif");

					if (whatifTRMetricName != null) {
						metricKeyString = whatifTRMetricName;
					}
					break;
				case DEMAND:
					// The definition's raw demand metric name is used unqualified, unlike the
					// computed metrics around it.
					String demandMetricPercent = metricsDefinition.getDemand();
					if (demandMetricPercent != null) {
						metricKeyString = demandMetricPercent;
					}
					break;
				case STRESS:
					String stressMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.STRESS.attrName);
					if (stressMetricName != null) {
						metricKeyString = stressMetricName;
					}
					break;
				case STRESS_THRESHOLD:
					// Policy items carry only the policy type; the value is looked up elsewhere
					// from policy data.
					policyDataType = PolicyDataType.STRESS_THRESHOLD;
					isMetric = false;
					isPolicyData = true;
					break;
				case RECOMMENDED_SIZE:
					String sizeRecoMetricName = getComputedMetricKey(null, container, primaryContainerKey, "size.recommendation");
					if (sizeRecoMetricName != null) {
						metricKeyString = sizeRecoMetricName;
					}
					break;
				case CAPACITY_REMAINING_PERCENTAGE:
					String capRemainingMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.CAPACITY_REMAINING.attrName);
					if (capRemainingMetricName != null) {
						metricKeyString = capRemainingMetricName;
					}
					break;
				case CAPACITY_REMAINING_RAW_UNITS:
					String capRemainingRawMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							"capacityRemainingValue");
					if (capRemainingRawMetricName != null) {
						metricKeyString = capRemainingRawMetricName;
					}
					break;
				case HA:
					// Without an HA configuration the type stays null, and the policy branch below
					// then adds no entry for HA.
					if (container.getHasHAConfig()) {
						policyDataType = PolicyDataType.HA;
					}
					isMetric = false;
					isPolicyData = true;
					break;
				case HA_CAPACITY:
					String haCapRawMetricName = getComputedMetricKey(null, container, primaryContainerKey, "ha.capacity");
					if (haCapRawMetricName != null) {
						metricKeyString = haCapRawMetricName;
					}
					break;
				case BUFFERS:
					policyDataType = PolicyDataType.CAPACITY_BUFFERS;
					isMetric = false;
					isPolicyData = true;
					break;
				case WASTE_PERCENTAGE:
					String wasteMetricName = getComputedMetricKey(null, container, primaryContainerKey, "wastePercent");
					if (wasteMetricName != null) {
						metricKeyString = wasteMetricName;
					}
					break;
				case WASTE_RAW_UNITS:
					String wasteRawMetricName = getComputedMetricKey(null, container, primaryContainerKey, "wasteValue");
					if (wasteRawMetricName != null) {
						metricKeyString = wasteRawMetricName;
					}
					break;

				case PROVISIONED:
					String consumerCapacityMetricName = null;
					// With real consumers the background consumer-capacity metric is shown;
					// without them the container's own capacity stands in, preferring its
					// configured consumption-count metric.
					if (hasConsumers) {
						consumerCapacityMetricName = getComputedMetricKey(null, container, primaryContainerKey,
								CapacityMetricKind.CONSUMER_CAPACITY_BACKGROUND.attrName);
					} else {
						if (container.getMetricsDefinition().getCapacityConsumptionUnitCount() != null) {
							consumerCapacityMetricName = container.getMetricsDefinition().getCapacityConsumptionUnitCount();
						} else {
							consumerCapacityMetricName = getComputedMetricKey(null, container, primaryContainerKey,
									CapacityMetricKind.ACTUAL_CAPACITY_NORMALIZED.attrName);
						}
					}
					if (consumerCapacityMetricName != null) {
						metricKeyString = consumerCapacityMetricName;
					}
					break;
				case DENSITY_PERCENTAGE:
					String densityMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							CapacityMetricKind.DENSITY.attrName);
					if (densityMetricName != null) {
						metricKeyString = densityMetricName;
					}
					break;

				case LATEST_RATIO:
					String latestRatioMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							"vConsumption.per.pConsumption");
					if (latestRatioMetricName != null) {
						metricKeyString = latestRatioMetricName;
					}
					break;
				case OPTIMAL_RATIO:
					String optimalRatioMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							"optimal.vConsumption.per.pConsumption");
					if (optimalRatioMetricName != null) {
						metricKeyString = optimalRatioMetricName;
					}
					break;
				case EFFECTIVE_DEMAND_TREND:
					String effctiveDemandMetricName = getComputedMetricKey(null, container, primaryContainerKey, "effective.demand");
					if (effctiveDemandMetricName != null) {
						metricKeyString = effctiveDemandMetricName;
					}
					usePrimitiveUnit = true;
					break;
				case REASON_FOR_WASTE:
					String wasteReasonMetricName = getComputedMetricKey(null, container, primaryContainerKey,
							GeneratedMetricConstants.CapacityMetricAttributeEnum.REASON_FOR_WASTE.getKey());
					if (wasteReasonMetricName != null) {
						metricKeyString = wasteReasonMetricName;
					}
					break;
				case SIZE_RECOMMENDATION_WITHOUT_UNITS:
					String sizeRecoWithoutUnits = getComputedMetricKey(null, container, primaryContainerKey,
							GeneratedMetricConstants.CapacityMetricAttributeEnum.OBJECT_DEMAND_WITH_RECO.getKey());
					if (sizeRecoWithoutUnits != null) {
						metricKeyString = sizeRecoWithoutUnits;
					}
					usePrimitiveUnit = true;
					break;
				}

				if (isMetric) {
					UnitDefinition unitForContainer = null;
					// Only the stress view with a primitive-unit item bypasses the unit lookup;
					// every other metric item goes through getUnitDefinitionforGridItem.
					if (CapacityMetricKind.STRESS.equals(metricKind) && usePrimitiveUnit) {
						unitForContainer = container.getUnit();
					} else {
						unitForContainer = getUnitDefinitionforGridItem(container, metricKind, kindKey, primaryContainerKey, item);
					}

					// Grid metrics are resolved by name alone through MetricKeyReferences, not
					// against the owning kind as in the definition results.
					CapacityGridMetricResult metricResult = new CapacityGridMetricResult(
							MetricKeyReferences.getMetricKey(metricKeyString), unitForContainer);

					itemsResult.put(item, metricResult);
				} else if (isPolicyData) {
					// A policy item whose type was not set is omitted from the map rather than
					// stored with a null type.
					if (policyDataType != null) {
						CapacityGridPolicyResult policyResult = new CapacityGridPolicyResult(policyDataType);
						itemsResult.put(item, policyResult);
					}
				} else {
					CapacityGridMetricSourceResult sourceResult = new CapacityGridMetricSourceResult(metricSource);
					itemsResult.put(item, sourceResult);
				}
			}
		}

		return itemsResult;
	}

	/**
	 * Builds the actual-capacity metric for an allocation container, preferring its physical unit
	 * and falling back to its regular unit; returns null when no metric name is produced.
	 */
	private CapacityGridMetricResult getCapacityWithoutOverCommit(ResourceContainerData container, String primaryContainerKey,
			ResourceKindKey kindKey) {
		String capacityWithoutOverCommit = getComputedMetricKey(null, container, primaryContainerKey,
				CapacityMetricAttributeEnum.ACTUAL_CAPACITY.getKey());
		if (capacityWithoutOverCommit != null) {
			if (container.getPhysicalUnit() != null) {
				return new CapacityGridMetricResult(MetricKeyReferences.getMetricKey(capacityWithoutOverCommit), container
						.getPhysicalUnit());
			} else {
				return new CapacityGridMetricResult(MetricKeyReferences.getMetricKey(capacityWithoutOverCommit), container.getUnit());
			}
		}
		return null;
	}

	/**
	 * When a primary key is given it becomes the top-level key and the container key becomes the
	 * sub-key; for example container "cores" under primary "cpu" with leaf "stress" is qualified
	 * as cpu, cores, stress.
	 */
	private String getComputedMetricKey(Integer instanceId, ResourceContainerData container, String primaryContainerKey,
			String leafMetricName) {

		String subKey = null;
		String key = container.getKey();

		if (primaryContainerKey != null) {
			subKey = container.getKey();
			key = primaryContainerKey;
		}

		String metricKey = GenericContainerUtils.getQualifiedMetricName(key, subKey, leafMetricName);
		// An instance id is attached as its decimal string, so 42 becomes the instance "42" in the
		// metric key.
		if (instanceId != null) {
			metricKey = MetricKeyUtil.constructMetricKeyFromInstanceIds(metricKey, Integer.toString(instanceId.intValue()));
		}
		return metricKey;
	}

	/**
	 * Builds the extra density row from three fixed summary metrics with no unit: latest
	 * consumer-per-provider count, optimal ratio and density percentage, tagged with the consumer
	 * and provider kinds.
	 */
	private ConsumerDensityGridRowResult getConsumerProviderRatioItem(ResourceKindKey providerKey, ResourceKindKey consumerKey) {
		Map<CapacityGridItemType, CapacityGridItemResult> itemsResult = new HashMap<CapacityGridItemType, CapacityGridItemResult>(2);

		// latest density
		MetricKey latestDensityKey = MetricKeyReferences.getMetricKey("summary|consumer.count.per.provider.count");
		CapacityGridMetricResult latestDensityResult = new CapacityGridMetricResult(latestDensityKey, null);
		itemsResult.put(CapacityGridItemType.LATEST_CONSUMER_RATIO, latestDensityResult);

		// optimal density
		MetricKey optimalDensityKey = MetricKeyReferences.getMetricKey("summary|optimal.consumer.per.provider");
		CapacityGridMetricResult optimalDensityResult = new CapacityGridMetricResult(optimalDensityKey, null);
		itemsResult.put(CapacityGridItemType.OPTIMAL_CONSUMER_RATIO, optimalDensityResult);

		CapacityGridMetricResult densityResult = new CapacityGridMetricResult(VMConstants.BadgeMetricEnum.DENSITY.getMetricKey(), null);
		itemsResult.put(CapacityGridItemType.DENSITY_PERCENTAGE, densityResult);

		ConsumerDensityGridRowResult rowResult = new ConsumerDensityGridRowResult(consumerKey, providerKey, itemsResult, null, null);

		return rowResult;
	}

	/**
	 * Returns the top offenders grid of the consumers of the given resource
	 * 
	 * @param resource
	 * @param metricKind
	 * @return the top offenders grid result
	 */
	public TopOffendersGridResult getTopOffendersGrid(final Resource resource, CapacityMetricKind metricKind) {
		String functionName = "getTopOffendersGrid";
		PlatformTracer tracer = newTracer("getTopOffendersGrid");
		TopOffendersGridResult result = null;

		// Stays null when the kind has no definition or no containers, so the result is built with
		// a null row list in those cases.
		List<TopOffenderRowResult> rowResults = null;
		// The resource must be non-null; it is dereferenced here before the try, so a null throws
		// to the caller instead of becoming an error result.
		final ResourceKey resourceKey = resource.resourceKeyUuid.resourceKey;
		final ResourceKindKey resourceKindKey = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());

		if (logger.isInfoEnabled()) {
			logger.info("getTopOffendersGrid for resourceKindKey = " + resourceKindKey);
		}

		try {
			CapacityModelData capDefinition = GenericContainerUtils.getCapacityDefinition(resourceKindKey);

			if (capDefinition != null) {

				String adapterKind = resourceKindKey.adapterKind;

				List<ResourceContainerData> containers = capDefinition.getResourceContainers();
				if (containers != null) {
					// for each container, list (consumer, [container, metric
					// key])
					Map<ResourceKindKey, HashMap<String, TopOffenderItemResult>> consumerContainerMap = new HashMap<ResourceKindKey, HashMap<String, TopOffenderItemResult>>();

					for (ResourceContainerData container : containers) {
						if (container == null) {
							continue;
						}

						// construct the key for the container, be it normal
						// container with no subcontainers or a wrapper container
						// wrapping actual subcontainers
						String containerKey = container.getKey();

						// sub container
						List<ResourceContainerData> subContainers = container.getSubResourceContainers();
						// An empty sub-container list is treated like a plain container here,
						// unlike the grid method, which turns it into a wrapper row with no
						// sub-rows.
						if (subContainers != null && !subContainers.isEmpty()) {
							for (ResourceContainerData subContainer : subContainers) {
								if (subContainer == null) {
									continue;
								}

								extractContainerForTopOffenders(resource, subContainer, metricKind, adapterKind, containerKey,
										consumerContainerMap, resourceKindKey);
							}
						} else {
							extractContainerForTopOffenders(resource, container, metricKind, adapterKind, null, consumerContainerMap,
									resourceKindKey);
						}
					}

					// Row order follows HashMap iteration over consumer kinds and is therefore not
					// defined.
					rowResults = new ArrayList<TopOffendersGridResult.TopOffenderRowResult>(consumerContainerMap.size());
					for (Entry<ResourceKindKey, HashMap<String, TopOffenderItemResult>> entry : consumerContainerMap.entrySet()) {
						ResourceKindKey rkk = entry.getKey();
						TopOffenderRowResult offenderRowResult = new TopOffenderRowResult(rkk, entry.getValue());
						rowResults.add(offenderRowResult);
					}

				} else {
					logger.error("Failed to retrieve top offenders. No resource containers found for " + resourceKindKey
							+ ", capacity definition = " + capDefinition.getKey());
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No top offenders aplpicable as no capacity definition found for " + resourceKindKey);
				}
			}

			result = new TopOffendersGridResult(rowResults);
		} catch (Exception e) {
			logger.error("getTopOffendersGrid encountered exception", e);
			result = new TopOffendersGridResult(e.getMessage(), tracer);
		}

		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * Adds, for each consumer kind of one container, the matching container item in that
	 * consumer's definition to the shared map; the primary key is the parent key when the
	 * container is a sub-container.
	 */
	private void extractContainerForTopOffenders(final Resource resource, ResourceContainerData container,
			CapacityMetricKind metricKind, String adapterKind, String primaryContainerKey,
			Map<ResourceKindKey, HashMap<String, TopOffenderItemResult>> consumerContainerMap, ResourceKindKey selfKind) {

		// A null consumer list ends the call; an empty list leaves the loop below with nothing to
		// do.
		List<ResourceKindKey> containerConsumers = GenericContainerUtils.getEffectiveResourceKinds(container.getConsumer(), selfKind);
		if (containerConsumers == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No top offenders data as no consumers defined for container " + container.getKey());
			}
			return;
		}

		if (metricKind == null) {
			logger.warn("Null metric kind request for top offenders");
			return;
		}

		// By default the consumer's matching container has the same path as this one: parent plus
		// sub-key for a sub-container, its own key otherwise.
		boolean checkSubContainer = false;
		String parentContainerKey = null;
		String parentSubContainerKey = null;
		// sub container
		if (primaryContainerKey != null) {
			parentContainerKey = primaryContainerKey;
			parentSubContainerKey = container.getKey();
			checkSubContainer = true;
		} else {
			// normal container
			parentContainerKey = container.getKey();
		}

		String consumerContainerRef = container.getConsumerResContainerKey();
		// An explicit reference overrides the default path: "a|b" targets sub-container b of a,
		// while "a" targets top-level container a and turns off the sub-container search.
		if (consumerContainerRef != null) {
			String[] ref = consumerContainerRef.split("\\|");
			if (ref.length > 1) {
				parentContainerKey = ref[0];
				parentSubContainerKey = ref[1];
				checkSubContainer = true;
			} else {
				parentContainerKey = consumerContainerRef;
				parentSubContainerKey = null;
				checkSubContainer = false;
			}
		}
		String instanceAgg = container.getInstanceAgg();
		// When instance aggregation mentions "consumer", metric keys are made instance-specific
		// using the resource's internal id; without a resource no instance id is used.
		boolean instanceAggForConsumer = (instanceAgg != null) && (instanceAgg.contains("consumer"));
		Integer instanceId = (resource != null && instanceAggForConsumer) ? Integer.valueOf(resource.internalId) : null;
		for (ResourceKindKey kindKey : containerConsumers) {
			// The entry for a consumer kind is created before its definition is checked, so a
			// consumer kind with no definition still produces a row with an empty item map.
			HashMap<String, TopOffenderItemResult> containersForConsumer = consumerContainerMap.get(kindKey);
			if (containersForConsumer == null) {
				containersForConsumer = new HashMap<String, TopOffendersGridResult.TopOffenderItemResult>();
				consumerContainerMap.put(kindKey, containersForConsumer);
			}

			CapacityModelData consumerCapDef = GenericContainerUtils.getCapacityDefinition(kindKey);
			if (consumerCapDef == null) {
				logger.warn("Found a consumer kind " + kindKey + " with no capacity model defintion");
				continue;
			}

			List<ResourceContainerData> containers = consumerCapDef.getResourceContainers();
			if (containers != null && !containers.isEmpty()) {
				for (ResourceContainerData containerForConsumer : containers) {
					if (containerForConsumer == null) {
						continue;
					}

					String containerKey = containerForConsumer.getKey();
					// Only containers whose key matches the target path are used; the first
					// matching top-level container ends the search for that consumer kind.
					if (containerKey.equals(parentContainerKey)) {
						if (!checkSubContainer) {
							// Top-level items use no parent key, and their map key is the
							// container key qualified with a null sub-key.
							String computedKey = getComputedMetricKey(instanceId, containerForConsumer, null, metricKind.attrName);
							TopOffenderItemResult itemResult = getTopOffendersItem(computedKey, containerForConsumer, null, kindKey);
							containersForConsumer.put(GenericContainerUtils.getQualifiedResourceContainerKey(containerKey, null),
									itemResult);
							break;

						} else {
							List<ResourceContainerData> subContainers = containerForConsumer.getSubResourceContainers();
							if (subContainers != null && !subContainers.isEmpty()) {
								for (ResourceContainerData subContainer : subContainers) {
									if (subContainer == null) {
										continue;
									}

									String subContainerKey = subContainer.getKey();
									if (subContainerKey.equals(parentSubContainerKey)) {
										// Sub-container items are qualified by both keys; a later
										// match with the same qualified key would overwrite an
										// earlier one in the map.
										String computedKey = getComputedMetricKey(instanceId, subContainer, containerKey,
												metricKind.attrName);
										TopOffenderItemResult itemResult = getTopOffendersItem(computedKey, subContainer,
												containerForConsumer, kindKey);
										containersForConsumer.put(GenericContainerUtils.getQualifiedResourceContainerKey(containerKey,
												subContainer.getKey()), itemResult);
										break;
									}
								}
							}
						}
					}
				}
			} else {
				logger.warn("Found a consumer kind " + kindKey + " with no containers");
			}
		}
	}

	/**
	 * Builds one top-offender cell: the offending metric, the waste flag and waste reason metrics,
	 * a unit, a display name and display orders.
	 */
	private TopOffenderItemResult getTopOffendersItem(String computedKey, ResourceContainerData container,
			ResourceContainerData primaryContainer, ResourceKindKey resourceKindKey) {
		MetricKey computedMetricKey = MetricKeyReferences.getMetricKey(computedKey);

		StringBuffer name = new StringBuffer();

		Integer displayOrder = container.getDisplayOrder();
		Integer subDisplayOrder = null;

		String primaryContainerKey = null;
		// For a sub-container the name becomes "Parent - Child", for example "CPU - Cores", the
		// parent's display order becomes the main order and the sub-container's own order becomes
		// the secondary one.
		if (primaryContainer != null) {
			name.append(primaryContainer.getName()).append(" - ");
			displayOrder = primaryContainer.getDisplayOrder();
			subDisplayOrder = container.getDisplayOrder();
			primaryContainerKey = primaryContainer.getKey();
		}

		UnitDefinition unit = container.getUnit();
		// The consumption-count unit replaces the container unit only when both the
		// consumption-count metric and its unit are configured.
		if (container.getMetricsDefinition() != null && container.getMetricsDefinition().getCapacityConsumptionUnitCount() != null
				&& (container.getUnitForConsumptionCount() != null)) {
			unit = container.getUnitForConsumptionCount();
		}

		// get the key for isWaste
		MetricKey isWasteKey = MetricKeyReferences.getMetricKey(getComputedMetricKey(null, container, primaryContainerKey, SummaryAttributeEnum.IS_WASTE
				.getKey()));
		MetricKey reasonForWasteKey = MetricKeyReferences.getMetricKey(getComputedMetricKey(null, container, primaryContainerKey,
				CapacityMetricAttributeEnum.REASON_FOR_WASTE.getKey()));

		TopOffenderItemResult itemResult = new TopOffenderItemResult(computedMetricKey, isWasteKey, reasonForWasteKey, unit, name
				.append(container.getName()).toString(), displayOrder, subDisplayOrder);
		return itemResult;
	}

	@Override
	public ProjectCapacityModelResult getCapacityModelForProject(ResourceKindKey resourceKindKey,
			CapacityMetricDefEnum capacityMetricEnum) {
		String methodName = "getCapacityModelForProject";
		PlatformTracer tracer = newTracer(methodName);
		ProjectCapacityModelResult result = null;

		if (logger.isInfoEnabled()) {
			logger.info(String.format(methodName + " for resourceKindKey %s capacity metric %s", resourceKindKey, capacityMetricEnum));
		}

		try {
			// Delegates entirely to GenericContainerUtils with the boolean flag fixed to true;
			// only exceptions are turned into an error result here.
			result = GenericContainerUtils.getCapacityModelForProject(resourceKindKey, capacityMetricEnum, true);
		} catch (Exception e) {
			logger.error(methodName + " encountered exception", e);
			result = new ProjectCapacityModelResult(e.getMessage(), tracer);
		}

		result.setTracer(tracer.end());
		return result;
	}

	@Override
	public ProjectCapacityModelResult getCapacityModelForProjectByPolicy(ProjectCapacityModelParam capacityModelProjParam) {
		String methodName = "getCapacityModelForProjectByPolicy";
		PlatformTracer tracer = newTracer(methodName);
		ProjectCapacityModelResult result = null;

		if (logger.isInfoEnabled()) {
			logger.info(String.format(methodName + " for resourceKindKey %s capacity metric %s",
					capacityModelProjParam.resourceKindKey, capacityModelProjParam.capacityMetricEnum));
		}

		try {
			// Passes the parameter object's fields through unchanged; the parameter must be
			// non-null, since its fields are read when info logging is on and again here.
			result = GenericContainerUtils.getCapacityModelForProjectByPolicy(capacityModelProjParam.resourceKindKey,
					capacityModelProjParam.resourceUUID, capacityModelProjParam.capacityMetricEnum,
					capacityModelProjParam.filterNonApplicableContainers, capacityModelProjParam.filterProvider,
					capacityModelProjParam.filterByPolicy);
		} catch (Exception e) {
			logger.error(methodName + " encountered exception", e);
			result = new ProjectCapacityModelResult(e.getMessage(), tracer);
		}

		result.setTracer(tracer.end());
		return result;
	}

	@Override
	public CapacityCustomProfileResult getCapacityCustomProfiles(ResourceKindKey profileResourceKindKey,
			ResourceKindKey applicableResourceKindKey) {
		String methodName = "getCapacityCustomProfiles";
		PlatformTracer tracer = newTracer(methodName);
		CapacityCustomProfileResult result = null;

		if (logger.isInfoEnabled()) {
			logger.info(String.format(methodName + " for profileResourceKindKey %s applicableResourceKindKey %s",
					profileResourceKindKey, applicableResourceKindKey));
		}

		try {
			result = GenericContainerUtils.getCustomProfiles(profileResourceKindKey, applicableResourceKindKey);
			// A null answer from the utility is turned into an empty successful result, so callers
			// always get an object.
			if (result == null) {
				result = new CapacityCustomProfileResult();
			}
		} catch (Exception e) {
			logger.error(methodName + " encountered exception", e);
			result = new CapacityCustomProfileResult(e.getMessage(), tracer);
		}

		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * For every consumer profile type, builds a summary metric for capacity remaining using
	 * consumers and, per container and sub-container, a consumer-demand metric carrying that
	 * type's postfix.
	 */
	public CapacityConsumerProfileResult getConsumerProfiles(ResourceKindKey resourceKindKey) {
		String methodName = "getConsumerProfiles";
		PlatformTracer tracer = newTracer(methodName);
		CapacityConsumerProfileResult result = null;

		if (logger.isInfoEnabled()) {
			logger.info(String.format(methodName + " for resourceKindKey %s", resourceKindKey));
		}

		try {
			Map<ConsumerProfileType, ConsumerProfileResult> consumerProfiles = null;
			CapacityModelData capDefinition = GenericContainerUtils.getCapacityDefinition(resourceKindKey);
			if (capDefinition != null) {
				// Holds one entry per profile type, all built from the same container list.
				consumerProfiles = new HashMap<ConsumerProfileType, ConsumerProfileResult>(ConsumerProfileType.values().length);

				ConsumerProfileResult consumerProfile = null;
				for (ConsumerProfileType profileType : ConsumerProfileType.values()) {
					// construct the consumer profile metric. It will be the
					// same for all the containers
					MetricKey consumerProfileMetricKey = null;
					// For a postfix P the summary metric name is
					// "summary|capacityRemainingUsingConsumers" followed by P, resolved against
					// the requested kind.
					String consumerProfileMetric = new StringBuffer("summary|capacityRemainingUsingConsumers").append(
							profileType.metricPostfix).toString();
					if (consumerProfileMetric != null) {
						consumerProfileMetricKey = GenericContainerUtils.getMetricKey(resourceKindKey, consumerProfileMetric);
					}

					// construct the per container helper
					String containerMetricLeaf = new StringBuffer("consumer.demand_").append(profileType.metricPostfix).toString();

					// The container maps are rebuilt for every profile type, so no two types share
					// a map.
					List<ResourceContainerData> containers = capDefinition.getResourceContainers();
					Map<String, PerContainerProfileResult> containerResults = null;
					if (containers != null) {
						containerResults = new HashMap<String, PerContainerProfileResult>(containers.size());
						PerContainerProfileResult containerResult;

						for (ResourceContainerData container : containers) {
							if (container == null) {
								continue;
							}

							// construct the key for the container, be it normal
							// container with no subcontainers or a wrapper container
							// wrapping actual subcontainers
							String containerKey = container.getKey();
							MetricKey containerProfileKey = null;
							String containerProfile = GenericContainerUtils.getQualifiedMetricName(containerKey, null,
									containerMetricLeaf);
							if (containerProfile != null) {
								containerProfileKey = GenericContainerUtils.getMetricKey(resourceKindKey, containerProfile);
							}

							List<ResourceContainerData> subContainers = container.getSubResourceContainers();
							Map<String, PerContainerProfileResult> subContainerResults = null;
							if (subContainers != null) {
								subContainerResults = new HashMap<String, PerContainerProfileResult>(subContainers.size());
								for (ResourceContainerData subContainer : subContainers) {
									if (subContainer == null) {
										continue;
									}

									String subContainerKey = subContainer.getKey();
									MetricKey subContainerProfileKey = null;
									String subContainerProfile = GenericContainerUtils.getQualifiedMetricName(containerKey,
											subContainerKey, containerMetricLeaf);
									if (subContainerProfile != null) {
										subContainerProfileKey = GenericContainerUtils.getMetricKey(resourceKindKey, subContainerProfile);
									}

									PerContainerProfileResult subContainerResult = new PerContainerProfileResult(subContainer.getUnit(),
											subContainer.getName(), subContainerProfileKey, null, subContainer.getDisplayOrder());

									// Sub-results are keyed by sub-container key, so two
									// sub-containers with the same key keep only the last one.
									subContainerResults.put(subContainerKey, subContainerResult);
								}
							}

							containerResult = new PerContainerProfileResult(container.getUnit(), container.getName(),
									containerProfileKey, subContainerResults, container.getDisplayOrder());
							containerResults.put(containerKey, containerResult);
						}
					}

					consumerProfile = new ConsumerProfileResult(consumerProfileMetricKey, containerResults);
					consumerProfiles.put(profileType, consumerProfile);
				}

				result = new CapacityConsumerProfileResult(consumerProfiles);
			}

			// Covers the no-definition case, where the loop above never ran.
			if (result == null) {
				result = new CapacityConsumerProfileResult();
			}
		} catch (Exception e) {
			logger.error(methodName + " encountered exception", e);
			result = new CapacityConsumerProfileResult(e.getMessage(), tracer);
		}

		result.setTracer(tracer.end());
		return result;
	}

	public KeyAttributesMetricsResult getKeyAttributeMetrics(ResourceKindKey resourceKindKey) {
		String methodName = "getKeyAttributeMetrics";
		PlatformTracer tracer = newTracer(methodName);
		KeyAttributesMetricsResult result = null;

		if (logger.isInfoEnabled()) {
			logger.info(String.format(methodName + " for resourceKindKey %s", resourceKindKey));
		}

		try {
			// Reads the key attributes for the kind from the shared cache instance; no definition
			// lookup happens here.
			List<AttributeKey> attributes = KeyAttributeMetricsCache.getInstance().getKeyAttrubutes(resourceKindKey);
			result = new KeyAttributesMetricsResult(attributes);
		} catch (Exception e) {
			logger.error(methodName + " encountered exception", e);
			result = new KeyAttributesMetricsResult(e.getMessage(), tracer);
		}

		result.setTracer(tracer.end());
		return result;
	}

	/**
	 * For each requested kind, collects the declared consumer kinds overall and per container,
	 * excluding the kind itself; a null request list gives an empty result.
	 */
	@Override
	public CapacityConsumersResult getCapacityConsumers(List<ResourceKindKey> resourceKindKeys) {
		String methodName = "getCapacityConsumers";
		PlatformTracer tracer = newTracer(methodName);
		CapacityConsumersResult result = null;

		if (logger.isInfoEnabled()) {
			logger.info(String.format(methodName + " for resourceKindKeys %s", resourceKindKeys));
		}

		// Both maps are created only for a non-null request list; otherwise result stays null and
		// becomes an empty result below.
		if (resourceKindKeys != null) {
			Map<ResourceKindKey, Set<ResourceKindKey>> consumersPerResourceKind = new HashMap<ResourceKindKey, Set<ResourceKindKey>>(
					resourceKindKeys.size());
			Map<ResourceKindKey, Set<CapacityConsumerKindsForResourceContainer>> consumersByResourceContainer = new HashMap<ResourceKindKey, Set<CapacityConsumerKindsForResourceContainer>>(
					resourceKindKeys.size());
			try {
				for (ResourceKindKey resourceKindKey : resourceKindKeys) {
					// Stays null until some container declares consumers, so a kind with no
					// consumers maps to null rather than to an empty set.
					Set<ResourceKindKey> consumers = null;
					// Always created, so each requested kind maps to a set of per-container
					// entries even when that set is empty.
					Set<CapacityConsumerKindsForResourceContainer> consumerKinds = new HashSet<CapacityConsumerKindsForResourceContainer>();
					CapacityModelData capDefinition = GenericContainerUtils.getCapacityDefinition(resourceKindKey);
					if (capDefinition != null) {
						List<ResourceContainerData> containers = capDefinition.getResourceContainers();
						if (containers != null) {
							for (ResourceContainerData container : containers) {
								CapacityConsumerKindsForResourceContainer consumerKindsForContainer = new CapacityConsumerKindsForResourceContainer(
										container.getKey());

								List<ResourceContainerData> subContainers = container.getSubResourceContainers();
								// Consumers come from the sub-containers when there are any; a
								// container's own consumer list is read only when it has no
								// sub-containers.
								if (subContainers != null && !subContainers.isEmpty()) {
									for (ResourceContainerData subContainer : subContainers) {
										CapacityConsumerKindsForResourceContainer consumerKindsForSubContainer = new CapacityConsumerKindsForResourceContainer(
												subContainer.getKey());
										// The raw declared consumer lists are used here, not the
										// effective kinds the other methods resolve.
										List<ResourceKindKey> consumersForSubContainer = subContainer.getConsumer();
										if (consumersForSubContainer != null) {
											if (consumers == null) {
												consumers = new HashSet<ResourceKindKey>();
											}
											consumers.addAll(consumersForSubContainer);
											consumerKindsForSubContainer.consumerResourceKinds.addAll(consumersForSubContainer);
											// Remove the current resource kind which will be part of consumers list
											consumerKindsForSubContainer.consumerResourceKinds.remove(resourceKindKey);
										}
										// Sub-container entries are keyed by sub-container key
										// inside their parent's entry.
										consumerKindsForContainer.subContainers.put(subContainer.getKey(),
												consumerKindsForSubContainer);
									}
								} else {
									List<ResourceKindKey> consumersForContainer = container.getConsumer();
									if (consumersForContainer != null) {
										if (consumers == null) {
											consumers = new HashSet<ResourceKindKey>();
										}
										consumers.addAll(consumersForContainer);
										consumerKindsForContainer.consumerResourceKinds.addAll(consumersForContainer);
										// Remove the current resource kind which will be part of consumers list
										consumerKindsForContainer.consumerResourceKinds.remove(resourceKindKey);
									}
								}

								consumerKinds.add(consumerKindsForContainer);
							}
						} else {
							logger.warn("No containers found in capacity definition for " + resourceKindKey);
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Null capacity definition for " + resourceKindKey);
						}
					}

					// The kind itself is removed from the overall set after all containers are
					// merged, matching the per-container removals above.
					if (consumers != null) {
						// Remove the current resource kind which will be part of consumers list
						consumers.remove(resourceKindKey);
					}
					// Every requested kind gets an entry in both maps, including kinds without a
					// definition; a kind listed twice is simply recomputed and overwritten.
					consumersPerResourceKind.put(resourceKindKey, consumers);
					consumersByResourceContainer.put(resourceKindKey, consumerKinds);
				}
				result = new CapacityConsumersResult(consumersPerResourceKind, consumersByResourceContainer);
			} catch (Exception e) {
				logger.error(methodName + " encountered exception", e);
				result = new CapacityConsumersResult(e.getMessage(), tracer);
			}
		}

		if (result == null) {
			result = new CapacityConsumersResult();
		}

		result.setTracer(tracer.end());
		return result;
	}

	@Override
	public ApplicableSubBadges getApplicableSubBadges(ResourceKindKey rkk) {
		String methodName = "getApplicableSubBadges";
		String errMsg = null;
		PlatformTracer tracer = newTracer(methodName);
		// The tracer is handed to the result at construction; the finally block ends it, and
		// finally runs both on the normal return and on the early return from the catch.
		ApplicableSubBadges result = new ApplicableSubBadges(tracer);

		try {
			// A null key or a key with an empty adapter kind or resource kind only logs a warning,
			// and the result's sub-badge list stays empty.
			if (rkk == null || StringUtils.isEmpty(rkk.adapterKind)
					|| StringUtils.isEmpty(rkk.resourceKind)) {
				logger.warn("Resource Kind Key is null");
			} else {
				result.applicableSubBadges.addAll(GenericContainerUtils.getApplicableSubBadgesByResKind(rkk, tracer));
			}
		} catch (Exception ex) {
			// On failure the message is added to the result, so the caller still gets the object,
			// with whatever was added before the exception.
			errMsg = methodName + " failed:" + ex.getMessage();
			logger.error(errMsg, ex);
			result.addErrorMessage(errMsg);
			return result;
		} finally {
			tracer.end();
		}
		return result;
	}

	@Override
	public CapacityMetricKeyInfoResult getAllCapacityMetricKeyInfo() {
		String methodName = "getAllCapacityMetricKeyInfo";
		PlatformTracer tracer = newTracer(methodName);
		// Starts with an empty key-name collection that the utility's full list of capacity metric
		// keys is added to.
		CapacityMetricKeyInfoResult result = new CapacityMetricKeyInfoResult(tracer);

		try {
			result.capacityMetricKeyNames.addAll(GenericContainerUtils.getAllCapacityMetricKeys());
		} catch (Exception ex) {
			String errMsg = methodName + " failed:" + ex.getMessage();
			logger.error(errMsg, ex);
			result.addErrorMessage(errMsg);
			return result;
		} finally {
			tracer.end();
		}
		return result;
	}

	@Override
	public ResourceContainerCapacityMetricKeyResult getRscKindCapacityMetricKey(ResourceKindKey rkk,
			Set<CapacityMetricKeyInfo> capMetricsToSearch) {
		String methodName = "getRscKindCapacityMetricKey";
		PlatformTracer tracer = newTracer(methodName);
		ResourceContainerCapacityMetricKeyResult result = new ResourceContainerCapacityMetricKeyResult(tracer);

		try {
			if (rkk == null || StringUtils.isEmpty(rkk.adapterKind)
					|| StringUtils.isEmpty(rkk.resourceKind)) {
				logger.warn("Resource Kind Key is null");
			} else {
				// A valid kind with no search metrics returns an empty result, logged at info
				// level rather than as a warning.
				if (capMetricsToSearch == null || capMetricsToSearch.isEmpty()) {
					logger.info("No resource container is returned since no capacity metrics key provided in the search criteria");
				} else {
					// Adds every resource container the utility finds for the given kind and
					// capacity metric keys.
					result.rscContainers.addAll(GenericContainerUtils.getRscKindForCapacityMetricKeys(rkk, capMetricsToSearch));
				}
			}
		} catch (Exception ex) {
			String errMsg = methodName + " failed:" + ex.getMessage();
			logger.error(errMsg, ex);
			result.addErrorMessage(errMsg);
			return result;
		} finally {
			tracer.end();
		}
		return result;
	}

	@Override
	public ApplicableSubBadges getApplicableSubBadgesForResourceKinds(Set<ResourceKindKey> rkList) {
		String methodName = "getApplicableSubBadgesForResourceKinds";
		String errMsg = null;
		PlatformTracer tracer = newTracer(methodName);
		ApplicableSubBadges result = new ApplicableSubBadges(tracer);

		try {
			// An empty or null kind set only logs a warning and leaves the per-kind map empty.
			if (rkList == null || rkList.isEmpty()) {
				logger.warn("Resource Kind Key is null");
			} else {
				// The utility's per-kind map is merged into the result's map, so the result holds
				// exactly its entries.
				result.applicableSubBadgesMap.putAll(GenericContainerUtils.getApplicableSubBadgesByResKindList(rkList, tracer));
			}
		} catch (Exception ex) {
			errMsg = methodName + " failed:" + ex.getMessage();
			logger.error(errMsg, ex);
			result.addErrorMessage(errMsg);
			return result;
		} finally {
			tracer.end();
		}
		return result;
	}

	@Override
	public ApplicableSubBadges getApplicableSubBadgesBasedOnPolicy(ApplicableSubBadgesParam param) {
		String methodName = "getApplicableSubBadgesBasedOnPolicy";
		String errMsg = null;
		PlatformTracer tracer = newTracer(methodName);
		ApplicableSubBadges result = new ApplicableSubBadges(tracer);

		try {
			// The request needs a non-empty kind-to-UUID map; otherwise the call logs at info
			// level and returns an empty map.
			if (param == null || param.resourceKindToUuidsMap == null || param.resourceKindToUuidsMap.isEmpty()) {
                logger.info("Invalid input, Either param is null or no resource kind/ Resource UUID keys present.");
            } else {
                // Sub-badge applicability is decided by the utility from both policy and metadata
                // for the mapped kinds and resources.
                result.applicableSubBadgesMapBasedOnPolicy.putAll(GenericContainerUtils.getApplicableSubBadgesByPolicyAndMetadata(param, tracer));
			}
		} catch (Exception ex) {
			errMsg = methodName + " failed:" + ex.getMessage();
			logger.error(errMsg, ex);
			result.addErrorMessage(errMsg);
			return result;
		} finally {
			tracer.end();
		}
		return result;
	}

	@Override
	public void removeUnusedMetricsFromCapacityCache() {
		// Delegates the cleanup of the shared capacity metric cache to CapacityMetricCacheUtil,
		// with no tracer or error handling around it.
		CapacityMetricCacheUtil.removeUnusedMetricsFromCapacityCache();
	}

}
