/*
 * Shard-side server for alert notes. getDataService picks the alert-note data service bean that
 * the base delegator forwards calls to, and filterResult returns null whatever it is given.
 */
package com.vmware.vcops.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class AlertNoteShardingServer extends DataServiceShardingDelegator<IAlertNoteDataService> {

  private final static Logger logger = Logger.getLogger( AlertNoteShardingServer.class );

  public AlertNoteShardingServer() {
    super( new HashSet<>( Arrays.asList( "" ) ) );
  }

  private ShardingGemfireFunctionExecutor sharding =
          ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();

  @Override
  protected Object filterResult( Object data ) throws Exception {
    return  null;
  }

  @Override
  protected SpringService.Beans.DataService getDataService() {

    return SpringService.Beans.DataService.ALERT_NOTE;
  }
}
