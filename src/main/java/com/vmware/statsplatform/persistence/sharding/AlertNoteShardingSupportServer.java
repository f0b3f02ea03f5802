package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;

/**
 * Moves the alert notes of a resource between shards, as {@link TruncatingShardingSupportServer} does.
 */
public class AlertNoteShardingSupportServer extends TruncatingShardingSupportServer implements AlertNoteShardingClient.AlertNoteShardingSupport {

    public AlertNoteShardingSupportServer() {
        super(SpringService.Beans.DataService.ALERT_NOTE);
    }
}
