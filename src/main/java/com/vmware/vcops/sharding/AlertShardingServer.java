/*
 * Filters alert query results down to the alerts of resources for which sharding.isBestResponder
 * reports true. The constructor names six alert-service methods for the base delegator to filter,
 * and getDataService selects the alert data service bean. filterResult dispatches on the runtime
 * type: a List, a Map keyed by XDBDocumentID, or an AlertSearchResult. Each filter makes one
 * isBestResponder call per distinct resource ID and caches the answers. It then removes the
 * unwanted entries in place and returns the same object it was given.
 */
package com.vmware.vcops.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.AlertSearchResult;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AlertShardingServer extends DataServiceShardingDelegator<IAlertDataService> {

    private final static Logger logger = Logger.getLogger( AlertShardingServer.class );

    public AlertShardingServer() {
        super( new HashSet<String>( Arrays.asList(
               "fetchByIdSet", "getSuspendedAlerts", "getAllActiveAlerts", "getCanceledAlerts",
               "queryAlertsSortByProblem", "truncateCanceledAlertsWithRootCauses" ) ) );
    }

    /**
     * One executor per server instance, shared by all three filters.
     */
    private ShardingGemfireFunctionExecutor sharding =
        ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();

    @Override
    protected SpringService.Beans.DataService getDataService() {

        return SpringService.Beans.DataService.ALERT;
    }
    
    @Override
    protected Object filterResult(Object data) throws Exception {
        
        // The type checks run in order, and a value that matches none of the three, including
        // null, is logged and returned unfiltered.
        if(data instanceof List) {
            return filterListResult((List<AlertData>) data);
        }
        if(data instanceof Map) {
            // The cast is unchecked; only the keys are read, so the type of the values is never
            // tested here.
            return filterMapResult((Map<XDBDocumentID, Set<AlertData>>) data);
        }
        if(data instanceof AlertSearchResult) {
            return filterAlertSearchResult((AlertSearchResult) data);
        }

        logger.warn( "could not filter requested data" );
        return data;
    }

    protected Map<XDBDocumentID, Set<AlertData>> filterMapResult( Map<XDBDocumentID, Set<AlertData>> data ) throws Exception {
        
        Map<Integer, Boolean> isBestResponder = new HashMap<Integer, Boolean>();

        // The keys are document IDs and the resource ID is their internal ID, so two keys with the
        // same internal ID share one isBestResponder call.
        for(XDBDocumentID datum : data.keySet())
        {
            Integer resourceId = datum.getInternalId();
            if( isBestResponder.containsKey( resourceId ) )
                continue;
            Boolean isBest = sharding.isBestResponder( resourceId );
            isBestResponder.put( resourceId, isBest );
        }

        // Removing through the keySet iterator drops the whole map entry along with its alert set,
        // so the map must be modifiable.
        Iterator<XDBDocumentID> iter = data.keySet().iterator();
        while( iter.hasNext() ) {
            XDBDocumentID datum = iter.next();
            if( !isBestResponder.get( datum.getInternalId() ) ) {
                iter.remove();
                logger.debug( "suppressing datum=" + datum);
            }
        }
        
        return data;
    }

    protected List<AlertData> filterListResult( List<AlertData> data ) throws Exception {
        
        Map<Integer, Boolean> isBestResponder = new HashMap<Integer, Boolean>();

        // Alerts for resources 3, 5 and 3 cost two calls, because the second 3 is answered from
        // the map.
        for(AlertData datum : data)
        {
            Integer resourceId = datum.getResourceID().getInternalId();
            if( isBestResponder.containsKey( resourceId ) )
                continue;
            Boolean isBest = sharding.isBestResponder( resourceId );
            isBestResponder.put( resourceId, isBest );
        }

        Iterator<AlertData> iter = data.iterator();
        while( iter.hasNext() ) {
            AlertData datum = iter.next();
            // The first pass put every resource ID into the map, so no further isBestResponder
            // call is made while pruning.
            if( !isBestResponder.get( datum.getResourceID().getInternalId() ) ) {
                iter.remove();
                logger.debug( "suppressing datum=" + datum);
            }
        }
        
        return data;
    }

    protected AlertSearchResult filterAlertSearchResult( AlertSearchResult data ) throws Exception {
        
        Map<Integer, Boolean> isBestResponder = new HashMap<Integer, Boolean>();

        // Only the alerts list inside the result is pruned; its other fields are left as they
        // were.
        List<AlertData> alerts = data.alerts;
        for(AlertData datum : alerts )
        {
            Integer resourceId = datum.getResourceID().getInternalId();
            if( isBestResponder.containsKey( resourceId ) )
                continue;
            Boolean isBest = sharding.isBestResponder( resourceId );
            isBestResponder.put( resourceId, isBest );
        }

        Iterator<AlertData> iter = alerts.iterator();
        while( iter.hasNext() ) {
            AlertData datum = iter.next();
            if( !isBestResponder.get( datum.getResourceID().getInternalId() ) ) {
                iter.remove();
                logger.debug( "suppressing datum=" + datum);
            }
        }
        
        return data;
    }

}
