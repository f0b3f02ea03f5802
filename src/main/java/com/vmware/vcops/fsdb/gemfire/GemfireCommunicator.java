/*
 * Connects this FSDB instance to a Geode cluster cache and keeps a replicated region that maps
 * each FSDB instance name to its FsdbState. connect builds the cache, unless one was passed in,
 * and then the state region, retrying without limit in rounds of five attempts. In standalone mode
 * it also has the analytics communicator create its resource cache regions. The state methods read
 * or write that region under this instance's name, so they need connect to have succeeded first.
 * close shuts the cache and clears the field so a later connect can build a new one.
 */
package com.vmware.vcops.fsdb.gemfire;

import com.galvarex.alive.common.PlatformConstants;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.platform.api.model.common.info.GemfireInfo;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.fsdb.FsdbState;
import com.vmware.vcops.platform.gemfire.DisconnectionCacheListener;
import com.vmware.vcops.platform.gemfire.GemfireProperties;
import com.vmware.vcops.platform.gemfire.LoggingCacheListener;
import com.vmware.vcops.platform.gemfire.SecureCacheFactory;

import java.io.File;
import java.util.TreeMap;

import org.apache.geode.GemFireConfigException;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.PartitionAttributes;
import org.apache.geode.cache.PartitionAttributesFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.apache.log4j.Logger;

public class GemfireCommunicator {
    protected static final Logger logger = Logger.getLogger(GemfireCommunicator.class);

    /**
     * Attempts per round in connect; each failed attempt waits 5 s, and each failed round then
     * waits 30 s more.
     */
    private static final int ATTEMPT_COUNT = 5;

    /**
     * Either supplied by the constructor or created by createCache; close resets it to null.
     */
    private Cache cache = null;
    private PartitionAttributes<?, ?> defaultAttrs;

    /**
     * Null until createFsdbStateRegion sets it during connect; every state method dereferences it
     * directly.
     */
    private Region<String, FsdbState> fsdbStateRegion = null;

    private com.vmware.vcops.analytics.gemfire.GemfireCommunicator analyticsGemfireCommunicator;

    /**
     * Applied to every region factory built by getReplicateRegionFactory.
     */
    private final boolean statisticsEnabled;

    /**
     * Creates GemfireCommunicator to talk to Gemfire.
     *
     * @param cache             - if cache is null then it has to be created via connect() function
     * @param statisticsEnabled whether statistics are enabled on created regions
     */
    public GemfireCommunicator(Cache cache, final boolean statisticsEnabled) {
        this.statisticsEnabled = statisticsEnabled;

        this.cache = cache;
        defaultAttrs = createDefaultPartitionAttributes();

        // The analytics communicator receives the cache reference as it stands at construction,
        // which may be null when connect is expected to create the cache.
        analyticsGemfireCommunicator = new com.vmware.vcops.analytics.gemfire.GemfireCommunicator(cache, false);
    }

    /**
     * Creates Gemfire cache.
     *
     * @throws InterruptedException may be thrown
     */
    public void connect(GemfireProperties properties) throws InterruptedException {
        // Leaves only by the return after a full success, or by an InterruptedException from a
        // sleep; one failed round costs about 5 × 5 s + 30 s = 55 s of waiting.
        while (true) {
            for (int count = 0; count < ATTEMPT_COUNT; ++count) {
                try {
                    if (logger.isInfoEnabled()) {
                        logger.info("Connecting to gemfire ... " + "Attemp " + (count + 1) + " of " + ATTEMPT_COUNT);
                    }

                    // createCache does nothing when a cache already exists, so a retry after a
                    // region failure reuses the cache built earlier.
                    createCache(properties);
                    createFsdbStateRegion();

                    if (FsdbMain.fsdb.getInitParam().standalone) {
                        analyticsGemfireCommunicator.createResourceCacheRegion();
                        analyticsGemfireCommunicator.createResourceCacheColocatedRegions();
                    }

                    return;
                } catch (Exception e) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Can not connect to gemfire", e);
                    } else {
                        logger.error("Can not connect to gemfire. The reason is " + e.getMessage());
                    }
                    Thread.sleep(5000);
                }
            }

            if (logger.isInfoEnabled()) {
                logger.info("Will try again in 30 seconds...");
            }
            Thread.sleep(30000);
        }
    }

    public void updateFsdbState(final FsdbState fsdbState) {
        // Keyed by this instance's name, so each instance overwrites only its own entry.
        fsdbStateRegion.put(PlatformEnvironment.getFsdbInstanceName(), fsdbState);
    }

    public void removeFsdbState() {
        fsdbStateRegion.destroy(PlatformEnvironment.getFsdbInstanceName());
    }

    public TreeMap<String, FsdbState> getFsdbStateMapping() {
        // Copies the region into a TreeMap, giving a snapshot sorted by instance name that later
        // region changes do not affect.
        return new TreeMap<String, FsdbState>(fsdbStateRegion);
    }

    /**
     * Returns properties and regions information.
     *
     * @return GemFire information
     */
    public GemfireInfo getGemfireInfo() {
        GemfireInfo result = new GemfireInfo();
        result.putRegionInfo(new GemfireInfo.RegionInfo(fsdbStateRegion));

        // Populate properties information
        GemfireProperties properties = GemfireProperties.getLoadedProperties();
        // Properties may not have been loaded yet, in which case only the region information is
        // returned.
        if (properties != null) {
            result.setProperties(properties.getProperties());
        }

        return result;
    }

    /**
     * Closes the Gemfire cache.
     */
    public synchronized void close() {
        // The null and isClosed checks make repeated calls harmless.
        if (cache != null && !cache.isClosed()) {
            cache.close();
            cache = null;
        }
    }

    private void createCache(GemfireProperties gemfireProps) throws Exception {
        try {
            logger.debug("Initializing gemfire cache ...");

            // A cache given to the constructor or created by an earlier attempt is kept as it is,
            // and the properties below are not applied to it.
            if (cache == null) {
                String name = PlatformEnvironment.getFsdbInstanceName();

                // For an instance named fsdb-1 this yields "FSDB_GROUP,fsdb-1,LDU_ENTITY_GROUP".
                String gemfireGroups = "FSDB_GROUP," + PlatformEnvironment.getFsdbInstanceName() + "," + "LDU_ENTITY_GROUP";
                logger.info("participating gemfire groups:" + gemfireGroups);
                // For fsdb-1 the base path is USER_LOG_DIR/gemfire_fsdb_1, to which ".gfs" and
                // ".log" are appended below.
                String logFile = PlatformConstants.USER_LOG_DIR + File.separator +
                        "gemfire_" + name.replace('-', '_');
                CacheFactory cacheFactory = new SecureCacheFactory().set("name", name).set("mcast-port", "0")
                        .set("locators", gemfireProps.getLocatorsAsString())
                        .set("log-file-size-limit", Integer.toString(gemfireProps.getLogFileSizeLimit()))
                        .set("log-disk-space-limit", Integer.toString(gemfireProps.getLogDiskSpaceLimit()))
                        .set("archive-file-size-limit", Integer.toString(gemfireProps.getArchiveFileSizeLimit()))
                        .set("archive-disk-space-limit", Integer.toString(gemfireProps.getArchiveDiskSpaceLimit()))
                        .set("statistic-archive-file", logFile + ".gfs")
                        .set("log-file", logFile + ".log")
                        .set("log-level", gemfireProps.getLogLevel())
                        .set("groups", gemfireGroups);

                String redundancyZone = gemfireProps.getRedundancyZone();
                // The redundancy zone is set only when one is configured.
                if (redundancyZone != null) {
                    cacheFactory.set("redundancy-zone", redundancyZone);
                }

                cache = cacheFactory.create();
                logger.info("Gemfire cache successfully initialized");
                cache = cacheFactory.create();
            }

            logger.debug("Done.");
        } catch (GemFireConfigException e) {
            logger.error("Error: Cannot connect to locator!: " + e.getMessage(), e);
            throw e;
        }
    }

    private void createFsdbStateRegion() {
        final boolean statisticsEnabled = false; // TODO - stats enabled
        // Runs only once: after the region is set, later calls do nothing.
        if (cache != null && fsdbStateRegion == null) {
            String regionName = "FSDB_STATE_REGION";
            // Reuses the region when it already exists in this cache instead of creating a second
            // one.
            fsdbStateRegion = cache.getRegion(regionName);
            if (fsdbStateRegion == null) {
                logger.debug("Creating region " + regionName + " ...");
                RegionFactory<String, FsdbState> factory = getReplicateRegionFactory();
                fsdbStateRegion = factory.create(regionName);
            } else {
                logger.debug("Region " + regionName + " already exists.");
            }

            logger.debug("Done.");
            // Hands the region to FsdbMain so other code can use the same region instance.
            FsdbMain.fsdb.setFsdbStateRegion(fsdbStateRegion);
        }
    }

    /**
     * Builds partition attributes with no colocation, no partition resolver and zero redundant
     * copies.
     */
    private PartitionAttributes<?, ?> createDefaultPartitionAttributes() {
        PartitionAttributesFactory<Object, Object> paf = new PartitionAttributesFactory<Object, Object>();
        paf.setColocatedWith(null);
        paf.setPartitionResolver(null);
        paf.setRedundantCopies(0);
        return paf.create();
    }

    private <S, T> RegionFactory<S, T> getReplicateRegionFactory() {
        // REPLICATE gives every member that hosts the region a full copy of its entries.
        final RegionFactory<S, T> factory = cache.createRegionFactory(RegionShortcut.REPLICATE);
        factory.setStatisticsEnabled(statisticsEnabled);
        addStandardListeners(factory);
        return factory;
    }

    private <K, V> void addStandardListeners(final RegionFactory<K, V> factory) {
        // The logging listener is attached only if debug logging is on when the region is created;
        // turning debug on later does not add it.
        if (logger.isDebugEnabled()) {
            factory.addCacheListener(new LoggingCacheListener());
        }
        factory.addCacheListener(new DisconnectionCacheListener());
    }
}
