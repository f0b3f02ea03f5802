/*
 * Holds per-resource-kind overrides of a badge symptom id in a map from resource kind key to
 * symptom id, created lazily. The map stays null until the first addOverriddenSymptom call, and
 * readers treat null as empty. Equality depends only on the map.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BadgeSymptomRelation implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Map<ResourceKindKey, String> overriddenSymptoms;

    public BadgeSymptomRelation(BadgeSymptomRelation rel)
    {
        // Copies the source map, so the copy and the source can change independently. A null
        // source, or a source with no map, leaves this instance with a null map, the same as the
        // no-arg constructor.
        if(rel != null && rel.overriddenSymptoms != null)
        {
            overriddenSymptoms = new HashMap<ResourceKindKey, String>(rel.overriddenSymptoms);
        }
    }

    public BadgeSymptomRelation()
    {
    }

    String getBadgeSymptomRelation(ResourceKindKey resourceKindKey)
    {
        if(overriddenSymptoms == null)
        {
            return null;
        }
        return overriddenSymptoms.get(resourceKindKey);
    }

    /**
     * Returns the live map when one exists, so changes made through it reach this object; the
     * empty case is an immutable map.
     */
    public Map<ResourceKindKey, String> getOverriddenSymptoms()
    {
        if(overriddenSymptoms == null)
        {
            return Collections.emptyMap();
        }
        return overriddenSymptoms;
    }

    void addOverriddenSymptom(ResourceKindKey resourceKindKey, String symptomId)
    {
        if(overriddenSymptoms == null)
        {
            overriddenSymptoms = new HashMap<ResourceKindKey, String>();
        }
        overriddenSymptoms.put(resourceKindKey, symptomId);
    }

    /**
     * Removes only the first entry whose value equals the id, in map iteration order. If several
     * kinds override to the same symptom, the others stay. The return value says whether anything
     * was removed.
     */
    boolean removeOverriddenSymptom(String symptomId)
    {
        if(overriddenSymptoms == null || symptomId == null)
        {
            return false;
        }
        ResourceKindKey resKindToRemove = null;
        for(Map.Entry<ResourceKindKey, String> overriddenSymptom : overriddenSymptoms.entrySet())
        {
            if(overriddenSymptom.getValue().equals(symptomId))
            {
                resKindToRemove = overriddenSymptom.getKey();
                break;
            }
        }
        if(resKindToRemove != null)
        {
            overriddenSymptoms.remove(resKindToRemove);
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(31, 47).append(overriddenSymptoms).toHashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }

        if(!(obj instanceof BadgeSymptomRelation))
        {
            return false;
        }

        BadgeSymptomRelation other = (BadgeSymptomRelation)obj;
        // A null map and an empty one hash the same but are not equal, so a relation whose map was
        // filled and then emptied does not equal a fresh one.
        return new EqualsBuilder().append(overriddenSymptoms, other.overriddenSymptoms).isEquals();
    }
}
