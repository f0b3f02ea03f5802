/*
 * Filters alarm query results so a node returns only the alarms of resources for which
 * sharding.isBestResponder reports true. The constructor names four alarm-service methods for the
 * base delegator to filter, and getDataService picks the alarm data service bean. filterResult
 * routes a List or an AlarmSearchResult to the matching filter. Both filters work in two passes:
 * first one isBestResponder call per distinct resource ID, cached in a map, then an in-place
 * removal of the alarms whose resource got false.
 */
package com.vmware.vcops.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AlarmShardingServer extends DataServiceShardingDelegator<IAlarmDataService> {

    private final static Logger logger = Logger.getLogger( AlarmShardingServer.class );

    public AlarmShardingServer() {
        super( new HashSet<String>( Arrays.asList(
               "fetchByIdSet", "getAlarms", "getCanceledAlarms", "getAlarmsByResourceIDs" ) ) );
    }

    /**
     * Fetched once per server instance when it is built, and shared by both filters.
     */
    private ShardingGemfireFunctionExecutor sharding =
        ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();

    @Override
    protected SpringService.Beans.DataService getDataService() {

        return SpringService.Beans.DataService.ALARM;
    }
    
    @Override
    protected Object filterResult(Object data) throws Exception {
        
        // A value of any other type, including null, falls through to the warning and is returned
        // unchanged.
        if(data instanceof List) {
            return filterListResult((List<AlarmData>) data);
        }
        if(data instanceof AlarmSearchResult) {
            return filterAlarmSearchResult((AlarmSearchResult) data);
        }

        logger.warn( "could not filter requested data" );
        return data;
    }

    protected List<AlarmData> filterListResult( List<AlarmData> data ) throws Exception {
        
        Map<Integer, Boolean> isBestResponder = new HashMap<Integer, Boolean>();

        // Alarms for resources 7, 7 and 9 cause two isBestResponder calls, one for 7 and one for
        // 9, because the second 7 is found in the map.
        for(AlarmData datum : data)
        {
            Integer resourceId = datum.getResourceId().getInternalId();
            if( isBestResponder.containsKey( resourceId ) )
                continue;
            Boolean isBest = sharding.isBestResponder( resourceId );
            isBestResponder.put( resourceId, isBest );
        }

        // Removal goes through the iterator to avoid ConcurrentModificationException, and it
        // changes the caller's list, which must therefore be modifiable.
        Iterator<AlarmData> iter = data.iterator();
        while( iter.hasNext() ) {
            AlarmData datum = iter.next();
            if( !isBestResponder.get( datum.getResourceId().getInternalId() ) ) {
                iter.remove();
                logger.debug( "suppressing datum=" + datum);
            }
        }
        
        return data;
    }

    protected AlarmSearchResult filterAlarmSearchResult( AlarmSearchResult data ) throws Exception {
        
        Map<Integer, Boolean> isBestResponder = new HashMap<Integer, Boolean>();

        // Only the alarms list inside the result is pruned; the same AlarmSearchResult object is
        // returned with its other fields as they were.
        List<AlarmData> alarms = data.alarms;
        for(AlarmData datum : alarms )
        {
            Integer resourceId = datum.getResourceId().getInternalId();
            if( isBestResponder.containsKey( resourceId ) )
                continue;
            Boolean isBest = sharding.isBestResponder( resourceId );
            isBestResponder.put( resourceId, isBest );
        }

        Iterator<AlarmData> iter = alarms.iterator();
        while( iter.hasNext() ) {
            AlarmData datum = iter.next();
            if( !isBestResponder.get( datum.getResourceId().getInternalId() ) ) {
                iter.remove();
                logger.debug( "suppressing datum=" + datum);
            }
        }
        
        return data;
    }
}
