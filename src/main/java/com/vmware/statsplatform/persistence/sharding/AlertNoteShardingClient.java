package com.vmware.statsplatform.persistence.sharding;


import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;

/**
 * The alert notes of all shards, each call going to the shards of the resources it is about.
 */
public class AlertNoteShardingClient extends EmbeddedShardingClient<Object> implements IAlertNoteDataService {

    /** The alert notes support of a shard ({@link AlertNoteShardingSupportServer}) as the other members call it. */
    public interface AlertNoteShardingSupport extends EmbeddedShardingSupportServerInterface {
    }

    public AlertNoteShardingClient() {
        super(AlertNoteShardServerInterface.class, AlertNoteShardingSupport.class);
    }
}
