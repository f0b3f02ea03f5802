package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.PersistenceService;

import java.util.concurrent.Callable;

import org.apache.geode.distributed.DistributedLockService;

/**
 * Runs work under a lock that holds across the members of the distributed system.
 */
public class LockUtils {

    private static final String LOCK_SERVICE = "PersistenceLockService";

    private static synchronized DistributedLockService getLockService() {
        DistributedLockService service = DistributedLockService.getServiceNamed(LOCK_SERVICE);
        if (service == null) {
            service = DistributedLockService.create(LOCK_SERVICE,
                    PersistenceService.getCache().getDistributedSystem());
        }
        return service;
    }

    /**
     * Runs the callable holding the named lock, waiting at most timeout ms for it; the lock is
     * let go after lease ms even if its holder dies.
     */
    public static <T> T executeWithLock(Callable<T> callable, String lockName, Integer timeout, Integer lease)
            throws Exception {
        DistributedLockService service = getLockService();
        if (!service.lock(lockName, timeout, lease)) {
            throw new IllegalStateException("could not get lock " + lockName + " within " + timeout + " ms");
        }
        try {
            return callable.call();
        } finally {
            service.unlock(lockName);
        }
    }
}
