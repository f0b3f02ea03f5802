/*
 * Holds the relationship graph as two independent maps, parent id to child ids and child id to
 * parent ids. Callers fill them separately and must keep them consistent with each other. merge
 * copies the other result's entries in with putAll, so for an id present in both, the other side's
 * whole set replaces this one's instead of being united with it.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The relationships held in analytics' relationship cache, by resource internal id.
 */
public class RelationshipCacheResult extends PlatformResult {

    private static final long serialVersionUID = 4201817733291570127L;

    private final Map<Integer, Set<Integer>> parentToChildren = new HashMap<Integer, Set<Integer>>();

    private final Map<Integer, Set<Integer>> childToParents = new HashMap<Integer, Set<Integer>>();

    /**
     * Stores the given set object itself, replacing any set already held for that parent.
     */
    public void addParentToChild(Integer parentId, Set<Integer> childrenIds) {
        parentToChildren.put(parentId, childrenIds);
    }

    public void addChildToParent(Integer childId, Set<Integer> parentIds) {
        childToParents.put(childId, parentIds);
    }

    public Map<Integer, Set<Integer>> getParentToChildren() {
        return parentToChildren;
    }

    public Map<Integer, Set<Integer>> getChildToParents() {
        return childToParents;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof RelationshipCacheResult) {
            parentToChildren.putAll(((RelationshipCacheResult) other).parentToChildren);
            childToParents.putAll(((RelationshipCacheResult) other).childToParents);
        }
        super.merge(other);
    }
}
