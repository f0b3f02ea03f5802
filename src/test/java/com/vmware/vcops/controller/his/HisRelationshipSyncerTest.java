/*
 * Tests HisRelationshipSyncer.start copying the inventory's child relations into the historical
 * relationships region. Three active hosts are stored, and hosts 1 and 2 are both given host 3 as
 * a child. A listener on the historical region changes the inventory while start is still
 * recording, and the test expects that change, made to a parent recorded earlier, to end up in the
 * historical region too.
 */
package com.vmware.vcops.controller.his;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.his.HistoricalDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.junit.jupiter.api.Test;

/** The historical relationships follow the inventory's, from start on. */
class HisRelationshipSyncerTest {

    @Test
    void changeOfASyncedResourceWhileStartRunsIsRecorded() {
        // A standalone Geode member with no multicast, locators or JMX manager, closed in finally.
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").create();
        try {
            List<ResourceData> resources = new ArrayList<>();
            // Ids 1 to 3 match the int ids used as keys in the relation regions.
            for (int id = 1; id <= 3; id++) {
                resources.add(new ResourceData(new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), id),
                        new ResourceKey("host-" + id, "HostSystem", "VMWARE"), null, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false));
            }
            // The resources are stored before any relations are put.
            SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class).insertOrUpdateResources(resources);
            // Both parents share child 3, so either can be recorded first; the listener works from
            // the recorded order rather than fixed ids.
            ResourceCache.getRelationRegion(ResourceCache.CHILD_RELATION).put(1, new HashSet<>(Arrays.asList(3)));
            ResourceCache.getRelationRegion(ResourceCache.CHILD_RELATION).put(2, new HashSet<>(Arrays.asList(3)));
            // when start records the second parent, the first one, recorded already, gains a child
            List<Integer> recorded = new ArrayList<>();
            // Each create in the historical region adds its key to recorded, in the order start
            // writes them.
            PersistenceService.<Integer, Set<Integer>>getRegion(HistoricalDataService.RELATIONSHIPS_REGION).getAttributesMutator()
                    .addCacheListener(new CacheListenerAdapter<Integer, Set<Integer>>() {
                        @Override
                        public void afterCreate(EntryEvent<Integer, Set<Integer>> event) {
                            recorded.add(event.getKey());
                            // When the second parent is created, the first, already recorded,
                            // gains the second as an extra child in the inventory.
                            if (recorded.size() == 2) {
                                ResourceCache.getRelationRegion(ResourceCache.CHILD_RELATION).put(recorded.get(0),
                                        new HashSet<>(Arrays.asList(3, recorded.get(1))));
                            }
                        }
                    });

            // The assertion follows directly, so the test expects start to finish its copying
            // before returning.
            HisRelationshipSyncer.getInstance().start();

            // The first recorded parent must hold the child added mid-start, not the set it was
            // first copied with.
            assertEquals(new HashSet<>(Arrays.asList(3, recorded.get(1))),
                    PersistenceService.getRegion(HistoricalDataService.RELATIONSHIPS_REGION).get(recorded.get(0)));
        } finally {
            // Shutdown comes before closing the cache, and both run even when the assertion fails.
            SpringService.getInstance().shutdown();
            cache.close();
        }
    }
}
