/*
 * Base class for threshold managers tied to one metric of a resource. The metric is identified by
 * an attribute id, or by its metric key when that id is the invalid marker. The preload and load
 * methods follow one pattern: when dtEnabled is true they initialise alarm and composite checkers,
 * and then they always restore any active alarm, OR-ing the results. Subclasses supply the checker
 * initialisation and the threshold replay that preloadActiveAlarm calls.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Set;

public abstract class MetricThresholdManager extends ThresholdManager {

    /**
     * Equals CommonConstants.invalidAttrKeyId when the metric is known only by key;
     * preloadActiveAlarm then looks up the property event by key instead.
     */
    protected final int attributeId;
    private MetricKey metricKey;
    
    protected MetricThresholdManager(int resourceId, int attributeId, MetricKey attributeName) {
        super(resourceId);
        // At least one identifier must be usable: an invalid id together with a null key is
        // rejected.
        if(attributeId == CommonConstants.invalidAttrKeyId.intValue() && attributeName == null) {
            throw new IllegalArgumentException("Both Attribute id and name can not be null when creating a Threshold manager");
        }
        this.attributeId = attributeId;
        // The key is passed through MetricKeyReferences.getMetricKey here and again in readObject,
        // so deserialised instances get their key the same way as constructed ones.
        this.metricKey = MetricKeyReferences.getMetricKey(attributeName);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.metricKey = MetricKeyReferences.getMetricKey(metricKey);
	}
  
    

    @Override
    public boolean preloadThresholdsAndAlarm(AnalyticsFastLoaderCache cache,
            Boolean dtEnabled, ResourceCache resourceCache, boolean isProperty) {
        // The |= operator does not short-circuit, so the active alarm is preloaded even when
        // checker initialisation already returned true. A null dtEnabled counts as false.
        boolean retVal = false;
         try {
              if(dtEnabled != null &&  dtEnabled) {
                  
                  retVal |= initializeAlarmCheckers(cache,resourceCache,isProperty);
                  retVal |= initializeCompositeCheckers(cache, resourceCache);
              }
              retVal |= preloadActiveAlarm(cache, resourceCache);
          } catch (Exception e) {
              logger.error("Unable to load thresholds and alarms for resource "+ resourceId + " attribute " + attributeId 
                      + " attributeName " + metricKey + ". Message: ", e);
          }
          return retVal;
   }
   
    @Override
    public boolean loadThresholdsAndAlarm(Boolean dtEnabled, ResourceCache resourceCache, boolean isProperty) {
       boolean retVal = false;
        try {
            if(dtEnabled != null &&  dtEnabled) {
                // Follows the same flow as preloadThresholdsAndAlarm without a cache: null is
                // passed to the initialisers, and the active alarm comes from loadActiveAlarm.
                retVal |= initializeAlarmCheckers(null,resourceCache,isProperty);
                retVal |= initializeCompositeCheckers(null, resourceCache);
            } 
            retVal |= loadActiveAlarm(attributeId, metricKey, resourceCache);
        } catch (Exception e) {
        	logger.error("Unable to load thresholds and alarms for resource "+ resourceId + " attribute " + attributeId + " attributeName " + metricKey + ". Message: " + e, e);
        }
         return retVal;
   }

    @Override
    public boolean preloadActiveAlarm(AnalyticsFastLoaderCache cache, ResourceCache resCache) throws Exception {
       ValueEvent valueEvent = null;
       // The event is looked up by attribute id when that id is valid, and otherwise as a property
       // event by metric key, in both cases under this manager's eventClass.
       if ( attributeId != CommonConstants.invalidAttrKeyId.intValue() ) {
           valueEvent = cache.getValueEvent(resourceId, attributeId, eventClass);
       } else {
           valueEvent = cache.getPropertyValueEvent(resourceId, metricKey, eventClass);
       }

       if (valueEvent != null) {
           if(logger.isDebugEnabled()) {
               logger.debug("Active alarm present for resource:" + resourceId + " attibuteId: " + attributeId + " attributeName " + metricKey + " eventClass: " + eventClass);
           }
           // The stored violation is replayed at the event's start date before the event is
           // installed as the wrapper event and the active event.
           checkThresholdWhileLoad(valueEvent.getStartDate(), valueEvent.getViolation());
           setWrapperEvent(valueEvent);
           setActiveEvent(valueEvent);
       }
      // Returns true for any active event, including one that was set before this call, not only
      // one just found in the cache.
      return activeEvent != null;
    }
    
    @Override
    Set<String> getActiveSymptomDefIds(EventBase highestEvent) {
        
        if(highestEvent != null && highestEvent.getSymptomDefinitionId() != null && !highestEvent.getSymptomDefinitionId().isEmpty() )
            return Collections.singleton(highestEvent.getSymptomDefinitionId());
       else
            return Collections.emptySet();
    }
    
   
    public MetricKey getMetricKey() {
        return this.metricKey;
    }

}
