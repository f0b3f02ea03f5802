/*
 * Wraps an AggregatableMetrics of child health attributes in a platform result so that partial
 * results can be combined through merge.
 */
package com.vmware.vcops.analytics.api.model.result;

import com.galvarex.analytics.dataobject.ResourceCache.AggregatableMetrics;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

public class ChildHealthAttributesResult extends PlatformResult{
    /**
     * Generated serial Id
     */
    private static final long serialVersionUID = 5076291390300722164L;
    /**
     * Starts non-null, so merge and the getter never find null here.
     */
    private AggregatableMetrics attr = new AggregatableMetrics();

    public ChildHealthAttributesResult() {
        super();
        
    }

    public ChildHealthAttributesResult(String errorMessage, PlatformTracer parentTracer) {
        super(errorMessage, parentTracer);
    }
    
    /**
     * @return the childHealthAttributes
     */
    public AggregatableMetrics getChildHealthAttributes() {
        // Returns the live object, so changes made by callers show up in this result.
        return this.attr;
    }
    
    /**
     * Other result types are ignored; otherwise the other attributes are folded in via
     * AggregatableMetrics.merge, and the base-class merge runs afterwards.
     */
    @Override
    public void merge(PlatformResult obj) {
        if(obj instanceof ChildHealthAttributesResult) {
            ChildHealthAttributesResult childHealth = (ChildHealthAttributesResult) obj;
            this.attr.merge(childHealth.attr);
            super.merge(childHealth);
        }
    }

}
