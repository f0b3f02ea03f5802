/*
 * Coordinates sharding for alerts together with their root causes and alert notes. lateInit lazily
 * fetches four collaborators: the alert and root-cause data services and their sharding clients.
 * The alert-note module is injected through setAlertNoteShardingModule and receives the matching
 * note call. mergeResources, copyResource, deleteResource and synchronizeOwn each work through
 * alerts, root causes and notes in a fixed order, so that module must be set before any of them
 * runs. Synchronization, rebalance and merge are all reported as supported.
 */
package com.vmware.vcops.sharding;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.statsplatform.persistence.sharding.AlertShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.AlertShardingSupportServer;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardingClient;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.geode.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertShardingModule extends EmbeddedShardingModule {
    private static final Logger logger = LoggerFactory.getLogger( AlertShardingModule.class );

    /**
     * Volatile, so the double-checked lazy set in lateInit publishes a fully built reference to
     * other threads.
     */
    private volatile IRootCauseDataService rootCauseService;
    private volatile EmbeddedShardingClient<RootCauseData> rootCauseShardingClient;
    /**
     * Must be set through setAlertNoteShardingModule before merge, copy, delete or synchronize
     * run, since neither init nor lateInit sets it.
     */
    private AlertNoteShardingModule alertNoteShardingModule;

    @Override
    public String getModuleName() {
        return "alert" + PlatformEnvironment.getShardInstanceName();
    }

    public void setAlertNoteShardingModule( AlertNoteShardingModule moduleBean ) {
      this.alertNoteShardingModule = moduleBean;
    }

    public void init( Cache cache, String shardName ) {
        this.server = (EmbeddedShardServerInterface) ShardingDelegator.createDelegate(
            new AlertShardingServer(),
            AlertShardServerInterface.class,
            IShardingServer.class
        );
        supportServer = new AlertShardingSupportServer();

    }

    @Override
    public void lateInit() {
        if ( this.service == null ) {
            synchronized( this ) {
                if ( this.service == null )
                    this.service = (IAlertDataService)
                        SpringService.getInstance().getBean( SpringService.Beans.DataService.ALERT );
            }
        }
        if ( this.shardingClient == null ) {
            synchronized ( this ) {
                if ( this.shardingClient == null ) {
                    this.shardingClient =
                        ((EmbeddedShardingClient) AnalyticsMain.analytics.getAlertShardingClient());
                }
            }
        }
        // copyResource, deleteResource and synchronize use the root-cause fields right after
        // lateInit, so they depend on this block and the next one.
        if ( this.rootCauseService == null ) {
            synchronized( this ) {
                if ( this.rootCauseService == null )
                    this.rootCauseService = (IRootCauseDataService)
                        SpringService.getInstance().getBean( SpringService.Beans.DataService.ROOT_CAUSE );
            }
        }
        if ( this.rootCauseShardingClient == null ) {
            synchronized ( this ) {
                if ( this.rootCauseShardingClient == null ) {
                    this.rootCauseShardingClient =
                        ((EmbeddedShardingClient<RootCauseData>) AnalyticsMain.analytics.getRootCauseShardingClient());
                }
            }
        }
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

    @Override
    public PlatformResult mergeResources( final int sourceResourceId, final int targetResourceId,
            final ResourceKey targetResourceKey ) {
    	final String funcName = "mergeResources";
    	PlatformResult result = new PlatformResult();
    	// A source ID of -1 returns a non-error result without doing any merge work.
    	if (sourceResourceId == -1) {
    		return result;
    	}

    	try {
    		lateInit();
            // The alert steps run before the note copy. An exception at any step skips the later
            // steps, including the note copy, and goes to the catch, which logs it and returns an
            // error result. Root causes are not merged here.
            shardingClient.cancelForMerge( targetResourceId );
    		shardingClient.copyAndUpdateResource(sourceResourceId, targetResourceId);
			alertNoteShardingModule.copyAndUpdateResource( sourceResourceId, targetResourceId );

    	} catch (Exception e) {

    		String msg = funcName + "failed to execute " + funcName + " : "
    						+ ExceptionUtils.getMessage(e);
    		logger.error(msg, e);
    		result = PlatformResult.createErrorResult(GenericResult.class, msg, e, null);
    	}
    	return result;
    }

    @Override
    public void copyResource( final Integer resourceId, String destShard ) throws Exception
    {
        lateInit();
        Validate.notEmpty( destShard, "destination shard name cannot be null" );
        // A same-shard request is skipped before any of the three kinds of data is copied.
        if ( this.shardName.equals( destShard ) ) {
            logger.warn( "synchronize {}: source and destination shard are the same: {}", resourceId, destShard );
            return;
        }
        // The order is alerts, then root causes, then notes, and the note module repeats its own
        // lateInit and shard checks. If the root-cause copy throws, the notes are not copied and
        // the exception reaches the caller.
        shardingClient.copyResource( resourceId, destShard );
        rootCauseShardingClient.copyResource( resourceId, destShard );
        alertNoteShardingModule.copyResource( resourceId, destShard );
    }

    @Override
    public void deleteResource( final Integer resourceId ) throws Exception {

        lateInit();
        // delete alert notes.
        alertNoteShardingModule.deleteResource( resourceId );
        // delete the alerts of the resource.
        int deleted = this.service.truncateByResource( resourceId );
        // delete root cause for the alerts.
        deleted += this.rootCauseService.truncateByResource( resourceId );
        // The total counts alerts and root causes only; the note module counts and logs its own
        // deletions.
        if ( deleted > 0) logger.info( "deleted " + deleted + " items as part of rebalance or shutdown" );
    }

    @Override
    public void synchronizeOwn( final int resourceId, String shardName ) throws Exception
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "synchronizeOwn( {}, {} )", shardName, resourceId );
        }
        // Notes are synchronized and reloadResource is called only when synchronize returns true,
        // which includes the same-shard case where nothing was synchronized.
        if ( synchronize( resourceId, shardName ) ) {
            alertNoteShardingModule.synchronizeOwn( resourceId, shardName );
            reloadResource( resourceId );
        }
    }

    private boolean synchronize( final int resourceId, String destShardName )
    {
        lateInit();
        Validate.notEmpty( destShardName, "destination shard name cannot be null" );
        if ( this.shardName.equals( destShardName ) ) {
            logger.warn( "synchronize {}: source and destination shard are the same: {}", resourceId, destShardName );
            // Returning true here means synchronizeOwn still calls the note module, which logs its
            // own same-shard warning and returns, and then reloads the resource.
            return true;
        }
        // Root causes are synchronized only after the alert synchronize reports true, and their
        // own result is not checked. A false from the alerts skips root causes, notes and the
        // reload.
        if ( this.shardingClient.synchronize( resourceId, destShardName ) ) {
            this.rootCauseShardingClient.synchronize( resourceId, destShardName );
            return true;
        }
        return false;
    }

}
