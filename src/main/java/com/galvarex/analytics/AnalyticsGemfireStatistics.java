/*
 * Gathers Apache Geode management metrics and cluster settings into a SliceMetricData, keyed by
 * MetricKey paths under a "GemfireCluster" root. init must run first: it gets a ManagementService
 * for the cache and, on any node whose controller DB role is not CLIENT, starts the JMX manager.
 * collectGemfireMetrics does nothing until that init has succeeded. Each pass adds configuration
 * values and counts, then cluster-wide system, member and distributed-region metrics on non-client
 * nodes only, then cache-server and local-region metrics on every node that has a management
 * service. Each collector catches and logs its own exceptions, so one failing bean does not stop
 * the other collectors.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.ConnectionInfo;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.gemfire.GemfireProperties;

import java.util.Arrays;

import javax.management.ObjectName;

import org.apache.geode.cache.Cache;
import org.apache.geode.management.AlreadyRunningException;
import org.apache.geode.management.CacheServerMXBean;
import org.apache.geode.management.DiskMetrics;
import org.apache.geode.management.DistributedRegionMXBean;
import org.apache.geode.management.DistributedSystemMXBean;
import org.apache.geode.management.JVMMetrics;
import org.apache.geode.management.ManagementService;
import org.apache.geode.management.MemberMXBean;
import org.apache.geode.management.NetworkMetrics;
import org.apache.geode.management.OSMetrics;
import org.apache.geode.management.RegionMXBean;
import org.apache.log4j.Logger;

/**
 * Holds one ManagementService across calls; the same instance is expected to be initialized once
 * and then polled repeatedly.
 */
public class AnalyticsGemfireStatistics
{
	private static Logger		logger	= Logger.getLogger(AnalyticsGemfireStatistics.class);

	private static final String	GEMFIRE_CLUSTER = "GemfireCluster";
	private static final String	GEMFIRE_SYSTEM = "System";
	private static final String	GEMFIRE_MEMBER = "Member";
	private static final String	GEMFIRE_REGION = "Region";

	private static final String     REGION_PATH_PREFIX = "/";

	/**
	 * Written only by init; volatile so a thread calling collectGemfireMetrics sees the value init
	 * wrote from another thread.
	 */
	private volatile boolean	initialized = false;

	/**
	 * Looked up once and kept; it stays null if the lookup threw, and on a CLIENT node init still
	 * reports success with it null, which collectGemfireMetrics then logs on every pass.
	 */
	private ManagementService	managementService;

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * The service must be resolved before initManager, because starting the manager calls through
	 * it. A repeat call skips the lookup once the field is set but retries the manager start.
	 */
	public void init(Cache gemfireCache)
	{
		initGemfireManagementService(gemfireCache);
		// On a non-client node with a null service, startManager throws NullPointerException,
		// which initManager catches and turns into false, so initialized stays false.
		initialized = initManager();
	}

	/**
	 * Adds one pass of metrics to the given container; the caller owns it and the pass only adds
	 * entries, never clears them.
	 */
	public void collectGemfireMetrics(SliceMetricData sliceMetricData)
	{
		if (!initialized)
		{
			logger.warn("Not initialized!");
			return;
		}

		// Configuration values and counts come from GemfireProperties and PersistenceService, not
		// the management service, so they are added before the null check and are reported even
		// without one.
		collectProperties(sliceMetricData);
		collectCounts(sliceMetricData);

		if (managementService != null)
		{
			// The role is re-read on every pass, so a node that changes between client and
			// master/replica starts or stops reporting cluster-wide metrics on the next call.
			if (isMasterOrReplica())
			{
				// gather system metrics only from master/replica, othwise we'll have incorrect data in ui
				collectDistributedSystemValues(sliceMetricData);

				// gather metrics for member only from master/replica
				collectMemberValues(sliceMetricData);

				// gather region metrics only from master/replica
				collectDistributedRegionValues(sliceMetricData, "FORWARD_DATA_REGION",
						"FORWARD_DATA_REGION");
				collectDistributedRegionValues(sliceMetricData, "ANALYTICS_RESOURCE_CACHE_REGION",
						"ANALYTICS_RESOURCE_CACHE_REGION");
			}

            // gather metrics from all analytics servers
			collectCacheServerValues(sliceMetricData);

			// gather local region metrics from all analytics servers
			collectLocalRegionValues(sliceMetricData, "FORWARD_DATA_REGION",
			        "FORWARD_DATA_REGION",
			        PlatformEnvironment.getAnalyticsInstanceName());
			// The member segment here is the analytics instance name from PlatformEnvironment,
			// whereas member and cache-server keys use the Geode member name from MemberMXBean.
			collectLocalRegionValues(sliceMetricData, "ANALYTICS_RESOURCE_CACHE_REGION",
			        "ANALYTICS_RESOURCE_CACHE_REGION",
			        PlatformEnvironment.getAnalyticsInstanceName());
		}
		else
		{
			logger.warn("managementService member is NULL");
		}
	}

	/**
	 * Reads both counts from the loaded GemfireProperties on every call.
	 */
	private void collectCounts(SliceMetricData sliceMetricData)
	{
		ConnectionInfo[] locators = GemfireProperties.getLoadedProperties().getLocators();
		// A null locator array is reported as -1, so it stays distinct from an empty array, which
		// reports 0.
		sliceMetricData.add(new MetricKey(true, "LocatorCount"), (locators != null ? locators.length : -1));
		// getServersCount is unboxed via intValue, so a null count throws here; that exception is
		// not caught in this class.
		sliceMetricData.add(new MetricKey(true, "ServersCount"), GemfireProperties.getLoadedProperties().getServersCount().intValue());
	}

	private void collectProperties(SliceMetricData sliceMetricData)
	{
		// Reports 1 for any redundancy level above zero, e.g. level 1 gives 1 and level 0 gives 0.
		sliceMetricData.add(new MetricKey(true, "HAEnabled"), GemfireProperties.getLoadedProperties().getShardRedundancyLevel() > 0 ? 1 : 0);
		sliceMetricData.add(new MetricKey(true, "ShardRedundancyLevel"), GemfireProperties.getLoadedProperties().getShardRedundancyLevel());
		// An unset role is reported as MASTER, which matches isMasterOrReplica treating null as
		// non-client.
		if (PersistenceService.controllerDBRole != null)
		{
			sliceMetricData.add(new MetricKey(true, "ControllerDBRole"), PersistenceService.controllerDBRole.ordinal());
		}
		else
		{
			sliceMetricData.add(new MetricKey(true, "ControllerDBRole"), PersistenceService.ControllerDBRole.MASTER.ordinal());
		}
	}

	/**
	 * Prefers an existing service for the cache and creates one only when none exists. Any
	 * exception is logged and the field is left as it was.
	 */
	private void initGemfireManagementService(Cache cache)
	{
		try
		{
			if (managementService == null)
			{
				logger.info("get existing gemfire managment service instance");
				managementService = ManagementService.getExistingManagementService(cache);

				if (managementService == null)
				{
					logger.info("get new gemfire managment service instance");
					managementService = ManagementService.getManagementService(cache);
				}
			}
		}
		catch(Exception e)
		{
			logger.error("Problem getting gemfire management service instance", e);
		}
	}

	/**
	 * Master or Replica status can change from time to time, so isMasterOrReplica has to be called any time
	 * prior to adding metrics.
	 */
	private boolean isMasterOrReplica()
	{
		// Only CLIENT returns false; null and every other role count as master or replica.
		if (PersistenceService.controllerDBRole == PersistenceService.ControllerDBRole.CLIENT)
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns whether the node is ready for collection. Client nodes return true without starting
	 * anything.
	 */
	private boolean initManager()
	{
		if (isMasterOrReplica())
		{
			try
			{
				logger.info("Master or Replica detected, calling ManagementService.startManager");
				// On a repeat init the manager is already running, so AlreadyRunningException
				// below is treated as success rather than an error.
				managementService.startManager();
			}
			catch(AlreadyRunningException e)
			{
				return true;
			}
			catch(Exception e)
			{
				logger.error("Unexpected error starting manager via managmentService"	, e);
				return false;
			}
		}

		return true;
	}

	/**
	 * Keys take the form GemfireCluster/System/Member/<member name>/<metric> for this member's own
	 * bean. A null bean adds nothing.
	 */
	private void collectMemberValues(SliceMetricData sliceMetricData)
	{
		try
		{
			MemberMXBean beanMember = managementService.getMemberMXBean();
			if (beanMember != null)
			{
			    String memberName = beanMember.getName();
	            logger.info("Adding metrics for local gemfire member " + memberName);
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("CacheListenerCallsAvgLatency"), beanMember.getCacheListenerCallsAvgLatency());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("CacheWriterCallsAvgLatency"), beanMember.getCacheWriterCallsAvgLatency());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("DeserializationAvgLatency"), beanMember.getDeserializationAvgLatency());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("FunctionExecutionRate"), beanMember.getFunctionExecutionRate());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("JVMPauses"), beanMember.getJVMPauses());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("NumRunningFunctions"), beanMember.getNumRunningFunctions());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("PutsRate"), beanMember.getPutsRate());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("GetsRate"), beanMember.getGetsRate());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("GetsAvgLatency"), beanMember.getGetsAvgLatency());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("PutsAvgLatency"), beanMember.getPutsAvgLatency());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("SerializationAvgLatency"), beanMember.getSerializationAvgLatency());
			}
		}
		catch(Exception e)
		{
			logger.error("Error getting forward data region values", e);
		}
	}

	/**
	 * The display name, not the prefixed path, goes into the keys, so key names stay unchanged
	 * whether the caller passes "X" or "/X".
	 */
	private void collectDistributedRegionValues(SliceMetricData sliceMetricData, String regionName, String regionDisplayName)
	{
        // For example "FORWARD_DATA_REGION" becomes "/FORWARD_DATA_REGION", while
        // "/FORWARD_DATA_REGION" is passed through unchanged.
        if (!regionName.startsWith(REGION_PATH_PREFIX))
        {
            // Have to prepend REGION_PATH_PREFIX, ie. getDistributedRegionMXBean()
            // expects region name in "/region" rather than "region" format
            regionName = REGION_PATH_PREFIX + regionName;
        }
	    try
	    {
	        DistributedRegionMXBean regionBean = managementService.getDistributedRegionMXBean(regionName);
	        // A null bean means the manager has no aggregated view of that region yet; the pass
	        // then adds nothing for it and logs no error.
	        if (regionBean != null)
	        {
	            logger.info("Adding metrics for distributed region " + regionName);
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add("SystemRegionEntryCount"), regionBean.getSystemRegionEntryCount());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add("DestroyRate"), regionBean.getDestroyRate());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add("CreatesRate"), regionBean.getCreatesRate());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add("GetsRate"), regionBean.getGetsRate());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add("BucketCount"), regionBean.getBucketCount());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add("AvgBucketSize"), regionBean.getAvgBucketSize());
	        }
	    }
	    catch(Exception e)
	    {
	        logger.error("Error getting " + regionDisplayName + " values", e);
	    }
	}

    /**
     * Reports one region's metrics as seen by this member's cache, keyed under both the region
     * display name and the given member name.
     */
    private void collectLocalRegionValues(SliceMetricData sliceMetricData, String regionName, String regionDisplayName, String memberName)
    {
        if (!regionName.startsWith(REGION_PATH_PREFIX))
        {
            // Have to prepend REGION_PATH_PREFIX, ie. getLocalRegionMBean()
            // expects region name in "/region" rather than "region" format
            regionName = REGION_PATH_PREFIX + regionName;
        }
        try
        {
            // Reads the region bean of the local cache, so it works on client-role nodes too,
            // where no manager was started.
            RegionMXBean beanRegion = managementService.getLocalRegionMBean(regionName);
            if (beanRegion != null)
            {
                logger.info("Adding metrics for local region " + regionName);
                sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add(GEMFIRE_MEMBER, memberName).add("ActualRedundancy"), beanRegion.getActualRedundancy());
                sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add(GEMFIRE_MEMBER, memberName).add("BucketCount"), beanRegion.getBucketCount());
                sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add(GEMFIRE_MEMBER, memberName).add("AvgBucketSize"), beanRegion.getAvgBucketSize());
                sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add(GEMFIRE_MEMBER, memberName).add("CreatesRate"), beanRegion.getCreatesRate());
                sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add(GEMFIRE_MEMBER, memberName).add("GetsRate"), beanRegion.getGetsRate());
                sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add(GEMFIRE_MEMBER, memberName).add("DestroyRate"), beanRegion.getDestroyRate());
                sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER).add(GEMFIRE_REGION, regionDisplayName).add(GEMFIRE_MEMBER, memberName).add("HitCount"), beanRegion.getHitCount());
            }
        }
        catch(Exception e)
        {
            logger.error("Error getting " + regionDisplayName + " values", e);
        }
    }

	/**
	 * Runs only on master/replica nodes, where the started manager aggregates every member's data.
	 */
	private void collectDistributedSystemValues(SliceMetricData sliceMetricData)
	{
		try
		{
			DistributedSystemMXBean beanSystem = managementService.getDistributedSystemMXBean();

			if (beanSystem != null)
			{
			    logger.info("Adding metrics for distributed system");
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("AvgReads"), beanSystem.getAverageReads());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("AvgWrites"), beanSystem.getAverageWrites());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("DiskReadsRate"), beanSystem.getDiskReadsRate());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("DiskWritesRate"), beanSystem.getDiskWritesRate());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("GarbageCollectionCount"), beanSystem.getGarbageCollectionCount());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("JVMPauses"), beanSystem.getJVMPauses());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("DiskFlushAvgLatency"), beanSystem.getDiskFlushAvgLatency());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("NumRunningFunctions"), beanSystem.getNumRunningFunctions());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("NumClients"), beanSystem.getNumClients());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("TotalHitCount"), beanSystem.getTotalHitCount());
	            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add("TotalMissCount"), beanSystem.getTotalMissCount());

	            // Per-member detail reuses the same system bean; that method has its own try, so
	            // its failures do not discard the totals already added.
	            collectDistributedMemberValues(sliceMetricData, beanSystem);
			}
		}
		catch(Exception e)
		{
			logger.error("Error getting distributed system values", e);
		}
	}
	
	/**
	 * Reports the client connection count for this member's own cache servers only, found by
	 * filtering the cluster-wide list of cache server names.
	 */
	private void collectCacheServerValues(SliceMetricData sliceMetricData)
    {
        try
        {
            DistributedSystemMXBean beanSystem = managementService.getDistributedSystemMXBean();
            MemberMXBean beanMember = managementService.getMemberMXBean();
            if (beanSystem != null && beanMember != null)
            {
                String localMemberName = beanMember.getName();
                
                logger.info("Adding metrics for cache servers");
                // creates an array of cache server object names in the cluster
                ObjectName []cacheServers = beanSystem.listCacheServerObjectNames();
                // Each ObjectName carries key properties such as "member" and "port" that identify
                // one cache server in the cluster.
                for (ObjectName name : cacheServers) {
                    
                    // A missing or non-numeric port makes parseInt throw; the outer catch then
                    // ends the loop, so later servers in the list are skipped for this pass.
                    int port = Integer.parseInt(name.getKeyPropertyList().get("port"));
                    String memberName = name.getKeyPropertyList().get("member");
                    
                    logger.info("Trying to add metric of member " + memberName + ", on localMemberName " + localMemberName );
                    // The match is against the local member name, because
                    // getLocalCacheServerMXBean can only return servers hosted by this member; a
                    // non-positive port is skipped.
                    if (memberName != null && memberName.equals(localMemberName) && port > 0) 
                    {
                        CacheServerMXBean localCacheServer = managementService.getLocalCacheServerMXBean(port);
                        if (localCacheServer != null) 
                        {
                            sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, memberName).add("ConnectedClients"), localCacheServer.getCurrentClients());
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.error("Error getting cache server values", e);
        }
    }

	/**
	 * For each non-locator member, adds disk, network, JVM and OS figures under
	 * GemfireCluster/System/Member/<member>. Each group is added only when its bean is non-null.
	 */
	private void collectDistributedMemberValues(SliceMetricData sliceMetricData, DistributedSystemMXBean beanSystem)
	{
		try
		{
			String[] members = beanSystem.listMembers();
			if (members != null)
			{
				for (String member : Arrays.asList(members))
				{
				    // Member ids containing ":locator)<" are treated as locators and get no
				    // metrics.
				    if (member.contains(":locator)<"))
				    {
				        // skip locator members
				        continue;
				    }
				    logger.info("Adding metrics for distributed system member: " + member);
					// Each show* call names the member by the same id returned from listMembers.
					DiskMetrics beanDisk = beanSystem.showDiskMetrics(member);
					if (beanDisk != null)
					{
	                    sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("Disk").add("DiskFlushAvgLatency"), beanDisk.getDiskFlushAvgLatency());
	                    sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("Disk").add("DiskReadsRate"), beanDisk.getDiskReadsRate());
	                    sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("Disk").add("DiskWritesRate"), beanDisk.getDiskWritesRate());
					}

					NetworkMetrics beanNetwork = beanSystem.showNetworkMetric(member);

					if (beanNetwork != null)
					{
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("Network").add("BytesReceivedRate"), beanNetwork.getBytesReceivedRate());
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("Network").add("BytesSentRate"), beanNetwork.getBytesSentRate());
					}

					JVMMetrics beanJvm = beanSystem.showJVMMetrics(member);
					if (beanJvm != null)
					{
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("JVM").add("TotalThreads"), beanJvm.getTotalThreads());
                        // Memory values are divided by 1024 twice to give mebibytes with the
                        // remainder dropped, e.g. 536870912 becomes 512 and 1048575 becomes 0.
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("JVM").add("CommitedMemory"), beanJvm.getCommittedMemory() / 1024 / 1024);
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("JVM").add("GCTimeMillis"), beanJvm.getGcTimeMillis());
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("JVM").add("MaxMemory"), beanJvm.getMaxMemory() / 1024 / 1024);
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("JVM").add("UsedMemory"), beanJvm.getUsedMemory() / 1024 / 1024);
					}

					OSMetrics beanOs = beanSystem.showOSMetrics(member);
					if (beanOs != null)
					{
	                    // Unlike committed virtual memory below, the physical memory and swap
	                    // sizes are reported without the mebibyte conversion.
	                    sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("FreePhysicalMemory"), beanOs.getFreePhysicalMemorySize());
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("FreeSwapSpace"), beanOs.getFreeSwapSpaceSize());
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("TotalPhysicalMemory"), beanOs.getTotalPhysicalMemorySize());
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("TotalSwapSpace"), beanOs.getTotalSwapSpaceSize());
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("CommittedVirtualMemorySize"), beanOs.getCommittedVirtualMemorySize() / 1024 / 1024);
                        sliceMetricData.add(new MetricKey(GEMFIRE_CLUSTER, GEMFIRE_SYSTEM).add(GEMFIRE_MEMBER, member).add("SystemLoadAverage"), beanOs.getSystemLoadAverage());
					}
				}
			}
		}
		catch(Exception e)
		{
			// A failure for one member ends the loop, so members after it get no metrics in this
			// pass, while those already added stay.
			logger.error("Error getting system member values", e);
		}
	}
}
