package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CommonConstants.ResourceKindType;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.analytics.api.AnalyticsInternalClient;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.RelationshipManager;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

public class RelationshipCache {
    private static final Logger logger = Logger.getLogger(RelationshipCache.class);
    
    public static final class ResourceRelationshipInfo implements Serializable{
		private static final long serialVersionUID = 3854265303064536293L;

		public final UUID 							resUuid;
        public final ResourceKindKey 				resKindKey;
        public final ResourceKindType 				resKindType;
        private Set<UUID> 						parentsUuids;
        private Set<UUID> 						childrenUuids;

        public ResourceRelationshipInfo(UUID resUuid, ResourceKindKey resKindKey, ResourceKindType resKindType, Collection<UUID> parentsUuids, Collection<UUID> childrenUuids) {
            this.resUuid = resUuid;
            this.resKindKey = resKindKey;
            this.resKindType = resKindType;

            // Null or empty input leaves the field null. "No relatives" is stored as null, or as
            // an empty set after removals, and setSafeEquals treats both the same.
            if ((null != parentsUuids) && (!parentsUuids.isEmpty())) {
                this.parentsUuids = new HashSet<UUID>(parentsUuids);
            }

            if ((null != childrenUuids) && (!childrenUuids.isEmpty())) {
                this.childrenUuids = new HashSet<UUID>(childrenUuids);
            }
        }
        
        public Set<UUID> getParentsUuids() {
        	// A read-only view, or null when there are no parents. Callers must check for null.
        	return (parentsUuids != null) ? Collections.unmodifiableSet(parentsUuids) : null;
        }
        
        public Set<UUID> getChildrenUuids() {
        	return (childrenUuids != null) ? Collections.unmodifiableSet(childrenUuids) : null;
        }
        
        private boolean addToParentsUuids(UUID uuid) {
            if (parentsUuids == null) {
            	parentsUuids = new HashSet<UUID>();
            }
        	return parentsUuids.add(uuid);
        }
        
        private boolean addToParentsUuids(Collection<UUID> uuids) {
            if (parentsUuids==null) {
            	parentsUuids = new HashSet<UUID>();
            }
        	return parentsUuids.addAll(uuids);
        }

        private boolean removeFromParentsUuids(UUID uuid) {
            if (parentsUuids == null) {
            	return false;
            }
        	return parentsUuids.remove(uuid);
        }
        
        private boolean removeFromParentsUuids(Collection<UUID> uuids) {
            if (parentsUuids == null) {
            	return false;
            }
        	return parentsUuids.removeAll(uuids);
        }
        
        private boolean addToChildrenUuids(UUID uuid) {
            if (childrenUuids == null) {
            	childrenUuids = new HashSet<UUID>();
            }
        	return childrenUuids.add(uuid);
        }
        
        private boolean addToChildrenUuids(Collection<UUID> uuids) {
            if (childrenUuids == null) {
            	childrenUuids = new HashSet<UUID>();
            }
        	return childrenUuids.addAll(uuids);
        }

        private boolean removeFromChildrenUuids(UUID uuid) {
            if (childrenUuids == null) {
            	return false;
            }
        	return childrenUuids.remove(uuid);
        }
        
        private boolean removeFromChildrenUuids(Collection<UUID> uuids) {
            if (childrenUuids == null) {
            	return false;
            }
            return childrenUuids.removeAll(uuids);
        }

        /**
         * Detaches the current children set and hands it to the caller. Returns null if there were
         * none.
         */
        private Set<UUID> resetChildrenUuids() {
        	Set<UUID> tmp = childrenUuids;
            childrenUuids = null;
        	return tmp;
        }

        /**
         * Always return a copy of the object with its own parent and children sets, so the update can be performed on the cloned copy.
         */
        @Override
        public ResourceRelationshipInfo clone() {
            // The constructor copies both sets, so the clone shares no set with this instance.
            // Empty sets become null in the clone.
            return new ResourceRelationshipInfo(resUuid, resKindKey, resKindType, parentsUuids, childrenUuids);
        }
        
        @Override
        public int hashCode() {
        	// Hash is based on resUuid only.
        	return resUuid.hashCode();
        }
        
        @Override
        public boolean equals(Object other) {
        	if (this == other) {
        		return true;
        	}
        	if (!(other instanceof ResourceRelationshipInfo)) {
        		return false;
        	}
        	return resUuid.equals(((ResourceRelationshipInfo) other).resUuid);
        }
    }

    /**
     * Keyed by resource UUID. Methods here change an entry only by putting a new or cloned value.
     */
    private final Region<UUID, ResourceRelationshipInfo> relationships;
    
    
    /**
     * Filled by processRelationshipAction while a per-resource lock is held. Drained in FIFO order
     * by relationShipUpdateThread alone.
     */
    private final Queue<UpdateRelationshipTask> tasks = new ConcurrentLinkedQueue<UpdateRelationshipTask>();
    
    private final RelationshipUpdateThread relationShipUpdateThread = new RelationshipUpdateThread();

	/**
	 * Holds one binary semaphore per UUID that is currently locked or waited on. All reads and
	 * writes go through synchronized blocks on this map. The lock is not reentrant: calling a
	 * locking method for a UUID the thread already holds waits forever.
	 */
	private final Map<UUID , SemaphoreEx> relInfoSemaphores = new HashMap<UUID, SemaphoreEx>();

    /**
     * 
     * @param relationships
     */
    public RelationshipCache(Region<UUID, ResourceRelationshipInfo> relationships) {
		this.relationships = relationships;
		assert relationships != null;
		
		// The worker starts at once and processes queued tasks. Persistence sync stays off until
		// startSync is called.
		relationShipUpdateThread.start();
    }

    /**
     * 
     * Create a ResourceRelationshipInfo in the region.  If the specified resUuid's RelationshipInfo exists in the region, the existing one is returned.
     * 
     * Note: This call is synchronized by the resUuid.
     * 
     * @param resUuid
     * @param resKindKey
     * @param resKindType
     * @param uuidParents
     * @param uuidChildren
     * @param updateParentsChildren whether to queue updates of the related parents and children
     * @returns the created or existing ResourceRelationshipInfo; null if the lock could not be obtained
     */
    @SuppressWarnings("unchecked")
	public ResourceRelationshipInfo createRelaltioshipInfo(UUID resUuid, ResourceKindKey resKindKey, ResourceKindType resKindType, Collection<UUID> uuidParents, Collection<UUID> uuidChildren, boolean updateParentsChildren) {
		// lock returns false only when interrupted. In that case nothing is created and null is
		// returned.
		if (lock(resUuid)) {
			try {
		        ResourceRelationshipInfo resRelInfo = getRelaltioshipInfo(resUuid);
				if (resRelInfo == null) {
					resRelInfo = new ResourceRelationshipInfo(resUuid, AnalyticsEngine.getResourceKindKeyReference(resKindKey), resKindType, uuidParents, uuidChildren);
			    	if (updateParentsChildren) {
			            // Parents gain this resource as a child, and children gain it as a parent.
			            // These updates are only queued. They run later on the update thread,
			            // outside this resource's lock.
			            processRelationshipAction(UpdateRelationshipAction.ACTION_ADD_TO_CHILDREN, resRelInfo.getParentsUuids(), resUuid);
			            processRelationshipAction(UpdateRelationshipAction.ACTION_ADD_TO_PARENTS, resRelInfo.getChildrenUuids(), resUuid);
			        }

			        addToCache(resRelInfo);
					if (resRelInfo.resKindType == ResourceKindType.GROUP) {
						AnalyticsEngine.handleCustomGroupPolicyChanges(resRelInfo.getChildrenUuids());
					}
				}
				return resRelInfo;
			} finally {
				unlock(resUuid);
			}
		}
		return null;
	}

    /**
     * Returns null when no info is cached for resUuid or the lock was interrupted. The sync caller
     * treats null as "create it".
     */
    private ResourceRelationshipInfo updateRelationshipInfo(UUID resUuid, Set<UUID> uuidParents, Set<UUID> uuidChildren, boolean updateParentsChildren) {
    	if (lock(resUuid)) {
    		try {
    			boolean updated = false;
    			ResourceRelationshipInfo resRelInfo = getRelaltioshipInfo(resUuid);
    			if (resRelInfo != null) {
    				boolean parentsDifferent = !setSafeEquals(uuidParents, resRelInfo.parentsUuids);
    				boolean childrenDifferent = !setSafeEquals(uuidChildren, resRelInfo.childrenUuids);

    				if (parentsDifferent || childrenDifferent) {
						// Values read from the region are never mutated. Changes go to a clone,
						// which is then put back. When nothing differs, the cached instance itself
						// is returned.
						resRelInfo = resRelInfo.clone();
	            	}
	            	
    				if (parentsDifferent) {
	            		// Set difference, for example: cached {A,B} and wanted {B,C} give
	            		// parentsToAdd = {C} and parentsToRemove = {A}.
	            		Set<UUID> parentsToAdd = (uuidParents != null) ?  new HashSet<UUID>(uuidParents) : new HashSet<UUID>();
	                	if (resRelInfo.parentsUuids != null) {
	                		parentsToAdd.removeAll(resRelInfo.parentsUuids);
	                	}
	                	if (!parentsToAdd.isEmpty()) {
							if (logger.isInfoEnabled()) logger.info("Updating relationship cache for resource: " + resUuid + ", adding parents: " + parentsToAdd);
							updated = resRelInfo.addToParentsUuids(parentsToAdd);
							if (updateParentsChildren) {
								processRelationshipAction(UpdateRelationshipAction.ACTION_ADD_TO_CHILDREN, parentsToAdd, resUuid);
							}
	                	}
	                	
	                	Set<UUID> parentsToRemove = (resRelInfo.parentsUuids != null) ?  new HashSet<UUID>(resRelInfo.parentsUuids) : new HashSet<UUID>();
	                	if (uuidParents != null) {
	                		parentsToRemove.removeAll(uuidParents);
	                	}
	                	if (!parentsToRemove.isEmpty()) {
	    					if (logger.isInfoEnabled()) logger.info("Updating relationship cache for resource: " + resUuid + ", removing parents: " + parentsToRemove);
	    					updated = resRelInfo.removeFromParentsUuids(parentsToRemove);
	                		if (updateParentsChildren) {
	                			processRelationshipAction(UpdateRelationshipAction.ACTION_REMOVE_FROM_CHILDREN, parentsToRemove, resUuid);
							}
	                	}
	            	}
	            	
	            	if (childrenDifferent) {
	            		Set<UUID> childrenToAdd = (uuidChildren != null) ?  new HashSet<UUID>(uuidChildren) : new HashSet<UUID>();
	                	if (resRelInfo.childrenUuids != null)
	                		childrenToAdd.removeAll(resRelInfo.childrenUuids);
	                	if (!childrenToAdd.isEmpty()) {
							if (logger.isInfoEnabled()) logger.info("Updating relationship cache for resource: " + resUuid + ", adding children: " + childrenToAdd);
	    					updated = resRelInfo.addToChildrenUuids(childrenToAdd);
	    					if (updateParentsChildren) {
	    						processRelationshipAction(UpdateRelationshipAction.ACTION_ADD_TO_PARENTS, childrenToAdd, resUuid);
	    					}
	                	}

	                	Set<UUID> childrenToRemove = (resRelInfo.childrenUuids != null) ?  new HashSet<UUID>(resRelInfo.childrenUuids) : new HashSet<UUID>();
	                	if (uuidChildren != null) {
	                		childrenToRemove.removeAll(uuidChildren);
	                	}
	                	if (!childrenToRemove.isEmpty()) {
	    					if (logger.isInfoEnabled()) logger.info("Updating relationship cache for resource: " + resUuid + ", removing children: " + childrenToRemove);
	    					updated = resRelInfo.removeFromChildrenUuids(childrenToRemove);
	        				if (updateParentsChildren) {
	        					processRelationshipAction(UpdateRelationshipAction.ACTION_REMOVE_FROM_PARENTS, childrenToRemove, resUuid);
	                		}
	                	}
	            	}
	            	
	            	if (updated) {
						updateInCache(resRelInfo);
	            	}

					// The group handler runs whenever either set differed, including when only the
					// parents changed.
					if (parentsDifferent || childrenDifferent) {
						if (resRelInfo.resKindType == ResourceKindType.GROUP) {
							AnalyticsEngine.handleCustomGroupPolicyChanges(resRelInfo.getChildrenUuids());
						}
					}
    			}
				return resRelInfo;
    		} finally {
				unlock(resUuid);
			}
		}
		return null;
    }

	/**
	 * Null and empty count as equal. Examples: (null, {}) is true, ({A}, null) is false, and ({A},
	 * {A}) is true.
	 */
	private boolean setSafeEquals(Set<?> set1, Set<?> set2) {
		return (set1 != null && !set1.isEmpty()) ? set1.equals(set2) : (set2 == null || set2.isEmpty());
	}

    /**
     * 
     * Sets children for resource's RelationshipInfo in the region.
     * This causes any old children relationship to be deleted.
     * 
     * Note: This call is synchronized by the resUuid.
     * 
     * @param resUuid
     * @param children
     * @param updateParentsChildren whether to queue updates of the related children
     */
    @SuppressWarnings("unchecked")
	public void setChildren(UUID resUuid, Collection<UUID> children, boolean updateParentsChildren) {
		if (lock(resUuid)) {
			try {
				// Children are always reset and rebuilt. Removal tasks for every old child are
				// queued before addition tasks for every new child. The queue is FIFO with a
				// single consumer, so a child in both sets ends up with this resource as a parent
				// again.
				ResourceRelationshipInfo resRelInfo = cloneRelaltioshipInfo(resUuid); /* always clone to be consistent with other resources in the region */
				if (resRelInfo != null) {
		        	Set<UUID> childrenToRemove = resRelInfo.resetChildrenUuids();
		        	if (updateParentsChildren) {
			        	processRelationshipAction(UpdateRelationshipAction.ACTION_REMOVE_FROM_PARENTS, childrenToRemove, resUuid);
		        	}
		        	if (resRelInfo.resKindType == ResourceKindType.GROUP) {
						// The group handler is called twice: once with the old children, once with
						// the new ones.
						AnalyticsEngine.handleCustomGroupPolicyChanges(childrenToRemove);
					}
		        	
		            if (children != null) {
		                for (UUID uuid : children) {
		                	resRelInfo.addToChildrenUuids(uuid);
		                }
		            }
		            if (updateParentsChildren) {
		            	processRelationshipAction(UpdateRelationshipAction.ACTION_ADD_TO_PARENTS, children, resUuid);
		            }

		            updateInCache(resRelInfo);
					if (resRelInfo.resKindType == ResourceKindType.GROUP) {
						AnalyticsEngine.handleCustomGroupPolicyChanges(resRelInfo.getChildrenUuids());
					}
				}
			} finally {
				unlock(resUuid);
			}
		}
    }

    /**
     * 
     * Adds or removes children of the resource's RelationshipInfo.  The RelationshipInfo
     * is cloned and the clone is updated and put back into the region.
     * If the resource's ResourceRelationshipInfo doesn't exist in the region, nothing is done.
     * 
     * Note: This call is synchronized by the resUuid.
     * 
     * @param resUuid
     * @param children
     * @param add
     * @param updateParentsChildren whether to queue updates of the related children
     */
    @SuppressWarnings("unchecked")
	public void addRemoveChildren(UUID resUuid, Collection<UUID> children, boolean add, boolean updateParentsChildren) {
		if (lock(resUuid)) {
			try {
		        /* always clone to be consistent with other resources in the region */
				ResourceRelationshipInfo resRelInfo = cloneRelaltioshipInfo(resUuid);
				if (resRelInfo != null) {
					// children must not be null. changes ends up holding only the UUIDs whose
					// membership really changed, so queued tasks and the group handler see only
					// effective changes. Example: adding {A,B} when A is already a child gives
					// changes = {B}.
					Set<UUID> changes = new HashSet<UUID>(children);
					
					for (UUID uuid : children) {
		            	if (add ? !resRelInfo.addToChildrenUuids(uuid) : !resRelInfo.removeFromChildrenUuids(uuid)) {
		            		changes.remove(uuid);
		            	}
		            }

					if (!changes.isEmpty()) {
						updateInCache(resRelInfo);
		                
		            	if (updateParentsChildren) {
			            	processRelationshipAction(add ? UpdateRelationshipAction.ACTION_ADD_TO_PARENTS : UpdateRelationshipAction.ACTION_REMOVE_FROM_PARENTS, changes, resUuid);
		            	}

			            if (resRelInfo.resKindType == ResourceKindType.GROUP) {
			            	AnalyticsEngine.handleCustomGroupPolicyChanges(changes);
						}
					}
	            }
			} finally {
				unlock(resUuid);
			}
		}
    }

    /**
     * 
     * Remove the ResourceRelationshipInfo from the region and optionally queue updates of
     * the parents and children that reference the removed ResourceRelationshipInfo.
     * 
     * Note: This call is synchronized by the resUuid.
     * 
     * @param resUuid
     * @param updateParentsChildren whether to queue updates of the related parents and children
     */
    @SuppressWarnings("unchecked")
	public void removeRelaltioshipInfo(UUID resUuid, boolean updateParentsChildren) {
		if (lock(resUuid)) {
			try {
		        ResourceRelationshipInfo resRelInfo = getRelaltioshipInfo(resUuid);
		        if (resRelInfo != null) {
		        	if (updateParentsChildren) {
			            // The views are copied by processRelationshipAction, so the queued tasks
			            // do not depend on this info object after its removal.
			            processRelationshipAction(UpdateRelationshipAction.ACTION_REMOVE_FROM_PARENTS, resRelInfo.getChildrenUuids(), resUuid);
			            processRelationshipAction(UpdateRelationshipAction.ACTION_REMOVE_FROM_CHILDREN, resRelInfo.getParentsUuids(), resUuid);
		        	}

		            removeFromCache(resRelInfo);
					if (resRelInfo.resKindType == ResourceKindType.GROUP) {
						AnalyticsEngine.handleCustomGroupPolicyChanges(resRelInfo.getChildrenUuids());
					}
		        }
			} finally {
				unlock(resUuid);
			}
		}
    }
    
    /**
     * 
     * Find a bounded matched resources (max depth = 10) created up/down from the relationship list of the
     * specified resource UUID, returned as a map of ResourceKindKey to set of UUIDs.
     * If the depth parameter is null, less than 1 or greater than 10, the depth will default to max depth of 10.
     *
     * @param resUuid
     * @param searchParentsChldren
     * @param maxDepth
     * @return
     */
	public Map<ResourceKindKey, Set<UUID>> findResourceRelativeMap(UUID resUuid, boolean searchParentsChldren, Integer maxDepth) {
		// If maxDepth is null, less than 1 or greater than 10, use 10.
		int searchMaxDepth = ((maxDepth != null) && (maxDepth > 0) && (maxDepth <= 10)) ? maxDepth : 10;

    	Map<ResourceKindKey, Set<UUID>> matchedResourceMap = new HashMap<ResourceKindKey, Set<UUID>>();
    	ResourceRelationshipInfo relInfo = getRelaltioshipInfo(resUuid);
    	if(relInfo != null) {
    		// The walk starts at depth 0. The start resource itself is not added unless a cycle
    		// leads back to it.
    		getMatchedResourceMap(relInfo, searchParentsChldren, searchMaxDepth, 0, matchedResourceMap);
    	}

    	return matchedResourceMap;
    }

    /**
     * Find a bounded matched resources (max depth = 10) created up/down from the relationship list of the
     * specified resource UUID.
     * If the depth parameter is null, less than 1 or greater than 10, the depth will default to max depth of 10.
     * @param resUuid
     * @param filterByResKindKey the filter using resource kind (null means no filter)
     * @param searchParentsChildren the search upward/downward relationship tree
     * @param maxDepth the max bounded depth for search
     * @return
     */
    public Set<UUID> findResourceRelatives(UUID resUuid, ResourceKindKey filterByResKindKey,  boolean searchParentsChildren, Integer maxDepth) {
    	
    	return findResourceRelativesByResourceKinds(resUuid, filterByResKindKey != null ? Collections.singleton(filterByResKindKey) : null, null, searchParentsChildren, maxDepth);
    }

   /**
     * Find a bounded matched resources (max depth = 10) created up/down from the relationship list of the
     * specified resource UUID.
     * If the depth parameter is null, less than 1 or greater than 10, the depth will default to max depth of 10.
     * @param resUuid
     * @param filterByResKindKey the filter using resource kind (null means no filter)
     * @param excludeResource the resource to exclude from searching
     * @param searchParentsChildren the search upward/downward relationship tree
     * @param maxDepth the max bounded depth for search
     * @return
     */
    public Set<UUID> findResourceRelatives(UUID resUuid, ResourceKindKey filterByResKindKey, UUID excludeResource, boolean searchParentsChildren, Integer maxDepth) {
        
    	return findResourceRelativesByResourceKinds(resUuid, filterByResKindKey != null ? Collections.singleton(filterByResKindKey) : null, excludeResource != null ? Collections.singleton(excludeResource) : null, searchParentsChildren, maxDepth);
    }

    /**
     * Find a bounded matched resources (max depth = 10) created up/down from the relationship list of the
     * specified resource UUID.
     * If the depth parameter is null, less than 1 or greater than 10, the depth will default to max depth of 10.
     * @param resUuid
     * @param filterByResKindKeys the filter using resource kind (null means no filter)
     * @param excludedResources
     * @param searchParentsChildren the search upward/downward relationship tree
     * @param maxDepth the max bounded depth for search
     * @return
     */
    public Set<UUID> findResourceRelativesByResourceKinds(UUID resUuid, Set<ResourceKindKey> filterByResKindKeys, Set<UUID> excludedResources,  boolean searchParentsChildren, Integer maxDepth) {
    	// If maxDepth is null, less than 1 or greater than 10, use 10.
    	int searchMaxDepth = (maxDepth != null && maxDepth > 0 && maxDepth <= 10) ? maxDepth : 10;

        // A TreeSet, so the returned UUIDs come back in UUID order.
        Set<UUID> setResult = new TreeSet<UUID>();
        
        // If the start resource is excluded, the result is empty.
        if (excludeResource(resUuid, excludedResources)){
        	return setResult;
        }
        
        ResourceRelationshipInfo relInfo = getRelaltioshipInfo(resUuid);
        if(relInfo != null) {
        	getMatchedResources(relInfo, filterByResKindKeys, excludedResources, searchParentsChildren, searchMaxDepth, 0, setResult);
        }
        
        return setResult;
    }

    /**
     * Find all the resources in relationships cache with the specified resource kind key.
     * 
     * @param resKndKey the filter using resource kind (null matches all resource kinds)
     * @return the set of resources having the provided resource kind that are in the relationship cache
     */
    public Set<UUID> findResourcesByResKind(ResourceKindKey resKndKey) {
    	return findResourcesByResKinds(resKndKey != null ? Collections.singleton(resKndKey) : null);
    }

    /**
     * Find all the resources in relationships cache with the specified resource kind keys.
     * 
     * @param resKndKeys the filter using the set of resource kinds (null matches all resource kinds)
     * @return the set of resources having the provided set of resource kinds that are in the relationship cache
     */
    public Set<UUID> findResourcesByResKinds(Set<ResourceKindKey> resKndKeys) {
    	
    	Set<UUID> result = new TreeSet<UUID>();
     	Collection<ResourceRelationshipInfo> infos = getAllRelaltioshipInfos();
    	for(ResourceRelationshipInfo info : infos) {
    		if(resKndKeys != null) {
    			if(!resKndKeys.contains(info.resKindKey)) {
    				continue;
    			}
    		}
    		result.add(info.resUuid);
    	}

    	return result;
    }

    /**
     * 
     * Find a matched resource created up/down from the relationship list of the
     * specified resource UUID.
     * 
     * @param relInfo
     * @param filterByResKindKeys
     * @param excludedResources
     * @param searchParentsChildren
     * @param maxDepth
     * @param curDepth
     * @param matchedResources
     */
    private void getMatchedResources(ResourceRelationshipInfo relInfo, Set<ResourceKindKey> filterByResKindKeys, Set<UUID> excludedResources, boolean searchParentsChildren, int maxDepth, int curDepth, Set<UUID> matchedResources) {    	
        if (relInfo != null) {
        	// true walks upward through parents, false walks downward through children.
        	Set<UUID> relatedRes = searchParentsChildren ? relInfo.getParentsUuids() : relInfo.getChildrenUuids();
            if (relatedRes != null) {
            	// Depth counts levels. The direct relatives of the start resource are at depth 1.
            	// With maxDepth 2, results reach grandparents or grandchildren.
            	curDepth++;
                for (UUID uuid : relatedRes) {
                	
                	// Excluded resources are neither returned nor walked through.
                	if (excludeResource(uuid, excludedResources)){
                		continue;
                	}
                	
                	// Relatives with no cached info are skipped and not walked through.
                	ResourceRelationshipInfo info = getRelaltioshipInfo(uuid);
                	if (info != null) {
                		if (filterByResKindKeys == null || filterByResKindKeys.contains(info.resKindKey)) {
                			// A matched resource is expanded only at its first visit. A second
                			// path to it is cut here. Resources that do not match the filter are
                			// walked through without being recorded, so they can be walked again
                			// along another path, up to maxDepth.
                			if (matchedResources.add(info.resUuid)) {
                				// added
                			} else {
                				// not added, skip
                				continue;
                			}
                		} 
                		// continue if max depth not reached
                		if(curDepth < maxDepth) {
                			getMatchedResources(info, filterByResKindKeys, excludedResources, searchParentsChildren, maxDepth, curDepth, matchedResources);
                		}                    			
                	}
                }
            }
        }
    }
    
    private static boolean excludeResource(UUID resourceUUID, Set<UUID> excludedResources) {
    	return excludedResources!=null && excludedResources.contains(resourceUUID);
	}

	/**
     * 
     * Find a matched resource created up/down from the relationship list of the
     * specified resource UUID.
     * 
     * @param relInfo
     * @param searchParentsChldren
     * @param matchedResourceMap
     */
    private void getMatchedResourceMap(ResourceRelationshipInfo relInfo, boolean searchParentsChldren, int maxDepth, int curDepth, Map<ResourceKindKey, Set<UUID>> matchedResourceMap) {
    	if(relInfo != null) {
        	Set<UUID> relatedRes = searchParentsChldren ? relInfo.getParentsUuids() : relInfo.getChildrenUuids();
            if (relatedRes != null) {
            	curDepth++;
                for (UUID uuid : relatedRes) {
                	// No visited set here. A resource reached by several paths is walked again
                	// each time, and a cycle is cut only by maxDepth.
                	ResourceRelationshipInfo info = getRelaltioshipInfo(uuid);
                	if (info != null) {
                    	Set<UUID> matchedRscs = matchedResourceMap.get(info.resKindKey);
                		if (matchedRscs == null) {
                			matchedRscs = new HashSet<UUID>();
                			matchedResourceMap.put(info.resKindKey, matchedRscs);
                		}
                    	matchedRscs.add(uuid);
                		// continue if max depth not reached
                		if(curDepth < maxDepth) {
                			getMatchedResourceMap(info, searchParentsChldren, maxDepth, curDepth, matchedResourceMap);
                		}                    			
                	}
                }
        	}
        }
    }
    
    /**
     * 
     * Groups relations by resourcekind (moving up by the related by specified boolean)
     * 
     * @param resUuid
     * @param filterByResKindKeys
     * @param searchParentsChildren
     * @param maxDepth
     * @return
     */
	public Map<ResourceKindKey, Set<UUID>> groupRelationsByKind(UUID resUuid, Set<ResourceKindKey> filterByResKindKeys, boolean searchParentsChildren, Integer maxDepth) {
		// If maxDepth is null, less than 1 or greater than 10, use 10.
		int searchMaxDepth = ((maxDepth != null) && (maxDepth > 0) && (maxDepth <= 10)) ? maxDepth : 10;
		
		ResourceRelationshipInfo relInfo = getRelaltioshipInfo(resUuid);
    	Map<ResourceKindKey, Set<UUID>> mapRelatives = new HashMap<ResourceKindKey, Set<UUID>>();
    	if(relInfo != null) {
    		groupRelationsByKind(relInfo, filterByResKindKeys, searchParentsChildren, searchMaxDepth, 0, mapRelatives);
    	}

    	return mapRelatives;
	}

	/**
     * 
     * Group relations found by resource kind. A newly matched resource is not searched further.
     * 
     * @param relInfo
     * @param filterByResKindKeys
     * @param searchParentsChildren
     * @param maxDepth
     * @param curDepth
     * @param matchedResourceMap
     */
    private void groupRelationsByKind(ResourceRelationshipInfo relInfo, Set<ResourceKindKey> filterByResKindKeys, boolean searchParentsChildren, int maxDepth, int curDepth, Map<ResourceKindKey, Set<UUID>> matchedResourceMap) {    	
        if (relInfo != null) {
        	Set<UUID> relatedRes = searchParentsChildren ? relInfo.getParentsUuids() : relInfo.getChildrenUuids();
            if (relatedRes != null) {
            	curDepth++;
                for (UUID uuid : relatedRes) {
                	ResourceRelationshipInfo info = getRelaltioshipInfo(uuid);
                	if (info != null) {
                		// A newly matched resource stops the walk on that branch. Non-matching or
                		// already-recorded resources are walked through. Example: for start S with
                		// child X and grandchild Y, both of kind K, the filter {K} returns only X.
                		if (filterByResKindKeys == null || filterByResKindKeys.contains(info.resKindKey)) {
                    		Set<UUID> matchedRscs = matchedResourceMap.get(info.resKindKey);
                    		if (matchedRscs == null) {
                    			matchedRscs = new HashSet<UUID>();
                    			matchedResourceMap.put(info.resKindKey, matchedRscs);
                    		}
                    		if (matchedRscs.add(uuid)) {
                    			// added
                    			continue;
                    		}
                    	}
                    	// continue if max depth not reached
                    	if(curDepth < maxDepth) {
                			groupRelationsByKind(info, filterByResKindKeys, searchParentsChildren, maxDepth, curDepth, matchedResourceMap);
                		}                    			
                	}
                }
            }
        }
    }

    /**
     * 
     * Find the ResourceRelationshipInfo for the specified resource.
     * 
     * @param uuid
     * @return ResourceRelationshipInfo
     */
    public ResourceRelationshipInfo getRelaltioshipInfo(UUID uuid) {
    	return (ResourceRelationshipInfo) relationships.get(uuid);
    }

    /**
     * 
     * Get a collection of all the RelationshipInfos for the cache.
     * 
     * @return Collection of all ResourceRelationshipInfo 
     */
    public Collection<ResourceRelationshipInfo> getAllRelaltioshipInfos() {
    	return relationships.values();
    }

    /**
     * 
     * Get a set of all uuids matching the ResourceRelationshipInfo in the cache.
     * 
     * @return Set of all resource object uuids matching ResourceRelationshipInfo
     */
    public Set<UUID> getAllResources() {
    	return relationships.keySet();
    }

	public void startSync() {
		relationShipUpdateThread.enableCacheSync();
	}

	public void stop() {
		relationShipUpdateThread.signalStopAndWait();
	}
    
    /**
     * 
     * Return a clone of the RelationshipInfo for the resource.
     * 
     * @param uuid
     * @return clone of ResourceRelationshipInfo or null if none exists
	 */
    private ResourceRelationshipInfo cloneRelaltioshipInfo(UUID uuid) {
    	ResourceRelationshipInfo relInfo = (ResourceRelationshipInfo)relationships.get(uuid);
		return (relInfo != null) ? relInfo.clone() : null;
    }
    
   /**
    * The counter is the number of threads holding or waiting for this semaphore. It changes only
    * while the relInfoSemaphores monitor is held. When it reaches zero, the entry is removed.
    */
   private class SemaphoreEx extends Semaphore {
		private static final long serialVersionUID = -8637888456484427835L;
   
		private int counter = 0;
   
		SemaphoreEx() {
			// always binary semaphore
			super(1);
		}

		int addRef() {
			return ++counter;
		}

		int releaseRef() {
			return --counter;
		}
    };

	/**
	 * Unlock resource object's relationshipInfo by resource uuid
	 * 
	 * @param resUuid
	 */
    private void unlock(UUID resUuid) {
		if (logger.isDebugEnabled()) logger.debug("Release lock for resource relationshipInfo " + resUuid);
		synchronized (relInfoSemaphores) {
			SemaphoreEx semaphore = relInfoSemaphores.get(resUuid);
			if (semaphore != null) {
				// Releases only if the permit is taken. An unlock without a matching lock can
				// never push the permits above one.
				if (0 == semaphore.availablePermits()) {
					semaphore.release();
					if (logger.isDebugEnabled()) logger.debug("Successfully released lock for resource relationshipInfo " + resUuid);
				}
				// Drops the entry once nobody holds or waits for it, so the map only holds UUIDs
				// that are in use.
				if (semaphore.releaseRef() == 0) {
					relInfoSemaphores.remove(resUuid);
					if (logger.isDebugEnabled()) logger.debug("Successfully removed locker for resource relationshipInfo " + resUuid);
				}
			} else {
				if (logger.isDebugEnabled()) logger.debug("No lock to release for resource relationshipInfo " + resUuid);
			}
		}
	}

	/**
	 * Lock resource object's relationshipInfo by resource uuid
	 * 
	 * @param resUuid
	 * @return true if the lock was obtained, false if interrupted
	 */
	private boolean lock(UUID resUuid) {
		if (logger.isDebugEnabled()) logger.debug("Lock resource relationshipInfo " + resUuid);
		SemaphoreEx semaphore = null;
		synchronized (relInfoSemaphores) {
			semaphore = relInfoSemaphores.get(resUuid);
			if (semaphore == null) {
				semaphore = new SemaphoreEx();
				if (logger.isDebugEnabled()) logger.debug("Creating semaphore for resource relationshipInfo " + resUuid);
				relInfoSemaphores.put(resUuid, semaphore);
			}
			// The reference is counted inside the monitor, before waiting. An unlock running
			// concurrently therefore cannot drop this semaphore from the map between the lookup
			// and the wait. If it could, a second semaphore would be created for the same UUID and
			// two threads would hold the lock at once.
			semaphore.addRef();
		}
		assert (semaphore != null); // should not be null at this point

		try {
			if (logger.isDebugEnabled()) logger.debug("Acquire lock for resource relationshipInfo " + resUuid);
			// Waits indefinitely, logging every 10 seconds. Only an interrupt ends the wait
			// without the lock.
			while (!semaphore.tryAcquire(10, TimeUnit.SECONDS)) {
				if (logger.isInfoEnabled()) logger.info("Timeout elapsed trying to acquire lock for resource relationshipInfo " + resUuid + ". Trying again.");
			}
			if (logger.isDebugEnabled()) logger.debug("Successfully obtained lock for resource relationshipInfo " + resUuid);
			return true;
		} catch (InterruptedException e) {
			logger.warn("Exception while trying to acquire semaphore for resource relationshipInfo " + resUuid + ".Message: " + e.getMessage());
			// On interrupt, no permit was taken. Only the reference added above is undone, and the
			// entry is removed if this was the last one.
			synchronized (relInfoSemaphores) {
				if (semaphore.releaseRef() == 0) {
					relInfoSemaphores.remove(resUuid);
				}
			}
			return false;
		}
	}

    private void addToCache(ResourceRelationshipInfo resRelInfo) {
        assert(resRelInfo != null);
        
		relationships.put(resRelInfo.resUuid, resRelInfo);
		
		if (logger.isDebugEnabled()) logger.debug(String.format("RelationshipInfo added: %s", resRelInfo.toString()));
    }
    
    private void updateInCache(ResourceRelationshipInfo resRelInfo) {
        assert(resRelInfo != null);
		relationships.put(resRelInfo.resUuid, resRelInfo);
		if (logger.isDebugEnabled()) logger.debug(String.format("RelationshipInfo changed: %s", resRelInfo.toString()));
    }

    private void removeFromCache(ResourceRelationshipInfo resRelInfo) {
        assert(resRelInfo != null);
		relationships.remove(resRelInfo.resUuid);
		if (logger.isDebugEnabled()) logger.debug(String.format("RelationshipInfo removed %s", resRelInfo.toString()));
    }
    

    /**
     * 
     * This method is called when there is update relation event, or any action involving update of relationships is performed.
     * Note: This call is synchronized by the resUuid.
     * 
     * @param action
     * @param resUuid
     * @param relationUuid
     */
	public void handleRelationAction(UpdateRelationshipAction action, UUID resUuid, UUID relationUuid) {
		// The info is cloned, changed and put back only if the set actually changed. If no info is
		// cached for resUuid, nothing happens.
		if (lock(resUuid)) {
			try {
				ResourceRelationshipInfo resRelInfo = cloneRelaltioshipInfo(resUuid); /* always clone to be consistent with other resources in the region */
				if (resRelInfo != null) {
						boolean updated = false;
						switch (action) {
						case ACTION_ADD_TO_CHILDREN:
							updated = resRelInfo.addToChildrenUuids(relationUuid);
							break;
						case ACTION_REMOVE_FROM_CHILDREN:
							updated = resRelInfo.removeFromChildrenUuids(relationUuid);
							break;
						case ACTION_ADD_TO_PARENTS:
							updated = resRelInfo.addToParentsUuids(relationUuid);
							break;
						case ACTION_REMOVE_FROM_PARENTS:
							updated = resRelInfo.removeFromParentsUuids(relationUuid);
							break;
						default:
							break;
						}
						if (updated) {
							updateInCache(resRelInfo);
						}
					}
			} finally {
				unlock(resUuid);
			}
		}
	}
    
    /**
     * 
     * This enum will denote the specific relationship operation which has to be handled on other node(s). 
     *
     */
    public static enum UpdateRelationshipAction {
    	ACTION_ADD_TO_CHILDREN,
    	ACTION_REMOVE_FROM_CHILDREN,
    	ACTION_ADD_TO_PARENTS,
    	ACTION_REMOVE_FROM_PARENTS
    } 
    
    /**
     * Applies action with relationUuid to every UUID in resUuids.
     */
    private static class UpdateRelationshipTask {
    	final Set<UUID> 					resUuids;
    	final UpdateRelationshipAction 	action;
    	final UUID 						relationUuid;
    	
       public UpdateRelationshipTask(Set<UUID> resUuids, UpdateRelationshipAction action, UUID relationUuid) {
    		this.resUuids = resUuids;
    		this.action = action;
    		this.relationUuid = relationUuid;
    	}
    }
    
    private void addTask(UpdateRelationshipTask task) {
    	tasks.add(task);
    }
    
    private UpdateRelationshipTask getTask() {
    	return tasks.poll();
    }

    private void processRelationshipAction(UpdateRelationshipAction action, Collection<UUID> resUuids, UUID relationUuid) {
        // Null or empty targets and a null action or relation queue nothing. The targets are
        // copied, so later changes by the caller do not reach the task.
        if (action != null && resUuids != null && !resUuids.isEmpty() && relationUuid != null) {
        	addTask(new UpdateRelationshipTask(new HashSet<UUID>(resUuids), action, relationUuid));
        }
    }

	private class RelationshipUpdateThread extends BaseThread {
		
		/**
		 * Written by startSync on another thread and read by the worker loop, hence volatile.
		 */
		volatile long  				syncPeriod = 0;
		long  						lastStartTime = 0;
		IResourceDataCachingService resourceDataCachingService = null;
		
		public RelationshipUpdateThread() {
			super("RelationshipUpdateThread");
		}
		
		public void run() {
			// Each pass drains the whole queue. The sync check runs only when the queue is empty.
			while (!waitForStopEvent(50)) {
				try {
					while(true) {
						UpdateRelationshipTask next = getTask();
						if(next == null) {
							syncLocalResourcesWithPersistence();
							break;
						}
						AnalyticsInternalClient analyticsInternalClient = AnalyticsMain.analytics.getAnalyticsInternalClient();
						// The task has already been polled. If this call throws, the task is
						// logged by the outer catch and not retried.
						analyticsInternalClient.updateRelationship(next.resUuids, next.action, next.relationUuid);
						
						// Stop is checked between tasks, so a stop request can leave tasks in the
						// queue.
						if (checkStopEvent()) break;
					}
				} catch (Exception e) {
					logger.error("Processing of tasks failed", e);
				}
			}
		}

	    void enableCacheSync() {
	    	if (syncPeriod <= 0) {
		    	DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
				resourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
				// The first sync happens one full period after enabling.
				lastStartTime = System.currentTimeMillis();
		    	// Seconds to milliseconds, for example 300 becomes 300000. If the configured value
		    	// is zero or less, sync stays off and a later call reads the configuration again.
		    	syncPeriod = AnalyticsMain.analytics.getAnalyticsConfiguration().getRelationshipCacheSyncPeriodSec() * 1000; 
				logger.log(CustomLogLevel.information, "Enable relationship sync with persistence with " + syncPeriod + " msec period.");
	    	}
	    }
	    
	    /**
	     * Load resource list from persistence and perform synchronization 
	     * with local cache:
	     * - synchronize relationship for the local resources, loaded by analytics node 
	     * - update relationship from persistence
	     * - if there is no such relationship info in cache for local resource, create it,
	     * - in case of relationship non available in persistence, remove it from cache
	     * - in case some local resource is gone from persistence, remove relationship for it
	     * 
	     * Synchronization period is read from configuration.
	     */
		public void syncLocalResourcesWithPersistence() {
			// A syncPeriod of zero or less means sync is disabled.
			if (syncPeriod <= 0 || (System.currentTimeMillis() - lastStartTime) < syncPeriod) {
				return;
			}
			// The period is measured from the start of the previous sync, not its end.
			lastStartTime = System.currentTimeMillis();
			assert(resourceDataCachingService != null);
			
			Set<UUID> resources = resourceDataCachingService.getAllResourceUUIDs();
			// if there are any active/retained resources, apply this filter 
			RelationshipManager.retainActiveResources(resources);
			
			logger.info("Sync " + resources.size() +" resources from persistence.");
			
			// remove resources not active
			syncRemoveResources(resources);
			
			// sync all the local resources
			for(UUID resUuid : resources) {
				// Only resources with a locally cached internal id that belong to this node are
				// refreshed. The entries of all other resources are left as they are.
				Integer resourceId = ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resUuid);
				if(resourceId != null && AnalyticsEngine.isLocalResource(resourceId)) {
					// local resource from this node, refresh it
					syncResourceWithPersistence(resUuid);
				}
			}
			
			long totalSyncTime = System.currentTimeMillis() - lastStartTime;
			logger.info("Synced " + resources.size() + " resources from persistence in " + totalSyncTime + " msec.");
		}

		/**
		 * Remove resources from relationship cache which are not in the resource list from persistence.
		 * 
		 * @param resources
		 */
		private void syncRemoveResources(Set<UUID> resources) {
			// Works on a copy. removeAll on the region's own key set would remove those entries
			// from the region.
			Set<UUID> cachedResources = new HashSet<UUID>(relationships.keySet());
			cachedResources.removeAll(resources);
			if(!cachedResources.isEmpty()) {
				for(UUID resUuid : cachedResources) {
					// Removed without queuing updates. Related entries that still list this UUID
					// keep it until they are themselves changed.
					logger.warn("Remove not active resource from relationship cache: " + resUuid);
					// remove relationship info resource
					removeRelaltioshipInfo(resUuid, false);
				}
			}
		}

		/**
		 *  Retrieve from persistence relationship info for given resource
		 *  and update it in cache. In case cache doesn't contain relationship info
		 *  for given resource, create and cache it.
		 * 
		 * @param resUuid
		 */
		private void syncResourceWithPersistence(UUID resUuid) {
			// load parents and children
			Set<UUID> parentsUuids = new HashSet<UUID>();
			Set<UUID> childrenUuids = new HashSet<UUID>();
			
			// get relationship
			getRelationshipFromPersistence(resUuid, parentsUuids, true);
			getRelationshipFromPersistence(resUuid, childrenUuids, false);

			// check cache
			if (updateRelationshipInfo(resUuid, parentsUuids, childrenUuids, false) == null) {
				// updateRelationshipInfo returns null when no info is cached for the resource, and
				// then the info is created from the local resource cache. Neither path queues
				// updates for relatives.
				ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resUuid);
				if (resourceCache != null) {
					logger.warn("Create relationship for active resource: " + resUuid);
					createRelaltioshipInfo(resUuid, resourceCache.resourceKindKey, resourceCache.resourceKindType, parentsUuids, childrenUuids, false);
				} else {
					logger.warn("There is no loaded analytics cache for resource: " + resUuid);
				}
			}
		}

		private void getRelationshipFromPersistence(UUID resUuid, Set<UUID> relatedResUuids, boolean getParents) {	
			assert(resourceDataCachingService != null);
			List<XDBDocumentID> relatedResList = (getParents) ? resourceDataCachingService.getParentsByUUID(resUuid) : resourceDataCachingService.getChildrenByUUID(resUuid);
        	
			if (relatedResList != null && !relatedResList.isEmpty()) {
				for (XDBDocumentID parent : relatedResList) {
					// A malformed UUID string throws here. The exception ends the current sync
					// pass and is logged by the worker loop.
					UUID parentUuid = UUID.fromString(parent.getUUID());
					relatedResUuids.add(parentUuid);
				}
			}

			// if there are any active/retained resources, apply this filter 
			RelationshipManager.retainActiveResources(relatedResUuids);
		}
	}
}
