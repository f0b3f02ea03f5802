/*
 * Copies into the historical service the children of each resource as the inventory cache lists
 * them. start walks every resource id once and records the internal ids of its children. The
 * instance is also registered as an inventory change listener, so each later relationship change
 * re-reads the full child list of the changed resource. start and resync synchronize on the same
 * instance, and start does its pass only until one pass has completed.
 */
package com.vmware.vcops.controller.his;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.resource.IInventoryDataChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * Keeps the relationships of the historical inventory in step with the inventory: all of them at
 * start, then each change that the inventory reports.
 */
public final class HisRelationshipSyncer implements IInventoryDataChangeListener {

    private static final Logger logger = Logger.getLogger(HisRelationshipSyncer.class);

    private static final HisRelationshipSyncer instance = new HisRelationshipSyncer();

    private boolean started;

    private HisRelationshipSyncer() {
    }

    public static HisRelationshipSyncer getInstance() {
        return instance;
    }

    private static IResourceDataCachingService inventory() {
        return SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    private static IHistoricalDataService his() {
        return SpringService.getBean(SpringService.Beans.DataService.HISTORICAL, IHistoricalDataService.class);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        IResourceDataCachingService inventory = inventory();
        IHistoricalDataService his = his();
        int synced = 0;
        // Registered before the full pass, so a change made while the pass reads the inventory
        // still reaches resync instead of falling between the reading and the registration.
        inventory.addInventoryDataChangeListener(this);
        for (Integer resourceId : inventory.getAllResourceIds()) {
            XDBDocumentID id = inventory.getIdByIntegerId(resourceId);
            // Ids that the cache no longer maps to a document are skipped and are not counted in
            // the log line.
            if (id != null) {
                his.setChildren(resourceId, internalIds(inventory.getChildrenByUUID(id.getUUID())));
                synced++;
            }
        }
        started = true;
        logger.info("HIS relationships of " + synced + " resources synchronized");
    }

    private static Set<Integer> internalIds(List<XDBDocumentID> ids) {
        Set<Integer> result = new HashSet<Integer>();
        // A null child list gives an empty set, so a resource without children is recorded with no
        // children rather than null; e.g. children with internal ids 8 and 9 give {8, 9}.
        for (XDBDocumentID id : ids == null ? new java.util.ArrayList<XDBDocumentID>() : ids) {
            result.add(id.getInternalId());
        }
        return result;
    }

    /**
     * Records the children that the inventory now gives the resource; a change heard while start
     * runs is recorded after start has recorded its own reading.
     */
    private synchronized void resync(Integer resourceId) {
        XDBDocumentID id = inventory().getIdByIntegerId(resourceId);
        // A resource that the inventory no longer knows is recorded with null children.
        his().setChildren(resourceId, id == null ? null : internalIds(inventory().getChildrenByUUID(id.getUUID())));
    }

    @Override
    public void handleAddRelationship(Integer whose, Set<Integer> added) {
        // The handlers ignore the given change sets and rebuild the whole child list from the
        // inventory, so a repeated event writes the same result again.
        resync(whose);
    }

    @Override
    public void handleRemoveRelationship(Integer whose, Set<Integer> removed) {
        resync(whose);
    }

    @Override
    public void handleUpdateRelationship(Integer whose, Set<Integer> before, Set<Integer> after) {
        resync(whose);
    }

    @Override
    public String getName() {
        return "HisRelationshipSyncer";
    }
}
