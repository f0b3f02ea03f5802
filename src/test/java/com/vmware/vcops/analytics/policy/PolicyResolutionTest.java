package com.vmware.vcops.analytics.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.policy.Policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Which policy governs each group, and the lazily loaded per-policy caches. */
class PolicyResolutionTest {

    private static final UUID G1 = UUID.randomUUID();
    private static final UUID G2 = UUID.randomUUID();

    private static Policy policy(String name, UUID... groups) {
        Policy policy = new Policy(name);
        policy.setId(UUID.randomUUID());
        policy.getGroupIds().addAll(Arrays.asList(groups));
        return policy;
    }

    @Test
    void effectiveGroupPolicyAndItsChanges() {
        Policy a = policy("a", G1);
        Policy b = policy("b", G1, G2);
        GroupPolicyResolver resolver = new GroupPolicyResolver();
        Map<UUID, GroupPolicyInfo> effective = resolver.computeEffectiveGroupPolicy(Arrays.asList(a, b));
        // on equal priority the first policy seen keeps the group
        assertEquals(a.getId(), effective.get(G1).getPolicyId());
        assertEquals(b.getId(), effective.get(G2).getPolicyId());

        assertFalse(resolver.isEffectiveGroupPolicyChanged(Arrays.asList(a, b), Arrays.asList(a, b)));
        assertTrue(resolver.isEffectiveGroupPolicyChanged(Arrays.asList(a, b), Arrays.asList(b, a)));
        assertTrue(resolver.isEffectiveGroupPolicyChanged(Arrays.asList(a, b), Arrays.asList(a)));
    }

    @Test
    void packageCacheLoadsOnceAndKeepsNoNulls() {
        List<String> loads = new ArrayList<>();
        PolicyAttributePackageCache<String, String> cache = new PolicyAttributePackageCache<String, String>() {
            @Override
            String loadValue(String key) {
                loads.add(key);
                return key.startsWith("missing") ? null : key.toUpperCase();
            }
        };
        assertNull(cache.get("a", false));
        assertEquals("A", cache.get("a"));
        assertEquals("A", cache.get("a"));
        assertNull(cache.get("missing"));
        assertFalse(cache.contains("missing"));
        assertNull(cache.get("missing"));
        assertEquals(Arrays.asList("a", "missing", "missing"), loads);

        assertNull(cache.put("b", null));
        assertEquals("A", cache.put("a", "a2"));
        assertEquals("a2", cache.remove("a"));
        assertNull(cache.remove("a"));
        assertNull(cache.get(null));
    }
}
