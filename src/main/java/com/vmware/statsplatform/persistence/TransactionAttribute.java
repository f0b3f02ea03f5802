package com.vmware.statsplatform.persistence;

/**
 * Isolation asked of a transaction.
 */
public enum TransactionAttribute {
    SERIALIZABLE
}
