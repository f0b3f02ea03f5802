/*
 * Manages alert-note data on a shard. init builds the note shard server and the support server,
 * lateInit lazily fetches the alert-note data service and sharding client, and the copy, delete
 * and synchronize methods act on one resource's notes through them. Both support flags return
 * false. AlertShardingModule calls copyResource, copyAndUpdateResource, deleteResource and
 * synchronizeOwn on this module so that notes follow their alerts. Each copy, delete and
 * synchronize path calls lateInit first.
 */
package com.vmware.vcops.sharding;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;
import com.vmware.statsplatform.persistence.sharding.AlertNoteShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.AlertNoteShardingSupportServer;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardingClient;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import org.apache.commons.lang.Validate;
import org.apache.geode.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertNoteShardingModule extends EmbeddedShardingModule {
  private static final Logger logger = LoggerFactory.getLogger( AlertNoteShardingModule.class );

  @Override
  public String getModuleName() {
    return "alertnote" + PlatformEnvironment.getShardInstanceName();
  }

  public void init( Cache cache, String shardName ) {
    this.server = (EmbeddedShardServerInterface) ShardingDelegator.createDelegate(
            new AlertNoteShardingServer(),
            AlertNoteShardServerInterface.class,
            IShardingServer.class
    );
    supportServer = new AlertNoteShardingSupportServer();
  }

  public boolean supportsSynchronization() {
    return false;
  }

  public boolean supportsRebalance() {
    return false;
  }

  @Override
  public void lateInit() {
    // Check outside the lock to skip locking once set, and recheck inside so concurrent first
    // calls look the bean up only once.
    if ( this.service == null ) {
      synchronized( this ) {
        if ( this.service == null )
          this.service = (IAlertNoteDataService)
                  SpringService.getInstance().getBean( SpringService.Beans.DataService.ALERT_NOTE );
      }
    }
    if ( this.shardingClient == null ) {
      synchronized ( this ) {
        if ( this.shardingClient == null ) {
          this.shardingClient =
                  ((EmbeddedShardingClient) AnalyticsMain.analytics.getAlertNoteShardingClient());
        }
      }
    }
  }

  @Override
  public void copyResource( final Integer  resourceId, String destShard ) throws Exception {
    lateInit();
    // Validate.notEmpty throws IllegalArgumentException for a null or empty name, so a blank shard
    // name never reaches the client.
    Validate.notEmpty( destShard, "destination shard name cannot be null" );
    // A copy onto the shard this module already runs on is logged as a warning and skipped.
    if ( this.shardName.equals( destShard ) ) {
      logger.warn( "synchronize {}: source and destination shard are the same: {}", resourceId, destShard );
      return;
    }
    shardingClient.copyResource( resourceId, destShard );
  }

  /**
   * Called from AlertShardingModule.mergeResources; exceptions pass up to that caller, which turns
   * them into an error result.
   */
  public void copyAndUpdateResource( final int sourceResourceId, final int targetResourceId ) throws Exception {
    lateInit();
    shardingClient.copyAndUpdateResource( sourceResourceId, targetResourceId );
  }

  @Override
  public void deleteResource( final Integer  resourceId ) throws Exception {
    lateInit();
    // Notes are removed directly through the data service rather than the sharding client, and the
    // count is logged only when at least one item was removed.
    int deleted = this.service.truncateByResource( resourceId );
    if ( deleted > 0) logger.info( "deleted " + deleted + " items as part of rebalance or shutdown" );
  }

  @Override
  public void synchronizeOwn( final int resourceId, String shardName ) throws Exception {
    if ( logger.isDebugEnabled() )
    {
      logger.debug( "synchronizeOwn( {}, {} )", shardName, resourceId );
    }
    synchronize( resourceId, shardName );
  }

  /**
   * Applies the same checks as copyResource, but the boolean from shardingClient.synchronize is
   * discarded, so its caller cannot tell a skipped synchronize from one that ran.
   */
  private void synchronize( final int resourceId, String destShardName ) {
    lateInit();
    Validate.notEmpty( destShardName, "destination shard name cannot be null" );
    if ( this.shardName.equals( destShardName ) ) {
      logger.warn( "synchronize {}: source and destination shard are the same: {}", resourceId, destShardName );
      return;
    }
    shardingClient.synchronize( resourceId, destShardName );
  }
}
