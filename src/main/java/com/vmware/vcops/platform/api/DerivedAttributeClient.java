/*
 * Answers derived-attribute questions by rebuilding, on every call, the set of derived attribute
 * ids. The set is gathered from the describe service's adapter kinds and from the derived
 * attribute data service's answer for each of their resource kinds. availableDerivedAttributes
 * returns that set as an array, separateDerivedAttributes splits the caller's ids into base and
 * derived by their attribute key id, and expandDerivedAttributes keeps only the base part.
 * Exceptions are logged and returned as a failed Result with its own tracer rather than thrown.
 */
package com.vmware.vcops.platform.api;

import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.IDerivedAttributeDataService;
import com.vmware.vcops.platform.api.model.common.result.Result;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.geode.cache.Cache;
import org.apache.log4j.Logger;

/**
 * Tells the derived attributes from the described resource kinds: an attribute is derived when it
 * is a computed metric of some kind, as the derived attribute data service gives them.
 */
public class DerivedAttributeClient implements IDerivedAttributeService {

    private static final Logger logger = Logger.getLogger(DerivedAttributeClient.class);

    public DerivedAttributeClient() {
    }

    /**
     * The cache is only checked for null; the calls find it through Geode.
     */
    public DerivedAttributeClient(Cache gemfireCache) {
        if (gemfireCache == null) {
            throw new IllegalArgumentException("Gemfire cache is null");
        }
    }

    /**
     * Nothing is kept between calls, so every public call walks all described adapter and resource
     * kinds again.
     */
    private Set<Integer> getDerivedAttributeIds() {
        SpringService spring = SpringService.getInstance();
        IAdapterKindDescribeDataService describeService = spring.getBean(SpringService.Beans.DataService.DESCRIBE.getBeanId(),
                IAdapterKindDescribeDataService.class);
        IDerivedAttributeDataService derivedAttributeService = spring.getBean("derivedAttributeDataService", IDerivedAttributeDataService.class);
        Set<Integer> result = new HashSet<Integer>();
        for (AdapterKind adapterKind : describeService.fetchAllWillNotModify()) {
            // Adapter kinds with no resource kind list are skipped, and so are null answers at the
            // check below. Ids found under several kinds collapse into one entry of the set.
            if (adapterKind.getResourceKinds() == null) {
                continue;
            }
            for (ResourceKind resourceKind : adapterKind.getResourceKinds()) {
                Set<Integer> derived = derivedAttributeService.retrieveDerivedAttributes(adapterKind.getKey(), resourceKind.getKey());
                if (derived != null) {
                    result.addAll(derived);
                }
            }
        }
        return result;
    }

    /**
     * Builds the failure Result around a tracer that is created and ended at once, named for this
     * class and method, such as DerivedAttributeClient.availableDerivedAttributes. The same
     * message goes to the log with the stack trace.
     */
    private static <T> Result<T> failure(String methodName, Exception e) {
        logger.error(methodName + " failed: " + e.getMessage(), e);
        return Result.failure(new PlatformTracer(DerivedAttributeClient.class.getSimpleName() + "." + methodName).end(),
                methodName + " failed: " + e.getMessage());
    }

    @Override
    public Result<long[]> availableDerivedAttributes() {
        try {
            Set<Integer> derived = getDerivedAttributeIds();
            // The array is sized from the set so every id fits. Its order follows HashSet
            // iteration, so callers get no particular order.
            long[] ids = new long[derived.size()];
            int i = 0;
            for (Integer id : derived) {
                ids[i++] = id;
            }
            return Result.success(ids);
        } catch (Exception e) {
            return failure("availableDerivedAttributes", e);
        }
    }

    @Override
    public Result<long[]> expandDerivedAttributes(long[] ids) {
        Result<Pair<long[], long[]>> separated = separateDerivedAttributes(ids);
        // A failed split is passed on with its tracer and message. Because null ids split into a
        // null first part, expanding null returns a success holding null.
        if (!separated.isSucceededCompletely()) {
            return Result.failure(separated.getTracer(), separated.getErrorMessage());
        }
        return Result.success(separated.getValue().getfirst());
    }

    @Override
    public Result<Pair<long[], long[]>> separateDerivedAttributes(long[] ids) {
        if (ids == null) {
            // no ids stands for all metrics of a resource, which are all stored ones
            return Result.success(new Pair<long[], long[]>(null, new long[0]));
        }
        try {
            Set<Integer> derived = getDerivedAttributeIds();
            // Both arrays are sized for the case where every id falls into one group, then trimmed
            // with copyOf. For example, ids {a, b, c} with only b derived give base {a, c} and
            // derived {b}.
            long[] base = new long[ids.length];
            long[] derivedIds = new long[ids.length];
            int baseCount = 0;
            int derivedCount = 0;
            for (long id : ids) {
                // Only the attribute key part of each id is tested, so each metric id of a derived
                // attribute counts as derived; the full id is what gets copied.
                if (derived.contains(CommonUtils.getAttributeKeyId(id))) {
                    derivedIds[derivedCount++] = id;
                } else {
                    base[baseCount++] = id;
                }
            }
            return Result.success(new Pair<long[], long[]>(Arrays.copyOf(base, baseCount), Arrays.copyOf(derivedIds,
                    derivedCount)));
        } catch (Exception e) {
            return failure("separateDerivedAttributes", e);
        }
    }
}
