/*
 * An immutable value that pairs a symptom id with an alert criticality. Equality and the hash code
 * use exactly these two fields, so instances work as keys in hash-based sets and maps, and the
 * class is serializable.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.adapter3.events.EventConstants;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class AllAllBadgeSymptom implements Serializable
{

    private static final long serialVersionUID = 1L;
    final String symptomId;
    final EventConstants.AlertCriticalityEnum severity;
    
    public AllAllBadgeSymptom(String symptomId, EventConstants.AlertCriticalityEnum severity)
    {
        this.symptomId = symptomId;
        this.severity = severity;
    }
    
    @Override
    public int hashCode()
    {
        // The fixed seeds 31 and 47 keep hashing consistent with equals; either field may be null.
        return new HashCodeBuilder(31, 47).append(symptomId).append(severity).toHashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        
        if(!(obj instanceof AllAllBadgeSymptom))
        {
            return false;
        }
        
        AllAllBadgeSymptom other = (AllAllBadgeSymptom)obj;
        return new EqualsBuilder().append(symptomId, other.symptomId).append(severity, other.severity).isEquals();
    }

}
