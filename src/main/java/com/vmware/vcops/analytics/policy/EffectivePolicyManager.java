/*
 * Computes which policy applies to each resource and keeps the result in two shared cache regions:
 * one maps a resource integer id to its assignment, and the other maps a policy id to the UUIDs of
 * its resources. To build the mapping, every group that has a policy is walked down through its
 * children, and each resource keeps the assignment with the smallest priority value. A request is
 * a random-UUID entry put into the update region. A background thread sees the entry and submits a
 * distributed task, and the task runs computeEffectivePolicyWrapper under a cluster-wide lock.
 * After any run other than the initial one, the changed resource ids are broadcast on a
 * single-thread executor. The read methods answer questions in both directions from the regions,
 * and they count any resource that is not listed under another policy as a default-policy
 * resource.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.PolicyLookUpInfo;
import com.galvarex.analytics.dataobject.ResourcePolicyAssignment;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.util.LocalizeResourceKindKeyUtil;
import com.vmware.vcops.platform.api.model.policy.ActivePolicy;
import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.policy.affectedResource.AffectedResourceItem;
import com.vmware.vcops.platform.api.model.policy.affectedResource.AffectedResourceSearchParam;
import com.vmware.vcops.platform.api.model.policy.affectedResource.GroupInfo;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.distributedtask.AlreadyRunningException;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.distributed.DistributedLockService;
import org.apache.log4j.Logger;

/**
 * This class is the overall manager of effective policies
 * Effective policies are persisted in gemfire region. But it is computed based on policy priority.
 * EffectivePolicyManager will compute the effective policy based on priority and store the results in two regions.
 *
 */
public class EffectivePolicyManager
{
    /**
     * Shared by this class and the handler thread. The nested task class declares its own logger,
     * which shadows this one.
     */
    private static final Logger logger = Logger.getLogger(EffectivePolicyManager.class);

    /**
     * The task name is derived from the task class, so the name used to build the task is the same
     * one used to query and wait on the executor.
     */
    private static final String COMPUTE_EFFECTIVE_POLICY_TASK_NAME = ComputeEffectivePolicyTask.class.getSimpleName();
    // waiting interval in millisecond
    private static final long WAIT_INTERVAL = 1000;
    // minimum waiting time in millsecond for policy update to finish
    private static final long WAIT_FOR_UPDATE = 3000;
    // dummy ldUid content
    private static final LDUID DUMMY_LDUID = new LDUID("dummy");
    // dummy UUID to indicate computation in action
    private static final UUID COMPUTATION_IN_ACTION = UUID.fromString("1-2-3-4-5");

    /**
     * The same string names both the lock service and the single lock held inside it.
     */
    private static final String COMPUTATION_LOCK = "effectivePolicyComputationLock";
    // wait time for distributed lock in millisecond
    private static final int computationLockWaitTimeMillis = 10 * 60 * 1000;
    // wait time for monitor object in millisecond
    private static final int monitorObjectWaitTimeMillis = 30 * 1000;

    /**
     * Keyed by resource integer id. It holds only resources reached from a group with a configured
     * policy. Resources missing from it are counted under the default policy.
     */
    private final Region<Integer, ResourcePolicyAssignment> policyAssignmentRegion;
    /**
     * Keyed by policy id, holding the resource UUIDs assigned to that policy. It is cleared and
     * rewritten in full after every computation.
     */
    private final Region<UUID, PolicyLookUpInfo> reversePolicyLookUpRegion;
    // trigger region for policy update operations
    private final Region<UUID, Boolean> customGroupPolicyUpdateRegion;
    /**
     * Supplies group children, parent lists, resource keys and the set of all resource ids to the
     * computation and the query methods.
     */
    private final IResourceDataCachingService resourceDataCachingService;
    /**
     * Cluster-wide lock that lets only one member run the computation at a time.
     */
    private final DistributedLockService computationLockService;
    /**
     * Runs broadcasts one at a time, in submission order, off the computing thread. stop() shuts
     * it down.
     */
    private final ExecutorService executorService;

    /**
     * The handler thread waits on this object. sendNotification and stop notify it.
     */
    private final Object monitorObject = new Object();

    /**
     * Marked volatile so the handler thread sees the flag that stop() writes from another thread.
     */
    private volatile boolean isStopped = false;

    /**
     * Every region must already exist in the cache. The fields are assigned before the handler
     * thread starts, so the thread sees them. The thread and the listener go live immediately,
     * which may be before init() runs.
     */
    public EffectivePolicyManager(Cache cache)
    {
        this.policyAssignmentRegion = cache.getRegion("POLICY_ASSIGNMENT_REGION");
        this.reversePolicyLookUpRegion = cache.getRegion("REVERSE_POLICY_LOOKUP_REGION");
        this.customGroupPolicyUpdateRegion = cache.getRegion("GROUP_POLICY_UPDATE_REGION");
        this.resourceDataCachingService = ControllerMain.controller.getDataServiceContainer().getLocalResourceDataCachingService();
        // The lock service is created in the distributed system of the running cache instance,
        // under the lock name.
        this.computationLockService = DistributedLockService.create(COMPUTATION_LOCK, CacheFactory.getAnyInstance().getDistributedSystem());
        this.executorService = Executors.newSingleThreadExecutor();
        BaseThread computeEffectivePolicyRequestHandler = new ComputeEffectivePolicyRequestHandler();
        computeEffectivePolicyRequestHandler.start();

        registerListener();
    }

    private void registerListener()
    {
        AnalyticsEngine.getPolicyService().registerPolicyCacheUpdateListener(new EffectivePolicyChangeListener());
    }

    /**
     * This thread handles the group policy update requests.
     * It checks whether there is any instance of distributed task running.
     * If so, it waits to check it again. Otherwise, it will submit a task to be executed by distributed task execution framework.
     */
    private class ComputeEffectivePolicyRequestHandler extends BaseThread
    {
        /**
         * Gives the thread a fixed name, which makes it easy to find in thread dumps and logs.
         */
        public ComputeEffectivePolicyRequestHandler()
        {
            super("ComputeEffectivePolicyRequestHandler");
        }
        @Override
        public void run()
        {
            logger.info("Effective Policy Compute thread started ...");
            // The executor and the task are fetched once, and the same task object is resubmitted
            // on every pass.
            DistributedTaskExecutor taskExecutor = AnalyticsMain.analytics.getTaskExecutor();
            DistributedTask computeEffectivePolicyTask = new ComputeEffectivePolicyTask();
            // On each pass the thread waits until a request is pending and no copy of the task is
            // running anywhere, then submits the task and blocks until it ends.
            while (!isStopped)
            {
                synchronized (monitorObject)
                {
                    // The wait is timed at 30 seconds, so entries that other members write into
                    // the region are noticed even when no local notify arrives. A leftover
                    // COMPUTATION_IN_ACTION marker keeps the region non-empty, and that alone
                    // triggers a new task.
                    while (customGroupPolicyUpdateRegion.isEmpty() || taskExecutor.isTaskBeingProcessed(COMPUTE_EFFECTIVE_POLICY_TASK_NAME))
                    {
                        try
                        {
                            // wait() gives up the monitor while it waits, so sendNotification and
                            // stop can enter the synchronized block.
                            monitorObject.wait(monitorObjectWaitTimeMillis);
                        }
                        catch (InterruptedException e)
                        {
                            logger.info("Get interrupt exception");
                        }
                        // The stop flag is checked after every wake-up. An interrupt is only
                        // logged and does not end the thread.
                        if (isStopped)
                        {
                            logger.info("Stop event received");
                            return;
                        }
                    }
                }

                logger.info("Submit a compute effective policy task to be executed");
                try
                {
                    // If another submission started the task first, AlreadyRunningException is
                    // caught below. The loop then comes back to the inner wait, which blocks while
                    // the task is being processed.
                    taskExecutor.execute(computeEffectivePolicyTask);
                    logger.info("Compute effective policy task submitted");
                    try
                    {
                    	//执行计算effective policy这个task，并阻塞到task结束为止
                        taskExecutor.waitUntilTaskFinishes(COMPUTE_EFFECTIVE_POLICY_TASK_NAME);
                    }
                    catch (Exception e)
                    {
                        // A failure while waiting is only logged, and the loop goes on to the next
                        // pass.
                        logger.error("Get exception while waiting for computing effective policy task to finish" + e.getMessage(), e);
                    }
                }
                catch (AlreadyRunningException e)
                {
                    logger.info("Compute effective policy task is already running");
                }
                catch (Exception e)
                {
                    // Any other submission failure is logged, and the thread keeps looping.
                    logger.error("Exception in computing effective policy, errMsg=" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Distributed task that runs the effective policy computation on the local manager instance.
     */
    public static class ComputeEffectivePolicyTask extends DistributedTask
    {
        /**
         * The task is serializable so the distributed framework can ship it to the member that
         * runs it.
         */
        private static final long serialVersionUID = 1L;

        private static final Logger logger = Logger.getLogger(ComputeEffectivePolicyTask.class);

        public ComputeEffectivePolicyTask()
        {
            // The name passed here must be COMPUTE_EFFECTIVE_POLICY_TASK_NAME, because the handler
            // queries and waits on tasks by that name.
            super(COMPUTE_EFFECTIVE_POLICY_TASK_NAME);
        }

        @Override
        protected void run()
        {
            logger.info("Compute effective cache task started ...");
            
            // The task uses the manager registered on the member where it runs, not the instance
            // that submitted it.
            EffectivePolicyManager effectivePolicyManager = AnalyticsEngine.getEffectivePolicyManager();
            if (effectivePolicyManager == null)
            {
                //如果没有初始化，直接返回
                logger.info("EffectivePolicyManager not initialized");
                return;
            }

            try
            {
                // Passing false means this is not the initial load. A full update can still happen
                // if the default policy changed or the marker shows an interrupted run.
                effectivePolicyManager.computeEffectivePolicyWrapper(false);
            }
            catch (Exception e)
            {
                // The exception is logged and not rethrown.
                logger.error("Compute effective policy failed, errMsg=" + e.getMessage(), e);
            }
        }
    }
    
    /**
     * 通过gemfire的分布式锁，保证在集群中唯一一个分布式ADA实例在计算effective policy
     */
   private void computeEffectivePolicyWrapper(boolean isInit)
   {
	   // The flag is set only after lockComputation returns. lockComputation throws on timeout, so
	   // finally unlocks only a lock that is actually held.
	   boolean computationLock = false;
	   try{
	   lockComputation();
	   //计算的分布式锁成功了才能继续执行，否则为false
	   computationLock = true;
	   // reloadCache becomes true when the marker is already present. That means an earlier run
	   // put the marker and never reached the remove below, for example because it threw or its
	   // member stopped.
	   boolean reloadCache = false;
	   // Indicate computation in action, so that if this computation get pre-empted, then the next new computation only needs to load the cache, and no needs to add a new record into this region.
	   if(customGroupPolicyUpdateRegion.containsKey(COMPUTATION_IN_ACTION))
	   {
		   reloadCache = true;
	   }
	   else
	   {
		   // The marker stays in the region for the whole computation. Because the remove below is
		   // not in finally, an exception leaves the marker behind for the next run.
		   customGroupPolicyUpdateRegion.put(COMPUTATION_IN_ACTION, true);
	   }
	   //默认策略变化、初始化或上次计算被中断时全量更新，否则增量更新
	   computeEffectivePolicy(isInit, reloadCache);
	   // This line is reached only when the computation returns normally, so the next run does an
	   // incremental update instead of a full one.
	   customGroupPolicyUpdateRegion.remove(COMPUTATION_IN_ACTION);
	   }finally{
		   if(computationLock)
		   {
			   unLockComputation();
		   }
	   }
   }

    /**
     *The function is to compute effective policy based on all the group policy relationships.
     *If this is the first time to calculate effective policy cache or default policy update or group policy update, then re-load all the cache.
     * @param isInit indicate whether if it is init time.
     */
    public void computeEffectivePolicy(boolean isInit, boolean reloadCache)
    {
        // The steps run in a fixed order. First the pending requests are drained, then both maps
        // are rebuilt from scratch, then the assignment region is updated in full or by
        // difference, then the reverse region is rewritten, and finally the changes are broadcast.
        long startTime = System.currentTimeMillis();
        logger.info("Compute effective policy started, startTime: " + startTime);

        try
        {
            //sleep for a few seconds, which heuristically is supposed to be enough for policy threads to finish up the policy change in cache.
            Thread.sleep(WAIT_FOR_UPDATE);
        }
        catch (InterruptedException e)
        {
            logger.info("Get interrupted exception");
        }

        // Requests are drained before the maps are built. Any entry written after this scan stays
        // in the region and triggers the next run.
        boolean isDefaultPolicyChanged = processPolicyUpdateRegion();
        //Key: 资源ID，Value：这个资源关联的策略信息，包括关联的策略ID,策略的优先级，是否为组
        Map<Integer, ResourcePolicyAssignment> assignmentMap = new HashMap<Integer, ResourcePolicyAssignment>();
        //Key: 策略ID，Value：关联这个策略的资源
        Map<UUID, PolicyLookUpInfo> reversePolicyLookUpMap = new HashMap<UUID, PolicyLookUpInfo>();

        // Both maps start empty, so every effective policy is recomputed from the current group
        // policies on every run.
        computeResourcePolicy(assignmentMap, reversePolicyLookUpMap);

        Set<Integer> updatedResourceIds = null;
        // A full update runs when the default policy changed, on the initial load, or after an
        // interrupted run. Otherwise only the difference from the stored region is written.
        if (isDefaultPolicyChanged || isInit || reloadCache)
        {
            updatedResourceIds = fullUpdatePolicyAssignmentRegion(assignmentMap);
        }
        else
        {
            updatedResourceIds = updatePolicyAssignmentRegion(assignmentMap);
        }
        // The reverse region is always rewritten, whichever update path was taken.
        updateReversePolicyLookUpRegion(reversePolicyLookUpMap);

        // The initial load sends no broadcast. After a full update, the broadcast carries every
        // resource id.
        if (!isInit)
        {
            // Both update methods return a set, never null. An empty set means nothing changed, so
            // no broadcast is sent.
            if (!updatedResourceIds.isEmpty())
            {
            	//通知集群中的analytics节点effective policy有更新
                broadcastEffectivePolicyUpdate(updatedResourceIds);
            }
        }

        logger.info("Compute effective policy finished, it takes " + (System.currentTimeMillis() - startTime) + " milli seconds");
    }

    /**
     * The set is handed to another thread. The caller must not change it after this call.
     */
    private void broadcastEffectivePolicyUpdate(final Set<Integer> updatedResourceIds)
    {
        // perform update asynchronously 
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The function name is built from the notifier interface's simple name plus
                    // the method name, so renaming either one changes the target.
                    String functionFullName = IPolicyCacheUpdateNotifier.class.getSimpleName() + ".sendEffectiveResourcePolicyChangedNotification"; 
                    // The arguments are the changed ids and a fresh random UUID for each
                    // broadcast, sent to the members of the analytics group.
                    GemfireFunctionExecutor.onMembers(functionFullName, "ANALYTICS_GROUP", 
                    		null, 
                    		new Object[] {updatedResourceIds, UUID.randomUUID()});
                }
                catch (Exception e)
                {
                    // A failed broadcast is logged and not retried. The next broadcast only
                    // carries the ids changed by its own run.
                    logger.error("Failed to broadcast effective policy cache update, err=" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns true if any drained request had its flag set. For example, entries {A:false, B:true,
     * marker:true} give true, remove A and B, and keep the marker.
     */
    private boolean processPolicyUpdateRegion()
    {
        boolean isDefaultPolicyChanged = false;
        // Keys are collected first and removed after the scan, so the region is not changed while
        // its entries are being iterated.
        Set<UUID> removeIds = new HashSet<UUID>();
        for (Map.Entry<UUID, Boolean> entry : customGroupPolicyUpdateRegion.entrySet())
        {
            // The marker's value is true, so without this skip it would be read as a
            // default-policy change.
            if (entry.getKey().equals(COMPUTATION_IN_ACTION))
            {
                // Dummy key to indicate computation in action, so skip
                continue;
            }

            // The value is the isDefaultPolicyChanged flag passed to
            // triggerEffectivePolicyComputation.
            if (entry.getValue())
            {
                isDefaultPolicyChanged = true;
            }
            removeIds.add(entry.getKey());
        }

        for (UUID removeId : removeIds)
        {
            customGroupPolicyUpdateRegion.remove(removeId);
        }

        return isDefaultPolicyChanged;
    }

    /**
     * 开始计算每个组或者资源的policy了，递归向下，包括子资源
     */
    private void computeResourcePolicy(Map<Integer, ResourcePolicyAssignment> assignmentMap, Map<UUID, PolicyLookUpInfo> reversePolicyLookUpMap)
    {
    	//关联给组的策略，key为组的UUID，value为关联的策略ID和优先级
        Map<UUID, GroupPolicyInfo> groupMap = AnalyticsEngine.getPolicyService().getEffectiveGroupPolicy();
        
        // Each entry is a group that has its own policy assignment, given as a policy id and a
        // priority.
        for (Map.Entry<UUID, GroupPolicyInfo> entry : groupMap.entrySet()){
        	//开始循环每个已经关联了策略的组
            UUID groupUuId = entry.getKey();
            GroupPolicyInfo groupPolicyInfo = entry.getValue();

            // A group that is missing from the resource cache is skipped, and so is everything
            // under it.
            CachedResourceData crData = resourceDataCachingService.getResourceCache().getCachedResourceData(groupUuId, true);
            if (crData == null)
            {
                continue;
            }

            //这里把这个组作为一个资源，注意isGroup是true
            ResourcePolicyAssignment assignment = new ResourcePolicyAssignment(crData.getIntId(), groupUuId, true, 
            		groupPolicyInfo.getPolicyId(),
            		groupPolicyInfo.getPriority());
            //开始计算这个组及其所有子资源的effective policy
            computeResourcePolicyInt(assignment, assignmentMap, reversePolicyLookUpMap);
        }
    }

    /**
     * Assigns a resource and recurses into the children of groups. For example, suppose R is in G1
     * (policy P1, priority 2) and in G2 (P2, priority 1). If G1 is processed first, R gets P1/2,
     * then G2's 1<2 moves R to P2/1. If G2 comes first, G1's 2 is ignored. With equal priorities,
     * whichever group comes first wins.
     */
    private void computeResourcePolicyInt(ResourcePolicyAssignment assignment, 
    		Map<Integer, ResourcePolicyAssignment> assignmentMap, 
    		Map<UUID, PolicyLookUpInfo> reversePolicyLookUpMap)
    {
        int resourceIntId = assignment.getResourceIntId();
        // The saved assignment is changed in place, so the object stored in the map may be the one
        // a caller passed in.
        ResourcePolicyAssignment savedAssignment = assignmentMap.get(resourceIntId);
        if (savedAssignment == null)
        {
        	//资源还没有关联过策略，则直接把传入的这个关联关系加入
            savedAssignment = assignment;
            assignmentMap.put(resourceIntId, savedAssignment);
            // There is no earlier policy, so the resource is only added to the new policy's set.
            updateReverseLookUpMap(savedAssignment.getResourceUuid(), null, savedAssignment.getPolicyId(), reversePolicyLookUpMap);
        }
        else if (assignment.getPriority() < savedAssignment.getPriority())
        {
        	/*
        	 * In the hierarchy rule, the smaller priority value, the higher priority.
        	 */
            // Higher priority policy
            savedAssignment.setPriority(assignment.getPriority());
            // The priority is updated even when the policy id stays the same.
            UUID oldPolicyId = savedAssignment.getPolicyId();
            // The reverse map changes only when the policy id actually changes.
            if (!oldPolicyId.equals(assignment.getPolicyId()))
            {
            	//策略发生了变化，重新关联新的策略
                savedAssignment.setPolicyId(assignment.getPolicyId());
                updateReverseLookUpMap(savedAssignment.getResourceUuid(), oldPolicyId, savedAssignment.getPolicyId(), reversePolicyLookUpMap);
            }
        }
        
        
        //递归处理组关联的policy，找出所有的子资源节点，
        //回过头来处理子资源的effective policy
        if (savedAssignment.isGroup())
        {
            //For policy inheritance, only check the effective policy for group.

            // Some child resources may have already been processed through another group
            Set<UUID> childResourceUuids = getAllChildrenResourceUuids(savedAssignment.getResourceUuid());
            // The recursion enters a group's children every time that group is reached, even when
            // its saved assignment did not change. The children are then handed the saved policy.
            for (UUID childResourceUuId : childResourceUuids)
            {
                CachedResourceData crData = resourceDataCachingService.getResourceCache().getCachedResourceData(childResourceUuId, true);
                if (crData == null)
                {
                    continue;
                }
                boolean isGroup = false;
                // Only group children are marked as groups, so the recursion goes on into nested
                // groups. Other resources are leaves.
                if (crData.getResourceKindType() == CommonConstants.ResourceKindType.GROUP)
                {
                    isGroup = true;
                }

                // A child inherits the parent's effective policy and priority unchanged.
                ResourcePolicyAssignment childAssignment = new ResourcePolicyAssignment(crData.getIntId(), childResourceUuId, isGroup,
                		savedAssignment.getPolicyId(), savedAssignment.getPriority());
                computeResourcePolicyInt(childAssignment, assignmentMap, reversePolicyLookUpMap);
            }
        }
    }

    /**
     * Moves a resource from its old policy's set to the new policy's set. A set left empty stays
     * in the map until updateReversePolicyLookUpRegion prunes it.
     */
    private void updateReverseLookUpMap(UUID resourceUuid, UUID oldPolicyId, UUID newPolicyId, Map<UUID, PolicyLookUpInfo> reversePolicyLookUpMap)
    {
        if (oldPolicyId != null)
        {
            PolicyLookUpInfo oldPolicyLookUpInfo = reversePolicyLookUpMap.get(oldPolicyId);
            if (oldPolicyLookUpInfo != null)
            {
                oldPolicyLookUpInfo.removeUUID(resourceUuid);
            }
        }

        PolicyLookUpInfo newPolicyLookUpInfo = reversePolicyLookUpMap.get(newPolicyId);
        if (newPolicyLookUpInfo == null)
        {
            newPolicyLookUpInfo = new PolicyLookUpInfo();
            reversePolicyLookUpMap.put(newPolicyId, newPolicyLookUpInfo);
        }

        newPolicyLookUpInfo.addUUID(resourceUuid);
    }

    /**
     * Writes only the difference and returns the ids to broadcast. A changed mapping is always
     * reported. A removed entry is reported unless it had the default policy, and a new entry is
     * reported unless it has the default policy. The method consumes the caller's map, so only
     * entries new to the region are left in it.
     */
    private Set<Integer> updatePolicyAssignmentRegion(Map<Integer, ResourcePolicyAssignment> assignmentMap)
    {
        Set<Integer> updatedResourceIds = new HashSet<Integer>();
        Set<Integer> removeCandidates = new HashSet<Integer>();

        final UUID defaultPolicyId = AnalyticsEngine.getDefaultPolicyId();
        // Each stored entry is compared with the fresh map by resource integer id.
        for (Map.Entry<Integer, ResourcePolicyAssignment> entry : policyAssignmentRegion.entrySet())
        {
            ResourcePolicyAssignment assignment = entry.getValue();
            Integer resourceIntId = assignment.getResourceIntId();
            ResourcePolicyAssignment newAssignment = assignmentMap.get(resourceIntId);
            if (newAssignment == null)
            {
                // Policy changed, as it is not associated any policy manually

            	//该资源或组不再关联任何配置的策略
                if (!assignment.getPolicyId().equals(defaultPolicyId))
                {
                	//之前关联的不是默认策略，需要通知更新
                    updatedResourceIds.add(assignment.getResourceIntId());
                }
                // The id is collected here and removed after the loop, so the region is not
                // changed while it is being iterated.
                removeCandidates.add(resourceIntId);
            }
            else
            {
                // An entry counts as unchanged only when both the policy id and the priority
                // match.
                if (assignment.getPolicyId().equals(newAssignment.getPolicyId()) &&
                    assignment.getPriority() == newAssignment.getPriority())
                {
                    // Same policy mapping, no new information
                    assignmentMap.remove(resourceIntId);
                }
                else
                {
                    // Policy changed
                    entry.setValue(newAssignment);
                    updatedResourceIds.add(assignment.getResourceIntId());
                    // Remove it from assignment map as it has already been processed.
                    assignmentMap.remove(resourceIntId);
                }
            }
        }

        // Remove the unassociated assignments
        for (Integer resourceIntId : removeCandidates)
        {
            // These entries are dropped, which makes the resource fall back to the default policy.
            policyAssignmentRegion.remove(resourceIntId);
        }

        // Add the newly assigned assignments
        // Assignments remaining in the assignment map were not in the region before
        for (ResourcePolicyAssignment newAssignment : assignmentMap.values())
        {
            // A new entry that is already on the default policy is not reported, because its
            // effective policy did not change.
            if (!newAssignment.getPolicyId().equals(defaultPolicyId))
            {
                updatedResourceIds.add(newAssignment.getResourceIntId());
            }
        }
        // At this point the map holds only assignments the region did not have before.
        policyAssignmentRegion.putAll(assignmentMap);

        return updatedResourceIds;
    }

    /**
     * Replaces the whole region and reports every resource id known to the cache service, not only
     * the changed ones. The ids are copied before the region is modified.
     */
    private Set<Integer> fullUpdatePolicyAssignmentRegion(Map<Integer, ResourcePolicyAssignment> assignmentMap)
    {
        Set<Integer> allResourceIds = new HashSet<Integer>(resourceDataCachingService.getAllResourceIds());
        // Every current key is treated as a candidate for removal before the new map is written.
        Set<Integer> removeCandidates = policyAssignmentRegion.keySet();
        for (Integer resourceIntId : removeCandidates)
        {
            policyAssignmentRegion.remove(resourceIntId);
        }
        policyAssignmentRegion.putAll(assignmentMap);

        return allResourceIds;
    }

    /**
     * Policies whose resource set ended up empty are dropped before the region is cleared and
     * refilled.
     */
    private void updateReversePolicyLookUpRegion(Map<UUID, PolicyLookUpInfo> reversePolicyLookUpMap)
    {
        Iterator<Map.Entry<UUID, PolicyLookUpInfo>> mapIter = reversePolicyLookUpMap.entrySet().iterator();
        while (mapIter.hasNext())
        {
            Map.Entry<UUID, PolicyLookUpInfo> entry = mapIter.next();
            if (entry.getValue().getResources().isEmpty())
            {
                mapIter.remove();
            }
        }

        // The clear and the putAll are separate calls.
        reversePolicyLookUpRegion.clear();
        reversePolicyLookUpRegion.putAll(reversePolicyLookUpMap);
    }

    /**
     * The child document ids are converted to UUIDs, and the set removes duplicates.
     * UUID.fromString throws on a malformed id.
     */
    private Set<UUID> getAllChildrenResourceUuids(UUID resourceUuId)
    {
        Set<UUID> childResourceUuiIds = new HashSet<UUID>();
        List<XDBDocumentID> childrenList = resourceDataCachingService.getChildrenByUUID(resourceUuId.toString());
        for (XDBDocumentID xDoc : childrenList)
        {
            childResourceUuiIds.add(UUID.fromString(xDoc.getUUID()));
        }
        return childResourceUuiIds;
    }

    /**
     * Wake up the thread waiting for effective policy computation requests.
     */
    public void sendNotification()
    {
        // notify wakes at most one waiter. Only the handler thread waits on this monitor.
        synchronized (monitorObject)
        {
            monitorObject.notify();
        }
    }

   /**get the effective policy of a resource.*/
    public ResourcePolicyAssignment getResoucePolicyAssignment(Integer resourceIntId)
    {
        
        if (resourceIntId != null)
        {
        	// A null result means the resource is not under any configured group, so its effective
        	// policy is the default one.
        	return policyAssignmentRegion.get(resourceIntId);
        }
        
        // A null id gives null, the same as an unknown resource.
        return null;
    }
    
    /**retrieve all resources associated with a policy based on policy id.*/
    public Set<UUID> getPolicyAssociatedResources(UUID policyId)
    {
        // A null id is rejected. For a non-default policy, the stored set is returned as a copy,
        // or an empty set if the policy is unknown.
        if (policyId == null)
        {
            throw new RuntimeException("Requested policy id is null");
        }

        // The default policy id is required, because the default case is worked out by
        // subtraction.
        UUID defaultPolicyId = AnalyticsEngine.getDefaultPolicyId();
        if (defaultPolicyId == null)
        {
            throw new RuntimeException("Default policy id is null");
        }
        // For example, if all resources are {A,B,C} and the reverse region holds P1->{A}, the
        // default policy gets {B,C}.
        if (policyId.equals(defaultPolicyId))
        {
            // Get all resources minus other configured policy associated resources
            //先把所有的资源全部挑出来
        	Set<UUID> allResourceIds = resourceDataCachingService.getAllResourceUUIDs();
            for (Map.Entry<UUID, PolicyLookUpInfo> entry : reversePolicyLookUpRegion.entrySet())
            {
                PolicyLookUpInfo policyLookUpInfo = entry.getValue();
                if (!entry.getKey().equals(defaultPolicyId))
                {
                	//再剔除关联其他策略的资源，剩下的都是关联默认策略的
                    allResourceIds.removeAll(policyLookUpInfo.getResources());
                }
            }
            return allResourceIds;
        }
        PolicyLookUpInfo reverseLookUpCache = reversePolicyLookUpRegion.get(policyId);
        if (reverseLookUpCache != null)
        {
            // The result is a copy, so callers can change it without touching the region's value.
            return new HashSet<UUID>(reverseLookUpCache.getResources());
        }

        // The empty set is immutable.
        return Collections.emptySet();
    }
    
    /**stop effective policy computation thread.*/
    public void stop()
    {
        // If the handler thread is blocked waiting for a task to finish, the notify does not reach
        // it. It stops at its next check of the flag.
        logger.info("Stop effective policy computation thread ...");
        // The flag is set before notify, so the woken thread sees it at its check.
        isStopped = true;
        // Broadcasts already queued still run, but new submissions are rejected.
        executorService.shutdown();
        // Send a notification to thread which is currently waiting or will wait.
        synchronized (monitorObject)
        {
            monitorObject.notify();
        }
    }
    
    
    /**load effective policy cache.*/
    public void init()
    {
        logger.info("Load effective policy cache");
        
        // Blocks the caller, polling every WAIT_INTERVAL until the local resource cache is
        // initialized. An interrupt is logged and polling continues.
        ResourceDataCachingService localCaching = (ResourceDataCachingService) SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
        while(!localCaching.isInitialized())
        {
        	try{
        		logger.debug("ResourceDataCachingService is not Initialized. Will retry after "+WAIT_INTERVAL + " ms.");
        		Thread.sleep(WAIT_INTERVAL);
        	}catch(InterruptedException e){
        		logger.error( e.getMessage(),e);
        	}
        }
        // Passing true forces a full region update and skips the broadcast. It still takes the
        // cluster lock and uses the marker.
        computeEffectivePolicyWrapper(true);
        
    }

    public void triggerEffectivePolicyComputation(boolean isDefaultPolicyChanged)
    {
        // A random key keeps concurrent requests from overwriting each other. A value of true
        // forces a full update on the next run.
        customGroupPolicyUpdateRegion.put(UUID.randomUUID(), isDefaultPolicyChanged);
        // The notify only wakes a local thread. Requests from other members are picked up when the
        // handler's timed wait runs out.
        sendNotification();
    }

    /**
     * Compute associated resources of each policy in activePolicyList.
     * @param activePolicyList  each policy is associated with a group or multiple groups which have resources.
     */
    public void getActivePolicyAssociationCount(List<ActivePolicy> activePolicyList)
    {
        // Fills in the counts on each ActivePolicy in place. If the list or the resource cache is
        // null, nothing is changed.
        if (activePolicyList == null)
        {
            logger.info("Active policy list is null");
            return;
        }

        ResourceCache resourceCache = resourceDataCachingService.getResourceCache();
        if (resourceCache == null)
        {
            logger.error("Resource cache is null");
            return;
        }

        for (ActivePolicy activePolicy : activePolicyList)
        {
            // The resources found through the policy lookup are counted only if they still exist
            // according to isResourceNotExisting.
            Set<UUID> resourceIds = getPolicyAssociatedResources(activePolicy.getPolicy().getId());
            int resourceCount = 0;
            for (UUID resourceId : resourceIds)
            {
                CachedResourceData cachedResourceData = resourceCache.getCachedResourceData(resourceId, false);
                if(isResourceNotExisting(cachedResourceData))
                {
                	continue;
                }
                resourceCount++;
            }
            // The group count is the number of group ids on the policy, whether or not those
            // groups are in the cache.
            activePolicy.setAssignedGroupCount(activePolicy.getPolicy().getGroupIds().size());
            activePolicy.setAssignedResourceCount(resourceCount);
        }
    }


    /**
     * Returns every matching resource in one list. No paging happens here. A null set of kinds
     * means any kind matches. searchKey is compared as given with lowercased text, so only a
     * lowercase key can match.
     */
    public List<AffectedResourceItem> getPaginatedAffectedResources(UUID policyId, AffectedResourceSearchParam searchParam)
    {
        IAdapterKindDescribeDataService describeDataService = ControllerMain.controller.getDataServiceContainer().getDescribeDataService();
        LocalizeResourceKindKeyUtil localizeResourceKindKeyUtil = new LocalizeResourceKindKeyUtil(describeDataService);
        List<AffectedResourceItem> result = new ArrayList<AffectedResourceItem>();
        Set<ResourceKindKey> resourceKindKeys = searchParam.getResourceKindKeys();
        String searchKey = searchParam.getSearchKey();
        
        // A null policyId throws here, before any other work is done.
        Set<UUID> resourceUuids = getPolicyAssociatedResources(policyId);
        ResourceCache resourceCache = resourceDataCachingService.getResourceCache();
        if (resourceCache == null)
        {
            logger.error("Resource cache is null");
            return result;
        }
        
        for (UUID resourceUuid : resourceUuids)
        {
            ResourceKey resourceKey = resourceDataCachingService.getResourceKeyByUUID(resourceUuid.toString());
            // A resource without a resource key is skipped and logged at info level.
            if (resourceKey == null)
            {
                logger.info("Resource key not found, uuid=" + resourceUuid);
                continue;
            }
            ResourceKindKey resourceKindKey = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());
            if (resourceKindKeys != null && !resourceKindKeys.contains(resourceKindKey))
            {
                continue;
            }
            
            
            // Parent groups are looked up before the search filter, because the key may match a
            // group name.
            Set<GroupInfo> groupInfo = getParentGroupInfo(resourceUuid);
            // Every item carries the same DUMMY_LDUID.
            AffectedResourceItem item = new AffectedResourceItem(DUMMY_LDUID, resourceUuid.toString(), 
            		resourceKindKey, 
            		localizeResourceKindKeyUtil.getLocalizedAdapterKind(resourceKindKey), 
            		localizeResourceKindKeyUtil.getLocalizedResourceKind(resourceKindKey),
            		resourceKey.getResourceName(), groupInfo);
            if (searchKey != null)
            {
                if (!affectedResourceContainSearchKey(item, searchKey))
                {
                    continue;
                }
            }

            // Existence is checked last, so a resource that no longer exists is dropped even if it
            // matched.
            CachedResourceData cachedResourceData = resourceCache.getCachedResourceData(resourceUuid, false);
            if (!isResourceNotExisting(cachedResourceData))
            {
            	//只保留存在的资源
                result.add(item);
            }
        }

        return result;
    }

    /**
     * A null parent list gives an empty set. Parents that are missing from the cache or are not
     * groups are skipped.
     */
    private Set<GroupInfo> getParentGroupInfo(UUID resourceUuid)
    {
        Set<GroupInfo> groupInfos = new HashSet<GroupInfo>();
        List<XDBDocumentID> parentList = resourceDataCachingService.getParentsByUUID(resourceUuid.toString());
        if (parentList != null)
        {
            for (XDBDocumentID xDoc : parentList)
            {
                // Only parents of group kind are collected
                UUID uuid = UUID.fromString(xDoc.getUUID());
                CachedResourceData crData = resourceDataCachingService.getResourceCache().getCachedResourceData(uuid, true);
                if (crData != null)
                {
                    CommonConstants.ResourceKindType rkType = crData.getResourceKindType();
                    if (rkType == CommonConstants.ResourceKindType.GROUP)
                    {
                        // The group name is taken from the cached resource key.
                        groupInfos.add(new GroupInfo(uuid, crData.getResourceKey().getResourceName()));
                    }
                }
            }
        }
        return groupInfos;
    }
    /*所有文字类都需要全部变成小写后，再判断*/
    private boolean affectedResourceContainSearchKey(AffectedResourceItem item, String searchKey)
    {
        // The key is matched first against the name, then the localized adapter kind, then the
        // resource kind, and finally each parent group name.
        if (item.getName().toLowerCase().contains(searchKey) ||
            item.getLocalizedAdapterKind().toLowerCase().contains(searchKey) ||
            item.getLocalizedResourceKind().toLowerCase().contains(searchKey))
        {
            return true;
        }
        else
        {
            // Check if the search key matches with any parent group name
            Set<GroupInfo> groupInfoSet = item.getGroupInfoSet();
            for (GroupInfo groupInfo : groupInfoSet)
            {
                if (groupInfo.getName().toLowerCase().contains(searchKey))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Check whether the resource is not existing:<br>
     * 
     * A null <code>cachedResData</code> means not existing. Otherwise the resource is existing if its states are null or empty,
     * or if at least one state is not the resource not existing state.
     */
    private boolean isResourceNotExisting(CachedResourceData cachedResData)
    {
        // For example, null gives true, no states gives false, [NOTEXISTING, null] gives true, and
        // [NOTEXISTING, X] gives false.
        if (cachedResData != null)
        {
            Collection<CommonConstants.ResourceStateEnum> adapterStates = cachedResData.getStates();
            //只要有一个状态不是RESOURCE_STATE_NOTEXISTING就代表还存在
            if (adapterStates == null || adapterStates.size() == 0)
            {
                return false;
            }
            else
            {
                for (CommonConstants.ResourceStateEnum resState : adapterStates)
                {
                    // Null states are ignored and neither prove nor disprove existence.
                    if (resState != null && !resState.equals(CommonConstants.ResourceStateEnum.RESOURCE_STATE_NOTEXISTING))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * After this call, only this member can proceed through the lock.
     */
    private void lockComputation()
    {
        // Waits up to ten minutes. A lease of -1 means the lock is held until unlock is called.
        boolean computationLock = computationLockService.lock(COMPUTATION_LOCK, computationLockWaitTimeMillis, -1);
        if (!computationLock)
        {
            throw new RuntimeException("Wait to get computation lock timeout");
        }
    }

    private void unLockComputation()
    {
        // Called only from the finally block in computeEffectivePolicyWrapper, and only after the
        // lock was taken.
        computationLockService.unlock(COMPUTATION_LOCK);
    }
}
