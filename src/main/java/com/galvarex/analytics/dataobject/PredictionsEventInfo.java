/*
 * Turns incoming value events into predicted events by looking up each event's symptom in a
 * correlation cache keyed by symptom internal id. Each correlation found yields one
 * PredictorEvent, which is filed in a nested map from target resource id to attribute key id to a
 * set of events. The cache must be set before events are added, because addPredictionInfo does
 * nothing while it is empty. Results build up across calls until cleanPredictionsEvents empties
 * them.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.PredictorEvent;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PredictionsEventInfo implements Serializable
{
    private static final long serialVersionUID = -1343638590005456186L;

    /**
     * Maps a symptom document's internal id to the correlations that start from that symptom. Each
     * correlation names a second resource, attribute key and symptom, plus a time offset and a
     * probability.
     */
    private Map<Integer, List<A2AForAttribute>> correlationCache = new HashMap<Integer, List<A2AForAttribute>>();

    /**
     * Outer key is the correlated resource id (getResourceId2), inner key is its attribute key id
     * (getAttrKeyId2).
     */
    private Map<Integer, Map<Integer, Set<ValueEvent>>> predictionsEvents = new HashMap<Integer, Map<Integer, Set<ValueEvent>>>();

    public synchronized void addPredictionInfo(ValueEvent evt)
    {
        // With an empty cache, no event can match, so the method returns before reading the
        // event's symptom id.
        if (correlationCache.size() > 0)
        {
            XDBDocumentID symptomID = evt.getxSymptomID();
            // Events that carry no symptom id cannot be looked up and are dropped.
            if (symptomID == null)
                return;
            List<A2AForAttribute> correlationOfSymptom = correlationCache.get(symptomID.getInternalId());
            if (correlationOfSymptom != null)
            {
                for (A2AForAttribute correlation : correlationOfSymptom)
                {
                    // Example: if symptom 7 maps to two correlations, one aimed at resource 3
                    // attribute 5 and one at resource 3 attribute 9, the map becomes {3: {5: {p1},
                    // 9: {p2}}}.
                    PredictorEvent predictorAlarmInfo =
                            new PredictorEvent(evt,
                                    correlation.getResourceId2(), correlation.getAttrKeyId2(),
                                    correlation.getSymtom2(), correlation.getTimeOffSet(), correlation.getProbability());
                    Map<Integer, Set<ValueEvent>> predMapForResource = predictionsEvents.get(correlation.getResourceId2());
                    // Inner maps and sets are created on first use, so an empty structure is never
                    // stored.
                    if (predMapForResource == null)
                    {
                        predMapForResource = new HashMap<Integer, Set<ValueEvent>>();
                        predictionsEvents.put(correlation.getResourceId2(), predMapForResource);
                    }
                    Set<ValueEvent> predictions = predMapForResource.get(correlation.getAttrKeyId2());
                    if (predictions == null)
                    {
                        predictions = new HashSet<ValueEvent>();
                        predMapForResource.put(correlation.getAttrKeyId2(), predictions);
                    }
                    ((Set) predictions).add(predictorAlarmInfo);
                }
            }
        }
    }

    /**
     * A null argument is ignored and the current cache is kept. Otherwise the given map itself is
     * stored, not a copy.
     */
    public void setCorrelationCache(Map<Integer, List<A2AForAttribute>> correlationCache)
    {
        if (correlationCache != null)
        {
            this.correlationCache = correlationCache;
        }
    }

    /**
     * Returns the live map, so callers see later additions and the effect of
     * cleanPredictionsEvents.
     */
    public Map<Integer, Map<Integer, Set<ValueEvent>>> getPredictionsEvents()
    {
        return predictionsEvents;
    }

    public void cleanPredictionsEvents()
    {
        predictionsEvents.clear();
    }

    public boolean isPredictionsEventsExist()
    {
        return predictionsEvents.size() > 0;
    }
}
