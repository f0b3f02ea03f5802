package com.vmware.vcops.platform.common.sharding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.geode.cache.Region;
import org.apache.geode.distributed.DistributedMember;
import org.apache.log4j.Logger;

import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.RebalanceProgressResult;
import com.vmware.vcops.platform.api.model.common.result.RemoveShardProgressResult;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.gemfire.GemFireSet;

/**
 * The shard of this process: owns its sharding modules (starts, registers and stops them), keeps
 * the map of resources to shards in RESOURCE_TO_SHARD_REGION (the first shard of a resource is its
 * primary, named by the process instance id of its member), balances the resources over the live
 * shards, moving their data through the modules, and synchronizes the copies of a resource between
 * shards. Each member's shard serves {@link ShardingManagerClient.ShardingManagerInterface} to the others.
 */
public class ShardingManager implements ShardingManagerClient.ShardingManagerInterface {

    private static final Logger logger = Logger.getLogger(ShardingManager.class);

    private static ShardingManager instance;

    private final InitParam initParam;
    private final String name = PlatformEnvironment.getShardInstanceName();
    private final String instanceId = PlatformEnvironment.getProcessInstanceId();
    private final Region<Integer, List<ResourceShardState>> resourceShards;
    private final List<IShardingModule> modules = new CopyOnWriteArrayList<IShardingModule>();
    /** instance ids of the shards removed while their members run; a shard that starts again is no longer removed */
    private final Set<String> removedShards;

    private volatile boolean running;
    private volatile boolean syncEnabled = true;
    private int maxResourceSyncThreads = 1;
    private int syncShutdownTimeout;
    private int maxFailedSyncResourceAllowed;
    private int maxPercentFailedSyncResourceAllowed;
    private ExecutorService syncExecutor;
    private DistributedTaskExecutor taskExecutor;

    private volatile boolean rebalanceStopped;
    private volatile String lastRebalanceError;
    private volatile String lastRemoveError;

    private ShardingManager(InitParam initParam) {
        this.initParam = initParam;
        if (initParam.resourceShardNameCache == null) {
            initParam.resourceShardNameCache = new ResourceShardNameCacheClient(initParam.gemfireCache);
        }
        this.resourceShards = initParam.resourceShardNameCache.getResourceShardsRegion();
        this.removedShards = new GemFireSet<String>(initParam.gemfireCache, "REMOVED_SHARD_REGION");
        removedShards.remove(instanceId);
    }

    /** The shard manager of this process, made on the first call. */
    public static synchronized ShardingManager initAndgetShardServer(InitParam initParam) {
        if (instance == null) {
            instance = new ShardingManager(initParam);
            initParam.gemfireFunctionHandler.registerHandler(instance);
        }
        return instance;
    }

    public static synchronized ShardingManager getShardingManager() {
        return instance;
    }

    /** the name of this shard */
    public String getName() {
        return name;
    }

    public void disableSync() {
        syncEnabled = false;
    }

    public void setMaxResourceSyncThreads(int maxResourceSyncThreads) {
        this.maxResourceSyncThreads = Math.max(1, maxResourceSyncThreads);
    }

    /** @param syncShutdownTimeout seconds that stop waits for running synchronizations */
    public void setSyncShutdownTimeout(int syncShutdownTimeout) {
        this.syncShutdownTimeout = syncShutdownTimeout;
    }

    public void setMaxFailedSyncResourceAllowed(int maxFailedSyncResourceAllowed) {
        this.maxFailedSyncResourceAllowed = maxFailedSyncResourceAllowed;
    }

    public void setMaxPercentFailedSyncResourceAllowed(int maxPercentFailedSyncResourceAllowed) {
        this.maxPercentFailedSyncResourceAllowed = maxPercentFailedSyncResourceAllowed;
    }

    public void setDistributedTaskExecutor(DistributedTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    /** Initializes the module in this shard and registers its servers; starts it when the shard runs. */
    public void addModule(IShardingModule module) {
        module.init(initParam.gemfireCache, name);
        if (module.getServer() != null) {
            initParam.gemfireFunctionHandler.registerHandler(module.getServer());
        }
        Collection<Object> additionalServers = module.getAdditionalServers();
        for (Object server : additionalServers == null ? Collections.emptyList() : additionalServers) {
            if (server != null) {
                initParam.gemfireFunctionHandler.registerHandler(server);
            }
        }
        modules.add(module);
        logger.info("Sharding module " + module.getModuleName() + " added to shard " + name);
        if (running) {
            module.doRun();
        }
    }

    /**
     * Starts the modules and, unless synchronization is off, brings the copies of the resources of
     * this shard up to date with the other shards that hold them.
     */
    public synchronized void doRun() {
        syncExecutor = Executors.newFixedThreadPool(maxResourceSyncThreads);
        running = true;
        for (IShardingModule module : modules) {
            module.doRun();
        }
        if (syncEnabled) {
            synchronizeResources(getCurrentShardResources());
        }
    }

    public synchronized void stop() {
        running = false;
        if (syncExecutor != null) {
            syncExecutor.shutdown();
            try {
                if (!syncExecutor.awaitTermination(syncShutdownTimeout, TimeUnit.SECONDS)) {
                    syncExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                syncExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        for (IShardingModule module : modules) {
            try {
                module.stop();
            } catch (RuntimeException e) {
                logger.error("Failed to stop sharding module " + module.getModuleName(), e);
            }
        }
        synchronized (ShardingManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The resources whose primary or a copy lies in this shard. */
    public Set<Integer> getCurrentShardResources() {
        Set<Integer> result = new HashSet<Integer>();
        ResourceShardState own = new ResourceShardState(instanceId);
        for (Map.Entry<Integer, List<ResourceShardState>> entry : resourceShards.entrySet()) {
            if (entry.getValue() != null && entry.getValue().contains(own)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Synchronizes, in the background, the copy of the resource in this shard with those in the
     * other shards that hold it, through the modules whose names start with one of the prefixes
     * (the product prefix of a prefix, such as "Platform ", left aside); all modules for null.
     */
    public void synchronizeResource(int resourceId, Set<String> modulePrefixes) {
        if (!syncEnabled || syncExecutor == null || syncExecutor.isShutdown()) {
            logger.info("Synchronization is off, resource " + resourceId + " is not synchronized");
            return;
        }
        final List<IShardingModule> selected = selectModules(modulePrefixes);
        final int resId = resourceId;
        syncExecutor.submit(new Runnable() {
            @Override
            public void run() {
                synchronizeOwn(resId, selected);
            }
        });
    }

    @Override
    public PlatformResult synchronizeResource(Integer resourceId, Set<String> modulePrefixes) {
        PlatformTracer tracer = new PlatformTracer("ShardingManager.synchronizeResource");
        synchronizeResource(resourceId.intValue(), modulePrefixes);
        return new PlatformResult(tracer.end());
    }

    private List<IShardingModule> selectModules(Set<String> modulePrefixes) {
        List<IShardingModule> selected = new ArrayList<IShardingModule>();
        for (IShardingModule module : modules) {
            if (!module.supportsSynchronization()) {
                continue;
            }
            boolean matches = modulePrefixes == null;
            for (String prefix : modulePrefixes == null ? Collections.<String>emptySet() : modulePrefixes) {
                String plain = prefix.startsWith(CommonConstants.VCOPS + " ") ? prefix.substring(CommonConstants.VCOPS.length() + 1) : prefix;
                matches |= module.getModuleName().startsWith(plain);
            }
            if (matches) {
                selected.add(module);
            }
        }
        return selected;
    }

    /** @return false when a module failed */
    private boolean synchronizeOwn(int resourceId, List<IShardingModule> selected) {
        List<ResourceShardState> states = resourceShards.get(resourceId);
        boolean synced = true;
        for (ResourceShardState state : states == null ? Collections.<ResourceShardState>emptyList() : states) {
            if (state.getInstanceId().equals(instanceId)) {
                continue;
            }
            String otherShard = PlatformEnvironment.SHARD_PREFIX + state.getInstanceId();
            for (IShardingModule module : selected) {
                try {
                    module.prepareForSynch();
                    module.synchronizeOwn(resourceId, otherShard);
                } catch (Exception e) {
                    synced = false;
                    logger.error("Module " + module.getModuleName() + " failed to synchronize resource " + resourceId + " with "
                            + otherShard, e);
                } finally {
                    module.finaliseSynch();
                }
            }
        }
        return synced;
    }

    /**
     * Synchronizes the resources with the sync threads; gives up when more of them fail than the
     * allowed count or percentage (0 for no limit).
     */
    private void synchronizeResources(final Collection<Integer> resourceIds) {
        final List<IShardingModule> selected = selectModules(null);
        final AtomicInteger failed = new AtomicInteger();
        final int total = resourceIds.size();
        for (final Integer resourceId : resourceIds) {
            syncExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (tooManyFailures(failed.get(), total)) {
                        return;
                    }
                    if (!synchronizeOwn(resourceId, selected) && tooManyFailures(failed.incrementAndGet(), total)) {
                        logger.error("Synchronization of the shard stopped after " + failed.get() + " of " + total
                                + " resources failed");
                    }
                }
            });
        }
    }

    private boolean tooManyFailures(int failed, int total) {
        return (maxFailedSyncResourceAllowed > 0 && failed > maxFailedSyncResourceAllowed)
                || (maxPercentFailedSyncResourceAllowed > 0 && total > 0 && failed * 100 / total > maxPercentFailedSyncResourceAllowed);
    }

    /** The instance ids of the members that run a shard, from the groups of the members, less the removed shards. */
    private Set<String> getLiveShards() {
        Set<String> shards = new TreeSet<String>();
        Set<DistributedMember> members = new HashSet<DistributedMember>(
                initParam.gemfireCache.getDistributedSystem().getAllOtherMembers());
        members.add(initParam.gemfireCache.getDistributedSystem().getDistributedMember());
        for (DistributedMember member : members) {
            for (String group : member.getGroups()) {
                String id = PlatformEnvironment.getShardInstanceId(group);
                if (id != null) {
                    shards.add(id);
                }
            }
        }
        shards.add(instanceId);
        shards.removeAll(removedShards);
        return shards;
    }

    /** A scheme that balances the resources (those of the map and of the inventory) over the live shards. */
    public ShardBalancingScheme getShardBalancingScheme() {
        return createScheme(getLiveShards());
    }

    private Set<Integer> getResources() {
        Set<Integer> resources = new TreeSet<Integer>(resourceShards.keySet());
        try {
            resources.addAll(SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class)
                    .getAllResourceIds());
        } catch (RuntimeException e) {
            logger.warn("The resources of the inventory are not known: " + e);
        }
        return resources;
    }

    /**
     * Each shard keeps its resources up to an even share (the resources divided by the shards,
     * rounded up); the rest, and the resources without a live shard, move to the shards with room.
     */
    private ShardBalancingScheme createScheme(Set<String> shards) {
        ShardBalancingScheme scheme = new ShardBalancingScheme();
        if (shards.isEmpty()) {
            return scheme;
        }
        Map<String, Integer> load = new HashMap<String, Integer>();
        for (String shard : shards) {
            load.put(shard, 0);
        }
        Set<Integer> resources = getResources();
        int share = (resources.size() + shards.size() - 1) / shards.size();
        List<Integer> toPlace = new ArrayList<Integer>();
        for (Integer resourceId : resources) {
            List<ResourceShardState> states = resourceShards.get(resourceId);
            String primary = states == null || states.isEmpty() ? null : states.get(0).getInstanceId();
            if (primary != null && load.containsKey(primary) && load.get(primary) < share) {
                load.put(primary, load.get(primary) + 1);
            } else {
                toPlace.add(resourceId);
            }
        }
        for (Integer resourceId : toPlace) {
            String target = null;
            for (String shard : shards) {
                if (target == null || load.get(shard) < load.get(target)) {
                    target = shard;
                }
            }
            load.put(target, load.get(target) + 1);
            scheme.getMoves().put(resourceId, target);
        }
        return scheme;
    }

    /** Moves the resources of the scheme, in a distributed task. */
    public void rebalanceShards(ShardBalancingScheme scheme) throws DistributedTaskException {
        if (taskExecutor == null) {
            throw new DistributedTaskException("The shard " + name + " runs no distributed tasks");
        }
        rebalanceStopped = false;
        taskExecutor.execute(new DistributedTaskRebalanceShards(scheme));
    }

    /**
     * Moves the resources of the shards (instance ids or shard names) to the other live shards; the
     * shards stay removed, for every member's balancing, while their members run.
     */
    public void removeShards(Set<String> shardNames) throws DistributedTaskException {
        Set<String> shards = getLiveShards();
        Set<String> removed = new HashSet<String>(shards);
        for (String shardName : shardNames) {
            String id = PlatformEnvironment.getShardInstanceId(shardName);
            shards.remove(id != null ? id : shardName);
        }
        lastRemoveError = shards.isEmpty() ? "No shard is left to take the resources of " + shardNames : null;
        if (lastRemoveError != null) {
            throw new DistributedTaskException(lastRemoveError);
        }
        removed.removeAll(shards);
        removedShards.addAll(removed);
        rebalanceShards(createScheme(shards));
    }

    /**
     * Carries out the moves of a scheme until stopRebalancing: a resource of this shard or of no
     * shard moves here; one of another shard, through that shard.
     */
    void applyScheme(ShardBalancingScheme scheme) {
        lastRebalanceError = null;
        for (Map.Entry<Integer, String> move : scheme.getMoves().entrySet()) {
            if (rebalanceStopped) {
                logger.info("Rebalancing stopped");
                return;
            }
            List<ResourceShardState> states = resourceShards.get(move.getKey());
            String source = states == null || states.isEmpty() ? null : states.get(0).getInstanceId();
            PlatformResult result;
            if (source == null) {
                resourceShards.put(move.getKey(), new ArrayList<ResourceShardState>(
                        Collections.singletonList(new ResourceShardState(move.getValue()))));
                continue;
            } else if (source.equals(instanceId)) {
                result = moveResource(move.getKey(), move.getValue());
            } else {
                result = new ShardingManagerClient().moveResource(source, move.getKey(), move.getValue());
            }
            if (result.anyFailure()) {
                lastRebalanceError = result.formatErrorMessage("Failed to move resource " + move.getKey() + ": ");
                logger.error(lastRebalanceError);
            }
        }
    }

    /**
     * Copies the data of the resource to the shard, deletes the data here and makes that shard its
     * primary; while it moves, both shards hold it, so data that they share stays.
     */
    @Override
    public PlatformResult moveResource(Integer resourceId, String destInstanceId) {
        PlatformTracer tracer = new PlatformTracer("ShardingManager.moveResource");
        String destShard = PlatformEnvironment.SHARD_PREFIX + destInstanceId;
        try {
            if (!destInstanceId.equals(instanceId)) {
                resourceShards.put(resourceId, new ArrayList<ResourceShardState>(
                        Arrays.asList(new ResourceShardState(instanceId), new ResourceShardState(destInstanceId))));
                for (IShardingModule module : modules) {
                    if (module.supportsRebalance()) {
                        module.copyResource(resourceId, destShard);
                    }
                }
                for (IShardingModule module : modules) {
                    if (module.supportsRebalance()) {
                        module.deleteResource(resourceId);
                    }
                }
            }
            resourceShards.put(resourceId, new ArrayList<ResourceShardState>(
                    Collections.singletonList(new ResourceShardState(destInstanceId))));
            return new PlatformResult(tracer.end());
        } catch (Exception e) {
            return PlatformResult.createErrorResult(PlatformResult.class, "Failed to move resource " + resourceId + " to "
                    + destShard + ": " + e.getMessage(), e, tracer.end());
        }
    }

    public void stopRebalancing() {
        rebalanceStopped = true;
    }

    public RemoveShardProgressResult getShardRemoveProgress() {
        PlatformTracer tracer = new PlatformTracer("ShardingManager.getShardRemoveProgress");
        return lastRemoveError != null ? new RemoveShardProgressResult(lastRemoveError, tracer.end()) : progress(new RemoveShardProgressResult(), tracer);
    }

    public RebalanceProgressResult getRebalanceProgress() {
        PlatformTracer tracer = new PlatformTracer("ShardingManager.getRebalanceProgress");
        return lastRebalanceError != null ? new RebalanceProgressResult(lastRebalanceError, tracer.end()) : progress(new RebalanceProgressResult(), tracer);
    }

    private <T extends PlatformResult> T progress(T result, PlatformTracer tracer) {
        result.setTracer(tracer.end());
        return result;
    }
}
