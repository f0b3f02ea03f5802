package com.vmware.statsplatform.activity.persistence.v2;

public class QueueId {
}
