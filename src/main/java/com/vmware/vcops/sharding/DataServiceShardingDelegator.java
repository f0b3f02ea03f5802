/*
 * Base for shard servers that forward calls to a data-service bean. Subclasses pick the bean
 * through getDataService, and getTarget looks it up lazily once and then returns the cached
 * instance. The set of method names is passed unchanged to ShardingDelegator.
 */
package com.vmware.vcops.sharding;

import com.vmware.statsplatform.persistence.IBasicDataService;
import com.vmware.statsplatform.persistence.SpringService;

import java.util.Set;

public abstract class DataServiceShardingDelegator<S extends IBasicDataService> extends ShardingDelegator<S> {

    private volatile S service;

    protected abstract SpringService.Beans.DataService getDataService();

    protected DataServiceShardingDelegator( Set<String> methodsToFilter ) {
        super( methodsToFilter );
    }

    @Override
    @SuppressWarnings("unchecked")
    protected S getTarget() {
        init();
        return service;
    }

    private void init() {
        // The volatile field and the recheck under the lock mean that concurrent first calls do
        // only one bean lookup.
        if ( this.service != null )
            return;

        synchronized( this ) {
            if ( this.service == null )
                this.service = (S) SpringService.getInstance().getBean( this.getDataService() );
        }
    }
}
