package com.galvarex.alive.common.util;

/**
 * How a traversal spec selects the relations it follows.
 */
public enum TraversalFilterType {
    GENERIC_RELATION
}
