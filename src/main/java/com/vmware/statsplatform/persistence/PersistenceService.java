package com.vmware.statsplatform.persistence;

import com.vmware.statsplatform.persistence.exception.XDBError;
import com.vmware.statsplatform.persistence.sqldb.SQLDBSliceInfo;
import com.vmware.statsplatform.persistence.sqldb.SQLHAInfoCache;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.concurrent.Callable;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheClosedException;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.CacheTransactionManager;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientRegionShortcut;
import org.apache.geode.internal.cache.GemFireCacheImpl;
import org.apache.log4j.Logger;

/**
 * Static facade of the persistence layer. The records live in replicated Geode regions of the
 * node; a transaction is a Geode cache transaction. The settings are given by the persistenceService
 * bean of the persistence Spring configuration.
 */
public class PersistenceService {

    private static final Logger logger = Logger.getLogger(PersistenceService.class);

    /** Role of this process towards the controller database. */
    public enum ControllerDBRole {
        MASTER, CLIENT
    }

    private static final String ID_SEQUENCE_REGION = "ID_SEQUENCE_REGION";

    public static volatile ControllerDBRole controllerDBRole;

    private static volatile boolean alarmDBSqlEnabled;

    public void setControllerDBRole(ControllerDBRole role) {
        controllerDBRole = role;
    }

    public void setAlarmDBSqlEnabled(boolean enabled) {
        alarmDBSqlEnabled = enabled;
    }

    /**
     * Whether the display names of definitions and users are also kept in the alarm name store.
     */
    public static boolean isAlarmDBSqlEnabled() {
        SpringService.getInstance();
        return alarmDBSqlEnabled;
    }

    /**
     * The cache of this process; CacheClosedException while it has none.
     */
    public static Cache getCache() {
        return CacheFactory.getAnyInstance();
    }

    /**
     * Lets a process that has no cache yet (a tool) join the distributed system with the gemfire
     * settings it was started with.
     */
    static synchronized void joinDistributedSystem() {
        try {
            CacheFactory.getAnyInstance();
        } catch (CacheClosedException e) {
            logger.info("no cache in this process, joining the distributed system");
            new CacheFactory().create();
        }
    }

    /**
     * The persistence region of that name, created as a replicated region when it does not exist (in a
     * client cache, as a proxy of the server's).
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Region<K, V> getRegion(String name) {
        Cache cache = getCache();
        Region<K, V> region = cache.getRegion(name);
        if (region == null) {
            synchronized (PersistenceService.class) {
                region = cache.getRegion(name);
                if (region == null && ((GemFireCacheImpl) cache).isClient()) {
                    region = ((ClientCache) cache).<K, V> createClientRegionFactory(ClientRegionShortcut.PROXY).create(name);
                } else if (region == null) {
                    region = cache.<K, V> createRegionFactory(RegionShortcut.REPLICATE).create(name);
                }
            }
        }
        return region;
    }

    /**
     * The next number of the named sequence, starting at 1, unique over the distributed system.
     */
    public static int nextId(String sequence) {
        Region<String, Integer> region = getRegion(ID_SEQUENCE_REGION);
        while (true) {
            Integer last = region.putIfAbsent(sequence, 1);
            if (last == null) {
                return 1;
            }
            if (region.replace(sequence, last, last + 1)) {
                return last + 1;
            }
        }
    }

    /**
     * Makes the named sequence go on after the number, which was given out elsewhere.
     */
    public static void raiseId(String sequence, int used) {
        Region<String, Integer> region = getRegion(ID_SEQUENCE_REGION);
        while (true) {
            Integer last = region.putIfAbsent(sequence, used);
            if (last == null || last >= used || region.replace(sequence, last, used)) {
                return;
            }
        }
    }

    /**
     * Runs the callable in a cache transaction: committed when it returns, rolled back when it
     * throws. A call inside a running transaction joins it. A checked exception of the callable
     * comes back as an XDBError.
     */
    public static <T> T executeInTransaction(Callable<T> callable) {
        CacheTransactionManager txManager = getCache().getCacheTransactionManager();
        boolean own = !txManager.exists();
        if (own) {
            txManager.begin();
        }
        boolean done = false;
        try {
            T result = callable.call();
            if (own) {
                txManager.commit();
            }
            done = true;
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new XDBError("Transaction failed: " + e.getMessage(), e);
        } finally {
            if (own && !done && txManager.exists()) {
                txManager.rollback();
            }
        }
    }

    /**
     * Geode transactions read committed data and detect conflicting writes at commit, which covers
     * every isolation level asked for.
     */
    public static void executeInTransaction(final CallableVoid statement, TransactionAttribute attribute) {
        logger.debug("transaction with isolation " + attribute);
        executeInTransaction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                statement.callVoid();
                return null;
            }
        });
    }

    public static XDBDocumentID createXDBDocumentID(ObjectType type, String uuid) {
        return new XDBDocumentID(type, uuid, null);
    }

    /**
     * The data of this node are the master copy; it is known once the platform environment is.
     */
    public static SQLHAInfoCache getSQLHAInfoCache() {
        SQLHAInfoCache cache = new SQLHAInfoCache();
        cache.setMasterSQLDBSliceInfo(new SQLDBSliceInfo(PlatformEnvironment.getPersistenceInstanceName(),
                getCache().getDistributedSystem().getDistributedMember().getHost()));
        return cache;
    }
}
