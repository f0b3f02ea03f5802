/*
 * Keeps an in-memory copy of recommendation records in a Geode region and answers filtered,
 * sorted, paged queries against it. initialize must run first: it stores the data service, takes
 * the region from the running cache and registers a listener whose change batches reach
 * reportDBUpdate. reportDBUpdate re-reads each changed id and puts or removes it. loadCache
 * bulk-fills the region from the data service without overwriting entries that notifications
 * already placed. queryRecommendations converts every cached record, tests it with the recursive
 * filter-group check, then sorts and pages. getAutomatableRecommendation runs a one-id query
 * through it and drops the hit if any action context has automation policy "none".
 */
package com.vmware.vcops.analytics.recommendation;

import com.galvarex.alive.controller.ControllerMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.recommendation.IRecommendationDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.vcops.controller.retriever.ActionRetriever;
import com.vmware.vcops.platform.api.model.action.IActionService;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.common.comparator.RecommendationComparator;
import com.vmware.vcops.platform.api.model.common.param.ActionContextParam;
import com.vmware.vcops.platform.api.model.common.param.ActionParam;
import com.vmware.vcops.platform.api.model.common.param.ActionSearchParam;
import com.vmware.vcops.platform.api.model.common.result.ActionsResult;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationField;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationFilterGroup;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationQuerySpec;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationResult;
import com.vmware.vcops.platform.api.model.recommendation.RecommendedAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecommendationCache {

	static Logger logger = LoggerFactory.getLogger(RecommendationCache.class);

	/**
	 * Stays null until initialize finds an open cache; queryRecommendations returns an empty
	 * result while it is null.
	 */
	private Region<String, RecommendationKVData> recommendationsRegion;
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static RecommendationCache instance = new RecommendationCache();
	/**
	 * Read from the controller's static field when this class is initialized, so
	 * ControllerMain.controller must already be set by then.
	 */
	private static IActionService actionService = ControllerMain.controller.getActionService();

	private IRecommendationDataService recommendationDataService;

	private RecommendationCache() {
	}

	public static RecommendationCache getInstance() {
		return instance;
	}

	/**
	 * Preconditions: recommendationDataService is non-null and a Geode cache is open; otherwise a
	 * RuntimeException is thrown. The listener is registered only after the region is assigned, so
	 * notifications it delivers find a region to update.
	 */
	public void initialize(IGlobalPersistence globalPersistence,
			IRecommendationDataService recommendationDataService) {

		if (recommendationDataService == null) {
			throw new RuntimeException("Null IRecommendationDataService bean");
		}

		this.recommendationDataService = recommendationDataService;

		Cache instanceCache = CacheFactory.getAnyInstance();

		if (instanceCache != null && !instanceCache.isClosed()) {
			recommendationsRegion = instanceCache.getRegion("RECOMMENDATION_REGION");

			globalPersistence.registerNotificationListener(new RecommendationListener(
					this));

		} else {
			throw new RuntimeException("Cache is null or closed");
		}

	}

	/**
	 * putIfAbsent keeps any entry a notification has already written, since that entry is newer
	 * than this bulk snapshot. Any exception is logged and swallowed, so the region may be left
	 * partly filled.
	 */
	public void loadCache() {

		try {
			Collection<RecommendationKVData> recommendations = recommendationDataService.getAllRecommendations();

			for(RecommendationKVData r : recommendations) {
				// An entry inserted here is dropped again if its record is gone by now, since its
				// delete notification may already have been handled before the insert.
				if (recommendationsRegion.putIfAbsent(r.getRecommendationId(), r) == null
						&& recommendationDataService.getRecommendation(r.getRecommendationId()) == null) {
					// The two-argument remove deletes only while the key still maps to this
					// snapshot object, so a newer value put by a notification in the meantime
					// survives.
					recommendationsRegion.remove(r.getRecommendationId(), r);
				}
			}
		} catch (Exception e) {
			logger.error("Error while building the recommendations cache", e);
		}
	}

	/**
	 * The change type is only logged. Each id is re-read from the data service, so create, update
	 * and delete all resolve to the record's current state: present means put, absent means
	 * remove.
	 */
	public void reportDBUpdate(Map<String, IGlobalPersistenceLisenter.ChangeType> dbUpdates) {
		for (Map.Entry<String, IGlobalPersistenceLisenter.ChangeType> change : dbUpdates.entrySet()) {
			String id = change.getKey();
			logger.debug("Received KV store notification for recommendation: id="+id+"; changetype="+change.getValue());

			// Skips null ids and ids without the "Recommendation-" prefix, the same prefix the
			// listener's filter selects.
			if (id == null || !id.startsWith("Recommendation-")) {
				continue;
			}
			RecommendationKVData recommendation = recommendationDataService.getRecommendation(id);
			if (recommendation != null) {
				recommendationsRegion.put(id, recommendation);
			} else {
				recommendationsRegion.remove(id);
			}
		}
	}

	/**
	 * Only the first state from the set's iterator is used, so the set must hold at least one
	 * state, because next() is called without a check. Returns null when that state has no
	 * recommendation ids, when no cached recommendation matches, when the match has no action, or
	 * when a policy vetoes it.
	 */
	public Recommendation getAutomatableRecommendation(AlertDefinitionData alertData) {
		if (alertData == null) {
			return null;
		}

		Set<AlertState> states = alertData.getAlertStates();
		Iterator<AlertState> iter = states.iterator();
		AlertState alertState = iter.next();

		if (alertState.getPrioritizedRecommendationIds().isEmpty()) {
			return null;
		}

		// Only the id at index 0 is considered; the later ids are never tried.
		String recommendationId = alertState.getPrioritizedRecommendationIds().get(0);
		RecommendationFilterGroup.RecommendationFilterGroupBuilder rfgb = RecommendationFilterGroup
				.builder();
		rfgb.addFilter(Filter
				.createFilter(RecommendationField.id)
				.setOperator(QueryCompareOperator.IN)
				.setValues(new String[] { recommendationId }).build());

		RecommendationFilterGroup rfg = rfgb.build();
		RecommendationQuerySpec.RecommendationQuerySpecBuilder rqsb = RecommendationQuerySpec
				.builder();
		rqsb.setFilter(rfg);
		RecommendationQuerySpec querySpec = rqsb.build();
		RecommendationResult alertRecommendationsResult = queryRecommendations(querySpec);

		// An empty query result yields null, which leads to the final return null.
		Recommendation recommendation = !alertRecommendationsResult.getRecommendationArrayList()
				.isEmpty() ? alertRecommendationsResult.getRecommendationArrayList().get(0) : null;

		// Starts as true, so a missing action lookup result keeps the recommendation.
		boolean shouldUseRecommendation = true;
		if (recommendation != null) {
			RecommendedAction ra = recommendation.getAction();
			if (ra != null) {
				// Looks up the action by the recommendation's action adapter key and method name.
				ActionSearchParam searchParam = new ActionSearchParam(ra.getActionAdapterKey());
				searchParam.setActionKey(ra.getMethodName());
				ActionRetriever retriever = new ActionRetriever(searchParam);
				ActionsResult result = retriever.retrieve();
				if (result == null) {
					shouldUseRecommendation = true;
				} else {
					List<ActionParam> actionParamList = result.getActions();
					List<ActionContextParam> contextParamsList = new ArrayList<ActionContextParam>();

					if (actionParamList != null) {
						for (ActionParam param : actionParamList) {
							if (param == null || param.getActionContextCollection() == null) {
								continue;
							}

							contextParamsList.addAll(param.getActionContextCollection());
						}
						// The loop does not stop at the first veto, so a later context cannot
						// restore the flag. Example: policies "Auto" and "NONE" give false,
						// because the comparison ignores case.
						for (ActionContextParam param : contextParamsList) {
							if (param == null || param.getAutomationPolicy() == null) {
								continue;
							}
							if (param.getAutomationPolicy().equalsIgnoreCase("none")) {
								shouldUseRecommendation = false;
							}
						}
					}
				}
				// Reached only when the recommendation has an action; a recommendation without one
				// falls through to null.
				if (shouldUseRecommendation) {
					return recommendation;
				}
			}
		}
		return null;
	}

	/**
	 * Every region value is converted on each call, using the describe data service bean. The
	 * query spec's filter group must be a RecommendationFilterGroup because of the cast below.
	 */
	public RecommendationResult queryRecommendations(RecommendationQuerySpec querySpec) {
		RecommendationResult result = new RecommendationResult();

		if (recommendationsRegion == null) {
			return result;
		}

		Collection<RecommendationKVData> kvData = recommendationsRegion.values();

		IAdapterKindDescribeDataService describeDataService = SpringService.getInstance().getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);

		// The HashSet drops recommendations that compare equal and has no fixed order, so unsorted
		// results come back in arbitrary order.
		Set<Recommendation> recommendations = new HashSet<Recommendation>(kvData.size());

		for(RecommendationKVData data : kvData) {
			recommendations.add(data.convertToRecommendation(describeDataService));
		}

		ArrayList<Recommendation> filteredResult = new ArrayList<Recommendation>();
		for (Recommendation rd : recommendations) {
			boolean res = checkRecommendationByFilter(result, rd,
					(RecommendationFilterGroup) querySpec.getFilterGroup());
			if (res) {
				filteredResult.add(rd);
			}
		}

		// If any filter check recorded an error, the result is returned with its errors and
		// without a total or a list.
		if (result.anyFailure()) {
			return result;
		}

		// The total is set before paging, so it counts every match and not only the returned page.
		result.setTotalCount(filteredResult.size());

		if (querySpec.getSortCriterias() != null && !querySpec.getSortCriterias().isEmpty()) {
			RecommendationComparator comparator = new RecommendationComparator(
					querySpec.getSortCriterias());
			Collections.sort(filteredResult, comparator);
		}

		// Paging applies only when from and count are both non-negative; otherwise all matches are
		// returned. Example: from 10, count 5 keeps sorted positions 10 to 14, and count 0 gives
		// an empty list.
		if ((querySpec.getFrom() >= 0 && querySpec.getCount() >= 0)) {
			// indicates a set of records is needed
			filteredResult = range(filteredResult, querySpec.getFrom(),
					querySpec.getFrom() + querySpec.getCount());
		}

		result.setRecommendations(filteredResult);
		return result;
	}

	/**
	 * Folds each filter into res, seeded with the operator's identity: true for AND, false for OR.
	 * An AND group short-circuits on the first false, an OR group on the first true. An empty
	 * filter list therefore gives true for AND and false for OR. Filters whose field name matches
	 * no block below leave res unchanged. Nested groups recurse and add any errors to the same
	 * result.
	 */
	private boolean checkRecommendationByFilter(RecommendationResult result, Recommendation rd,
			RecommendationFilterGroup filterGroup) {
		boolean res = true;
		// A null operator fails both equals checks and is reported as unsupported like any other
		// value.
		FilterGroup.CompoundOperator operator = filterGroup.getOperator();
		if ((!FilterGroup.CompoundOperator.AND.equals(operator))
				&& (!FilterGroup.CompoundOperator.OR.equals(operator))) {
			result.addErrorMessage("Only And/Or operators are supported for filters");
			return false;
		}

		if (operator.equals(FilterGroup.CompoundOperator.AND)) {
			res = true;
		} else {
			res = false;
		}

		for (IFilter filter : filterGroup.getFilters()) {
			// Entries that are neither a Filter nor a RecommendationFilterGroup are ignored.
			if (filter instanceof Filter) {
				Filter ft = (Filter) filter;
				// The cast requires every leaf filter in this group to use a RecommendationField.
				RecommendationField rdf = (RecommendationField) ft.getField();

				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.id.getFieldName())) {
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						res = res
								|| rdf.filterField(ft, rd.getRecommendationId(),
										rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						res = res
								&& rdf.filterField(ft, rd.getRecommendationId(),
										rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.description.getFieldName())) {
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						res = res
								|| rdf.filterField(ft, rd.getDescription(),
										rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						res = res
								&& rdf.filterField(ft, rd.getDescription(),
										rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.targetResourceKind.getFieldName())) {
					// When the recommendation has no action, the OR branch skips this filter as a
					// non-match, and the AND branch fails the whole group at once. The same rule
					// holds for every action-based field below.
					RecommendedAction ra = rd.getAction();
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						if (ra == null) {
							continue;
						}
						res = res
								|| rdf.filterField(ft, ra.getTargetResourceKind(),
										rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						if (ra == null) {
							res = false;
							break;
						}
						res = res
								&& rdf.filterField(ft, ra.getTargetResourceKind(),
										rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.targetAdapter.getFieldName())) {
					RecommendedAction ra = rd.getAction();
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						if (ra == null) {
							continue;
						}
						res = res
								|| rdf.filterField(ft, ra.getTargetAdapterKey(),
										rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						if (ra == null) {
							res = false;
							break;
						}
						res = res
								&& rdf.filterField(ft, ra.getTargetAdapterKey(),
										rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.actionAdapter.getFieldName())) {
					RecommendedAction ra = rd.getAction();
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						if (ra == null) {
							continue;
						}
						res = res
								|| rdf.filterField(ft, ra.getActionAdapterKey(),
										rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						if (ra == null) {
							res = false;
							break;
						}
						res = res
								&& rdf.filterField(ft, ra.getActionAdapterKey(),
										rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
				// Matches the localized method name, while the actionKey block below matches the
				// raw method name.
				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.methodName.getFieldName())) {
					RecommendedAction ra = rd.getAction();
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						if (ra == null) {
							continue;
						}
						res = res
								|| rdf.filterField(ft, ra.getLocalizedMethodName(),
										rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						if (ra == null) {
							res = false;
							break;
						}
						res = res
								&& rdf.filterField(ft, ra.getLocalizedMethodName(),
										rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
                if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.actionKey.getFieldName())) {
                    RecommendedAction ra = rd.getAction();
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        if (ra == null) {
                            continue;
                        }
                        res = res
                                || rdf.filterField(ft, ra.getMethodName(),
                                        rd.isUserDefined());
                        if (res) {
                            // we just need one to be positive
                            break;
                        }
                    } else {
                        if (ra == null) {
                            res = false;
                            break;
                        }
                        res = res
                                && rdf.filterField(ft, ra.getMethodName(),
                                        rd.isUserDefined());
                        if (!res) {
                            break;
                        }
                    }
                }
				// Uses the two-argument filterField form, which tests only the boolean flag.
				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.userDefined.getFieldName())) {
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						res = res
								|| rdf.filterField(ft, rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						res = res
								&& rdf.filterField(ft, rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.adapterSourceName.getFieldName())) {
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						res = res
								|| rdf.filterField(ft, rd.getAdapterSourceName(), rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						res = res
								&& rdf.filterField(ft, rd.getAdapterSourceName(), rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
				if (rdf.getFieldName().equalsIgnoreCase(RecommendationField.solutionSourceName.getFieldName())) {
					if (operator.equals(FilterGroup.CompoundOperator.OR)) {
						res = res
								|| rdf.filterField(ft, rd.getSolutionSourceName(), rd.isUserDefined());
						if (res) {
							// we just need one to be positive
							break;
						}
					} else {
						res = res
								&& rdf.filterField(ft, rd.getSolutionSourceName(), rd.isUserDefined());
						if (!res) {
							break;
						}
					}
				}
			} else if (filter instanceof RecommendationFilterGroup) {
				// The nested group is checked with its own operator, and its boolean outcome is
				// folded in with this group's operator.
				RecommendationFilterGroup fg = (RecommendationFilterGroup) filter;
				if (operator.equals(FilterGroup.CompoundOperator.OR)) {
					res = res ||
							checkRecommendationByFilter(result, rd, fg);
					if (res) {
						// we just need one to be positive
						break;
					}
				} else {
					res = res && checkRecommendationByFilter(result, rd, fg);
					if (!res) {
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Returns the elements at positions start up to but excluding end. Example: 7 items, start 5,
	 * end 10 give the items at positions 5 and 6. When start is at least end, or the list is
	 * empty, the result is empty.
	 */
	private ArrayList<Recommendation> range(ArrayList<Recommendation> ral, int start, int end) {
		ArrayList<Recommendation> results = new ArrayList<Recommendation>();
		if (start >= end) {
			return results;
		}

		if (ral == null || ral.isEmpty()) {
			return results;
		}

		int count = 0;
		for (Recommendation rd : ral) {
			// Stops the walk once end is reached, so later elements are never visited.
			if (count >= end) {
				break;
			}
			if (count >= start) {
				results.add(rd);
			}
			count++;
		}
		return results;

	}
}
