package com.galvarex.alive.common.util;

/**
 * Which relatives of a resource a hierarchy lookup returns.
 */
public enum HierarchyType {
    DIRECT_CHILDREN_ONLY, DESCENDANTS_ONLY, DIRECT_PARENTS_ONLY, ANCESTORS_ONLY
}
