package com.vmware.vcops.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A shard server's calls run by name on its data service, each answer or fault wrapped in a PlatformResult. */
class ShardingDelegatorTest {

    /** the remote interface of a shard server: every call answers a PlatformResult */
    public interface Shard {
        PlatformResult fetchByIdSet(List<Integer> ids);
        PlatformResult fetchAll(List<Integer> ids);
        PlatformResult count(String kind);
        PlatformResult delete(Integer id);
        PlatformResult fail();
    }

    /** the data service behind it: the same names, with its own return and parameter types */
    public static class Service {
        final List<Integer> deleted = new ArrayList<>();
        public List<Integer> fetchByIdSet(List<Integer> ids) { return new ArrayList<>(ids); }
        public List<Integer> fetchAll(List<Integer> ids) { return new ArrayList<>(ids); }
        public Integer count(Object kind) { return kind.toString().length(); }
        public void delete(Integer id) { deleted.add(id); }
        public Integer fail() { throw new IllegalStateException("boom"); }
    }

    /** keeps the even ids of fetchByIdSet, as a shard keeps the rows it answers for */
    private static class EvenShard extends ShardingDelegator<Service> {
        final Service service = new Service();
        EvenShard() { super(new HashSet<>(Arrays.asList("fetchByIdSet"))); }
        @Override protected Service getTarget() { return service; }
        @Override protected Object filterResult(Object data) {
            ((List<Integer>) data).removeIf(i -> i % 2 != 0);
            return data;
        }
    }

    @Test
    void callsAreDelegatedFilteredAndWrapped() {
        EvenShard server = new EvenShard();
        Shard shard = ShardingDelegator.createDelegate(server, Shard.class);
        assertEquals(Arrays.asList(2, 4), ((Result<?>) shard.fetchByIdSet(Arrays.asList(1, 2, 3, 4))).getValue());
        // only the named methods are filtered
        assertEquals(Arrays.asList(1, 2, 3), ((Result<?>) shard.fetchAll(Arrays.asList(1, 2, 3))).getValue());
        // falls back to a service method taking Object parameters
        assertEquals(4, ((Result<?>) shard.count("disk")).getValue());

        // a void method answers a plain result
        PlatformResult deleted = shard.delete(5);
        assertTrue(deleted.isSucceeded());
        assertEquals(Arrays.asList(5), server.service.deleted);

        // a fault comes back as a failure naming its cause, traced under the service's name
        PlatformResult failed = shard.fail();
        assertFalse(failed.isSucceeded());
        assertTrue(failed.getErrorMessage().contains("Caused by: boom"), failed.getErrorMessage());
        assertTrue(failed.getTracer().toString().contains("Service.fail"));
    }
}
