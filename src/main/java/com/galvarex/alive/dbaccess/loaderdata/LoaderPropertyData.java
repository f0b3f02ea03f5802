/*
 * Describes a property to track by its metric key and whether its values are cached as numbers or
 * strings, along with the last value seen as text. Equality and hashing rest on the key and cache
 * type alone, so lastValue can change while an instance sits in a hash-based collection without
 * moving its entry.
 */
package com.galvarex.alive.dbaccess.loaderdata;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LoaderPropertyData implements Serializable {
	private static final long serialVersionUID = -4731358603936549190L;
	private final MetricKey property;
	private PropertyCacheType cacheType;
	private String lastValue;
	
	public enum PropertyCacheType {
        NUMERIC,
        STRING
	}
    
    public LoaderPropertyData(MetricKey name, PropertyCacheType type) {
		this.property = name;
		this.cacheType = type;
	}
	
	/**
	 * Copies field references, so the MetricKey instance is shared with the source object.
	 */
	public LoaderPropertyData (LoaderPropertyData data) {
		this.property = data.property;
		this.cacheType = data.cacheType;
		this.lastValue = data.lastValue;
	}
	
	/**
	 * Only NUMERIC and STRING map to a cache type; any other value type, or null, leaves cacheType
	 * null.
	 */
	public LoaderPropertyData(MetricKey metricKey, Constants.ValueTypeEnum valueType) {
		this.property = metricKey;
		if (valueType == Constants.ValueTypeEnum.NUMERIC) {
			this.cacheType = PropertyCacheType.NUMERIC;
		} else if (valueType == Constants.ValueTypeEnum.STRING) {
			this.cacheType = PropertyCacheType.STRING;
		}
	}
	
	public MetricKey getProperty() {
		return this.property;
	}
	    
	public PropertyCacheType getCacheType() {
		return this.cacheType;
	}

	public String getLastValue() {
		return lastValue;
	}

	public void setLastValue(String lastValue) {
		this.lastValue = lastValue;
	}
	
	@Override
	public int hashCode() {
		// HashCodeBuilder requires odd, non-zero seeds; lastValue is left out here to stay
		// consistent with equals.
		return new HashCodeBuilder(101, 103)
			.append(this.property)
			.append(this.cacheType)
			.toHashCode();
 	}
	
	@Override
 	public boolean equals(Object obj) {
		if(this == obj) {
			   return true;
			}
		if(obj instanceof LoaderPropertyData){
			LoaderPropertyData toCompare = (LoaderPropertyData) obj;
			EqualsBuilder builder = new EqualsBuilder()
				.append(this.property, toCompare.property)
				.append(this.cacheType, toCompare.cacheType);
			return builder.isEquals();
		}
 		
 		return false;
	}
	
    @Override
    public String toString() {
        return this.property != null ? this.property.toString() : "null";
    }
}
