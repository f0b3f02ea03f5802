/*
 * Tests a resource's latest property or metric value against a rule's value condition and collects
 * the UUIDs of the resources that pass. matches picks where the value comes from based on the
 * rule's key, and shapes it as a string or a number to suit the condition type. doFilter applies
 * matches to each cache and can limit the output to a given UUID collection. Equality, hashing and
 * the text form all follow the wrapped rule alone.
 */
package com.vmware.vcops.analytics.customgroup;

import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.MetricPropertyRule;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.StringCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class ResourceMetricPropertyFilter implements ResourceFilter {

	private static final long serialVersionUID = 5152849848128770928L;
    public final MetricPropertyRule rule;
    
    public ResourceMetricPropertyFilter (MetricPropertyRule rule) {
        this.rule = rule;
    }

    public boolean matches (ResourceCache resCache) {
        Object tmpVal = null;
        // The condition type decides the form of the value: string conditions get text, and every
        // other condition gets the raw last value.
        boolean isString = false;
        if (this.rule.valueCondition instanceof StringCondition) {
            isString = true;
        }
        
        // Property keys read the property cache. Any other key is read as a metric from the
        // attribute cache that already exists.
        if (this.rule.metricKey.isProperty()) {
            PropertyCache tmpPropCache = resCache.getPropertyCache(this.rule.metricKey);
            if (tmpPropCache != null) {
                tmpVal = isString ? tmpPropCache.getLastStrValue() : tmpPropCache.getLastValue();
            }                        
        } else {
            AttributeCache tmpAttrCache = resCache.getExistingAttributeCache(this.rule.metricKey);
            if(tmpAttrCache != null){
                Double dblLastVal = tmpAttrCache.getLastValue();
                // A numeric last value is turned into text through AnalyticsEngine.getStringValue
                // for string conditions. A null last value stays null in both branches.
                tmpVal = (isString ? (dblLastVal != null ? AnalyticsEngine.getStringValue(dblLastVal.doubleValue()) : null) : dblLastVal);
            }
        }
        // When no cache exists for the key, tmpVal is still null here, so the condition alone
        // decides whether a missing value matches.
        return this.rule.valueCondition.matches(tmpVal);
    }

    public Collection<UUID> doFilter (Collection<ResourceCache> resCaches, Collection<UUID> existingUuids) {
        assert resCaches != null;
        List<UUID> result = new ArrayList<UUID>();
        for (ResourceCache resCache : resCaches) {
            // A null existingUuids means no restriction. Otherwise a resource must both match and
            // appear in that collection. The result is a list, so two caches with the same UUID
            // add it twice.
            if (matches(resCache) && (existingUuids == null || existingUuids.contains(resCache.getResourceUuid()))) {
                result.add(resCache.getResourceUuid());
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = obj == this;
        if (!result && obj instanceof ResourceMetricPropertyFilter) {
            ResourceMetricPropertyFilter oth = (ResourceMetricPropertyFilter)obj;
            result = this.rule.equals(oth.rule);
        }
        return result;
    }

    @Override
    public int hashCode () {
        return this.rule.hashCode();
    }

    @Override
    public String toString () {
        String result = "{MetricPropertyRule = " + this.rule + "}";
        return result;
    }
}
