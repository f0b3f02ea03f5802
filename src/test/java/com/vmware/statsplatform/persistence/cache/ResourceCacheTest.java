/*
 * Starts a lone Geode cache and writes one resource row under an old key through the resource data
 * service. It then updates the same document id to a new key and asks the local caching service
 * for the id behind each key. The new key must resolve to internal id 7, the one the document id
 * carries. The old key must no longer resolve, so the cache drops a stale key mapping on update
 * instead of only adding the new one. Spring is shut down before the cache closes.
 */
package com.vmware.statsplatform.persistence.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collections;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.junit.jupiter.api.Test;

/** The node's inventory cache: lookups by resource key follow the resource rows written to it. */
class ResourceCacheTest {

    @Test
    void renamedResourceIsNoLongerFoundByItsOldKey() {
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").create();
        try {
            IResourceDataService resources = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
            IResourceDataCachingService caching = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING,
                    IResourceDataCachingService.class);
            // Internal id 7 is the third argument; the random UUID keeps this row apart from any
            // other.
            XDBDocumentID id = new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), 7);
            ResourceKey oldKey = new ResourceKey("vm-old", "VirtualMachine", "VMWARE");
            ResourceKey newKey = new ResourceKey("vm-new", "VirtualMachine", "VMWARE");
            resources.insertOrUpdateResources(Collections.singletonList(
                    new ResourceData(id, oldKey, null, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false)));
            // Same document id with a new key, so this is an update of the row just inserted, not
            // a second resource.
            resources.update(new ResourceData(id, newKey, null, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false));

            assertEquals(Integer.valueOf(7), caching.getIdByResourceKey(newKey).getInternalId());
            assertNull(caching.getIdByResourceKey(oldKey));
        } finally {
            SpringService.getInstance().shutdown();
            cache.close();
        }
    }
}
