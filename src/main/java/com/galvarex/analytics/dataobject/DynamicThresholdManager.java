/*
 * Keeps the dynamic-threshold state for one metric of one resource as an array of DTObjectWrapper,
 * one per event subclass, each pointing at the DTObject that produced it. cacheDTObject rebuilds
 * that array from a DTObject's returned subclasses, and deserialization re-links it through the
 * engine's shared DTObject cache. For each sample, checkThreshold asks every wrapper to check the
 * value, drops events that disappear when the time is shifted by a DST offset, and sets KPI and
 * symptom-definition criticality. It then passes the event of the lowest-order wrapper to
 * processEvent. Every change to wrapper state is flagged through setModified(true).
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.DSTChangePeriodDetector;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.common.violation.Violation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class DynamicThresholdManager extends MetricThresholdManager implements Serializable {
    
    private static final long serialVersionUID = -4391332687930089855L;
    private static final Logger logger = Logger.getLogger(DynamicThresholdManager.class.getName());
    /**
     * Null means no wrappers; removal sets it to null rather than to an empty array, and additions
     * only ever append non-empty arrays.
     */
    private DTObjectWrapper[] thresholdWrappers = null;
    
    /**
     * Set only by initializeAlarmCheckers and reported unchanged by both hasKICondition variants.
     */
    private boolean isKpi;
    
    /**
     * Maps the DT type to eventClass: dt gives 1, alarm 6, noise 7, and any other type 0. Class 7
     * selects the smart-symptom branch in getSymptomDefinitionId.
     */
    public DynamicThresholdManager(Integer resourceId, int attributeId, MetricKey metricKey, DTType dtType) {
        super(resourceId, attributeId, metricKey);
        if (dtType == DTType.dt) {
            eventClass = 1;
        } else if (dtType == DTType.alarm) {
            eventClass = 6;
        } else if (dtType == DTType.noise) {
            eventClass = 7;
        } else {
            eventClass = 0;
        }
    }
    
    /**
     * After the default field restore, existing wrappers are re-pointed at the DTObject now held
     * in the engine cache for this resource and attribute.
     */
    private void readObject(ObjectInputStream in) throws IOException, java.lang.ClassNotFoundException {
        in.defaultReadObject();
        if (thresholdWrappers != null) {
            validateFields();
        }
    }
    
    /**
     * Takes the first cached DTObject whose attribute key id equals attributeId and reconciles the
     * wrappers with it. A missing cache, no entry for the resource or no matching object leaves
     * the wrappers untouched.
     */
    private void validateFields() {
        Map<Integer, Collection<DTObject>> dtObjectsCache = AnalyticsEngine.getDtObjectsCache();
        if (dtObjectsCache == null) {
            return;
        }
        
        Collection<DTObject> collection = dtObjectsCache.get(resourceId);
        
        if (collection != null) {
            for (DTObject dtObject : collection) {
                if (attributeId == dtObject.getAttrKeyId()) {
                    cacheDTObject(dtObject);
                    break;
                }
            }
        }
    }
    
    @Override
    public void checkThreshold(long timestamp, double value, String strValue, PredictionsEventInfo
            newPredictionsEvents, ObservationList abnormalityData) throws Exception {
        ValueEvent dtEvent = null;
        // Starts at Integer.MAX_VALUE so that the first event found replaces it; the strict
        // comparison below keeps the earlier wrapper when two orders tie.
        int minOrder = Integer.MAX_VALUE;
        int offsetAdjustment = DSTChangePeriodDetector.getDSTOffset(timestamp);
        // Any nonzero offset marks the sample as lying in a DST change period.
        boolean isDSTChangePeriod = offsetAdjustment != 0;
        if (thresholdWrappers != null) {
            for (DTObjectWrapper wrapper : thresholdWrappers) {
                ValueEvent currentEvent = null;
                try {
                    // A wrapper that throws IllegalStateException is skipped entirely, so it also
                    // does not reach the setModified call at the end of the loop.
                    currentEvent = wrapper.check(resourceId, attributeId, getMetricKey(), timestamp,
                            value, strValue, abnormalityData);
                } catch (IllegalStateException ex) {
                    logger.warn("Threshold wrapper not evaluated ", ex);
                    continue;
                }
                // The wrapper's check has already run; the event is discarded only when
                // re-checking the value at the offset-shifted time finds no violation.
                if (isDSTChangePeriod && currentEvent != null && wrapper.checkForViolation(
                                    timestamp + offsetAdjustment, value) == null) {
                    currentEvent = null;
                    logger.debug("Dropping event due to TZ offset change.");
                }
                if (currentEvent != null) {
                    // KPI events get criticality 4, but a symptom definition found below overrides
                    // it with its own severity level.
                    if (isKpi) {
                        currentEvent.setKeyPerformanceIndicator(true);
                        currentEvent.setCriticality(4);
                    }
                    String symptomId = getSymptomDefinitionId(wrapper.getEventSubclass());
                    if (symptomId != null) {
                    currentEvent.setSymptomDefinitionId(symptomId);
                        SymptomDefinitionInfo sympDefInfo = SymptomDefinitionCache.getInstance()
                                .getSymptomDefinitionInfo(symptomId);
                        if (sympDefInfo != null) {
                            currentEvent.setCriticality(sympDefInfo.getSymptomDefinition().
                                getSeverity().getLevel());
                        }
                    }  
                    
                    // Example: if the wrappers of order 3 and order 1 both produce events, the
                    // order 1 event is the one kept.
                    if (minOrder > wrapper.getOrder()) {
                            dtEvent = currentEvent;
                            minOrder = wrapper.getOrder();
                    }
                }
                // Flagged for every wrapper that was evaluated, whether or not it produced an
                // event.
                setModified(true);
            }
        }
        // Both calls run on every sample, including when no wrapper produced an event and dtEvent
        // is null.
        setAttributeNameInViolation(dtEvent);
        processEvent(dtEvent, timestamp, newPredictionsEvents, getMetricKey());
    }

    /**
     * Fills in the MetricKey on the event's numeric violation when it is missing. A null event, a
     * missing or non-numeric violation, a violation that already has a key, or a null metric id
     * all return early.
     */
    void setAttributeNameInViolation(ValueEvent dtEvent) {
    	if (dtEvent == null) {
    		return;
    	}
    	Violation violation = dtEvent.getViolation();
    	if (violation == null) {
    		logger.error("Dt event without a violation. resourceId"+resourceId + " attribute:"+getMetricKey());
			return;
    	}
    	assert violation instanceof NumericViolation;
    	if (! (violation instanceof NumericViolation)) {
    		logger.error("Dt event violation not a numeric violation. resourceId"+ resourceId+ " attribute:"+getMetricKey());
    		return;
    	}
    	NumericViolation nviolation = (NumericViolation) violation;
    	if (nviolation.getMetricKey()!= null) {
    		return;
    	}
    	Integer metricId = nviolation.getMetricKeyId();
    	if (metricId == null) {
    		logger.warn("Dt event created without metric id. "+
					dtEvent.getMessageInfo()+ ", resourceId"+ resourceId + " attribute:"+getMetricKey());
			return;
    	}
                	
    	MetricKey metricKeyLocal = null;
    	// When attributeId is the invalid id, the comparison is against null, which a non-null
    	// metricId never matches, so the key comes from the metric key data service unless the id
    	// is -1.
    	if (metricId == (attributeId == CommonConstants.invalidAttrKeyId ? null: attributeId)) {
    		metricKeyLocal = getMetricKey();
    	} else if (metricId != -1) {
    		IMetricKeyDataService metricKeyDS = AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService();
    		metricKeyLocal = metricKeyDS.getMetricKeyById(metricId);
    	} 
    	// The violation is rebuilt with its own value, operator, threshold and id, now paired with
    	// the resolved key.
    	if (metricKeyLocal != null) {
    		dtEvent.setNumericViolation(nviolation.getValue(), nviolation.getOperator(), nviolation.getThreshold(), 
    										nviolation.getMetricKeyId(), metricKeyLocal);
    	}else {
        	logger.warn("Dt event created with null metric name. "+ dtEvent.getMessageInfo());
        }
	}

	/**
	 * Replays a stored violation's value through every wrapper during load, with no string value
	 * or abnormality data, and discards any events. The violation must be a NumericViolation, or
	 * the cast throws ClassCastException. No DST check is made and nothing is flagged modified.
	 */
	@Override
    public void checkThresholdWhileLoad(long timestamp, Violation violation) throws Exception {
    	 NumericViolation nviolation = (NumericViolation) violation;
		 if (thresholdWrappers != null) {
		     for (DTObjectWrapper wrapper : thresholdWrappers) {
		         try {
		             wrapper.check(resourceId, attributeId, getMetricKey(), timestamp, nviolation.getValue(), 
		                               null, null);
		         } catch (IllegalStateException ex) {
		             logger.warn("Threshold wrapper not evaluated ", ex);
		         }
		     }
		 }
    }
	
    @Override
    Set<String>  getAllSymptomDefIds() {
        return AlertSymptomAssignmentPartitionedCache.getInstance().
                getAllDTSymptomDefIds(resourceId, attributeId);
    }

    /**
     * Only computes the KPI flag from the resource's uuid, kind key and metric key; the loader
     * cache and isProperty are not used, and the result is always true.
     */
    @Override
    public boolean initializeAlarmCheckers(AnalyticsFastLoaderCache cache, 
                ResourceCache resourceCache, boolean isProperty) throws Exception {
        isKpi = isKpiAttribute(resourceCache.resourceUuid, 
                                resourceCache.resourceKindKey, getMetricKey());
        return true;
    }
    
    /**
     * Returns the DTObject of the first wrapper, or null when there are no wrappers.
     */
    public DTObject retrieveDTObject() {
        if (thresholdWrappers != null) {
            for (DTObjectWrapper wrapper : thresholdWrappers) {
                return wrapper.getDtObject();
            }
        }
        return null;
    }
    
    /**
     * Reconciles the wrappers with the subclasses a DTObject returns. Matching wrappers are
     * re-pointed and their keys removed from the returned map, unmatched ones are nulled and
     * compacted away, and a new wrapper is appended for each key left over. Example: wrappers for
     * subclasses 1 and 2 with returned keys 2 and 3 end as [wrapper 2, new wrapper 3].
     */
    public void cacheDTObject(DTObject dtObject) {
        int i, j;
        Map<Integer, Integer> returnedSubclasses = dtObject.getReturnedSubclasses();
        
        if (thresholdWrappers != null) {
            // j counts the slots set to null so that removeDtObjectWrappers can size the compacted
            // array.
            for (j = 0, i = 0; i < thresholdWrappers.length; i++) {
                DTObjectWrapper wrapper = thresholdWrappers[i];
                if (returnedSubclasses.containsKey(wrapper.getEventSubclass())) {
                    // Modify dtObject pointer
                    wrapper.setDtObject(dtObject);
                    returnedSubclasses.remove(wrapper.getEventSubclass());
                    setModified(true);
                } else {
                    // remove wrapper
                    thresholdWrappers[i] = null;
                    j++;
                    setModified(true);
                }
            }
            if (j != 0) {
                removeDtObjectWrappers(j);
            }
        }
        
        if (returnedSubclasses.size() > 0) {
            // Add wrappers for the remaining subclasses
            DTObjectWrapper[] dtObjectWrappers = new DTObjectWrapper[returnedSubclasses.size()];
            i = 0;
            for (Integer eventSubclass : returnedSubclasses.keySet()) {
                // The wrapper receives the DTObject, the subclass and the value mapped to that
                // subclass in the returned map.
                DTObjectWrapper wrapper = new DTObjectWrapper(dtObject, eventSubclass, 
                                                              returnedSubclasses.get(eventSubclass));
                dtObjectWrappers[i++] = wrapper;
                setModified(true);
            }
            addDTObjectWrappers(dtObjectWrappers);
        }
    }

    /**
     * Precondition: count equals the number of null slots. With any other count, the compacted
     * array is too small or keeps trailing nulls.
     */
    private void removeDtObjectWrappers(int count) {
        assert (thresholdWrappers != null): "thresholdWrappers cannot be null!";
        if (count == thresholdWrappers.length) {
            // remove all the wrappers
            thresholdWrappers = null;
        } else {
            DTObjectWrapper[] tmpThresholdsWrappers = 
                    new DTObjectWrapper[thresholdWrappers.length - count];
            // copy all of the original array to new array except the ones we want to remove
            for (int i = 0, j = 0; i < thresholdWrappers.length; i++) {
                if (thresholdWrappers[i] != null) {
                    tmpThresholdsWrappers[j++] = thresholdWrappers[i];
                }
            }
            thresholdWrappers = tmpThresholdsWrappers;
        }
    }

    /**
     * Appends after the existing wrappers, so their array positions and their precedence in ties
     * stay unchanged.
     */
    private void addDTObjectWrappers(DTObjectWrapper[] dtObjectWrappers) {
        if (thresholdWrappers == null) {
            thresholdWrappers = dtObjectWrappers;
        } else {
            int oldLength = thresholdWrappers.length;
            thresholdWrappers = Arrays.copyOf(thresholdWrappers, 
                                    thresholdWrappers.length + dtObjectWrappers.length);
            System.arraycopy(dtObjectWrappers, 0, thresholdWrappers, oldLength,  
                             dtObjectWrappers.length);
        }
        
    }
    
    @Override
    public boolean hasKICondition() {
        return this.isKpi;
    }
    
    /**
     * Stores the event on the first wrapper with the same event subclass. With no match nothing
     * changes and nothing is flagged modified.
     */
    @Override
    public void setWrapperEvent(ValueEvent event) {
        DTObjectWrapper dtObjectWrapper = null;
        if (thresholdWrappers != null) {
            for (DTObjectWrapper wrapper : thresholdWrappers) {
                if (wrapper.getEventSubclass() == event.getEventSubclass()) {
                    dtObjectWrapper = wrapper;
                    break;
                }
            }
        }
        
        if (dtObjectWrapper != null) {
            dtObjectWrapper.setEvent(event);
            setModified(true);
        }
        
        return;
    }
    
    /**
     * Clears the stored event on every wrapper; with no wrappers nothing is flagged.
     */
    @Override
    public void resetWrapperEvents() {
        if (thresholdWrappers != null) {
            for (DTObjectWrapper wrapper : thresholdWrappers) {
                wrapper.setEvent(null);
                setModified(true);
            }
        }
        
        return;
    }

    /**
     * Ignores the subtype and reports the same KPI flag as hasKICondition.
     */
    @Override
    public boolean hasKIConditionBySubClass(Integer subtype) {
        return this.isKpi;
    }
    
    /**
     * For class 7, only subclass 1 has a symptom, the smart alert symptom, and only while it is
     * assigned to this resource. Every other class looks up the DT symptom by resource, attribute
     * and subclass.
     */
    private String getSymptomDefinitionId(int eventSubclass) {
        if (eventClass == 7) {
            if (eventSubclass != 1) {
                return null;
            }
            String smartSymptomId = SymptomDefinitionCache.getInstance().getSmartAlertSymptomDefId();
            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(resourceId);
            if (resCache.getSymptomIdsAssigned().contains(smartSymptomId)) {
                return smartSymptomId;
            } else {
                return null;
            }
        }
        
        return AlertSymptomAssignmentPartitionedCache.getInstance().
                        getDTSymptomDefId(resourceId, attributeId, eventSubclass);
    }

    /**
     * Reports false and builds no composite checkers.
     */
    @Override
    public boolean initializeCompositeCheckers(AnalyticsFastLoaderCache cache,
            ResourceCache resourceCache) {
        //composite checkers are not created for dynamic threshold.
        return false;
    }

    /**
     * Unsupported here; every call throws NotImplementedException.
     */
    @Override
    public boolean getCompositeConditionState(int key, List<MetricViolation> violationList) {
        throw new NotImplementedException("getCompositeConditionState not implemented for DynamicThresholdManager");
    }

    /**
     * Unsupported here as well; every call throws NotImplementedException.
     */
    @Override
    public int getCompositeConditionStateLookup(EvaluationPlanLeaf leaf) {
        throw new NotImplementedException("getCompositeConditionStateLookup not implemented for DynamicThresholdManager");
    }

}
