/*
 * Narrows the resource property cache to subclasses that apply an incoming ResourcePropertyValue
 * and return the current one.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.ResourcePropertyValue;

public abstract class CommonPropertyCache extends CommonResourcePropertyCache {

	private static final long serialVersionUID = -2286960502143854993L;

    public CommonPropertyCache(int resourceId, ResourcePropertyValue propertyValue) {
        super(resourceId, propertyValue);
    }

    public abstract void update(ResourcePropertyValue propertyValue);

    public abstract ResourcePropertyValue getProperties();

}
