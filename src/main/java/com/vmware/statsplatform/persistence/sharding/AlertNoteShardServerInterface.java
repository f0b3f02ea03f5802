package com.vmware.statsplatform.persistence.sharding;

public interface AlertNoteShardServerInterface extends EmbeddedShardServerInterface {
}
