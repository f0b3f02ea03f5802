package com.vmware.statsplatform.persistence;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

/**
 * Hears of an adapter kind whose describe metadata was stored.
 */
public interface AdapterKindDescribeListener {

    void update(AdapterKind adapterKind);
}
