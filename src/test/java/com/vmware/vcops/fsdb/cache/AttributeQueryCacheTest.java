package com.vmware.vcops.fsdb.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvarex.alive.common.util.SyncEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The resources that an attribute's query cache answers for. */
class AttributeQueryCacheTest {

    @Test
    void aResourceUnregisteredWhileItsLoadRunsIsNotCachedWhenTheLoadEnds() throws Exception {
        // the processor takes the load tasks and removals without running them
        QueryCacheProcessor processor = new QueryCacheProcessor(null, null) {
            @Override
            boolean scheduleCacheTask(int attrId, Set<Integer> resIds, SyncEvent monitor) {
                return true;
            }

            @Override
            void removeFromCache(int attrId, Set<Integer> resIds) {
            }
        };
        AttributeQueryCache cache = new AttributeQueryCache(7, processor);
        cache.registerResources(new HashSet<>(Arrays.asList(1, 2)));
        cache.unregisterResources(Collections.singleton(1));
        cache.onCacheCompleted(new HashSet<>(Arrays.asList(1, 2)), Collections.<Integer>emptySet());
        // only resource 2 is served from the cache; resource 1 is loaded again
        assertEquals(Collections.singleton(2), cache.registerResources(new HashSet<>(Arrays.asList(1, 2))));
    }
}
