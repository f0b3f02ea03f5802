/*
 * Plugs alarm storage into embedded sharding. init builds the shard server and the support server,
 * lateInit lazily fetches the alarm data service and the alarm sharding client, and mergeResources
 * uses that client to fold one resource's alarms into another. All three support flags return
 * true, so this module takes part in synchronization, rebalance and resource merge. init and
 * lateInit fill fields inherited from EmbeddedShardingModule. mergeResources calls lateInit
 * itself, so the client is present even when nothing else has initialised it.
 */
package com.vmware.vcops.sharding;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.sharding.AlarmShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.AlarmShardingSupportServer;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardingClient;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.geode.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmShardingModule extends EmbeddedShardingModule {
    private static final Logger logger = LoggerFactory.getLogger( AlarmShardingModule.class );

    @Override
    public String getModuleName() {

        return "alarm" + PlatformEnvironment.getShardInstanceName();
    }

    public boolean supportsSynchronization() {

        return true;
    }

    public boolean supportsRebalance() {

        return true;
    }

    @Override
    public boolean supportMergeResource() {
        return true;
    }

    /**
     * The server field receives whatever ShardingDelegator.createDelegate builds from a new
     * AlarmShardingServer and the two server interfaces, and supportServer is replaced on every
     * call.
     */
    public void init( Cache cache, String shardName ) {
        this.server = (EmbeddedShardServerInterface) ShardingDelegator.createDelegate(
            new AlarmShardingServer(),
            AlarmShardServerInterface.class,
            IShardingServer.class
        );
        supportServer = new AlarmShardingSupportServer();
    }

    @Override
    public void lateInit() {
        // Each field is checked once outside the lock so later calls skip locking, and again
        // inside it so two threads racing on the first call do only one bean or client lookup.
        if ( this.service == null ) {
            synchronized( this ) {
                if ( this.service == null )
                    this.service = (IAlarmDataService)
                        SpringService.getInstance().getBean( SpringService.Beans.DataService.ALARM );
            }
        }
        if ( this.shardingClient == null ) {
            synchronized ( this ) {
                if ( this.shardingClient == null ) {
                    this.shardingClient =
                        ((EmbeddedShardingClient) AnalyticsMain.analytics.getAlarmShardingClient());
                }
            }
        }
    }

	/**
	 * Merges the open alarms of the source resource into the target resource.
	 * Open alarms of the target resource are canceled first.
	 *
	 * @param sourceResourceId - source resource id whose data need to be migrated to targetResourceId
	 * @param targetResourceId - target resource id where we are going to migrate source resource id's data
	 * @param targetResourceKey - resource Key
	 * @return PlatformResult
	 */
    @Override
    public PlatformResult mergeResources(final int sourceResourceId, final int targetResourceId,
            final ResourceKey targetResourceKey) {
        final String funcName = "mergeResources";
        PlatformResult result = new PlatformResult();
        // A source ID of -1 returns the new, non-error result at once, without calling lateInit or
        // touching either resource.
        if (sourceResourceId == -1) {
            return result;
        }

        try {
            lateInit();
            // If cancelForMerge throws, the copy below is skipped and the catch returns an error
            // result.
            shardingClient.cancelForMerge( targetResourceId );
            shardingClient.copyAndUpdateResource(sourceResourceId, targetResourceId);

        } catch (Exception e) {

            // Any exception, including one from lateInit, is logged with its stack trace and
            // turned into an error result, so callers learn of failures only through the returned
            // PlatformResult.
            String msg = funcName + "failed to execute " + funcName + " : "
                            + ExceptionUtils.getMessage(e);
            logger.error(msg, e);
            result = PlatformResult.createErrorResult(GenericResult.class, msg, e, null);
        }
        return result;
    }

}
