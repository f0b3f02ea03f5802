/*
 * Maps an integer attribute id to its TimeValue data point. addTimeValue is protected, so only
 * this package and subclasses can fill the map through it.
 */
package com.galvarex.alive.FSDB;

import java.util.HashMap;

public class AttributeLastValueReturnMap extends HashMap<Integer, TimeValue> {

    private static final long serialVersionUID = -4724661497767483880L;

    protected void addTimeValue(int attrID, TimeValue dataPoint){
        // Checked only when assertions are enabled. A later put for the same id replaces the
        // earlier point.
        assert(dataPoint != null);
        this.put(attrID, dataPoint);
    }
}
