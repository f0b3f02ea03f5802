/*
 * Covers several policy pieces in turn: how GroupPolicyResolver picks a policy per group, the
 * load-once cache, the version a policy gets when it is stored twice, and the resolver that marks
 * symptoms and metrics REFERENCE_ENABLED when something enabled uses them. It then covers
 * inheritance through PolicyResolver, the update set of PolicyContentUpdateResolver, and the merge
 * of uncommitted settings. Tests that need the KV store start a lone Geode cache and shut Spring
 * down before closing it. The other tests build Policy objects in memory with the small helpers
 * here, all keyed under the VM resource kind or the package key.
 */
package com.vmware.vcops.analytics.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.global.UserDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.TimeSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeData;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.Symptom;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomMetricTrigger;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.ConditionTypeEnum;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.junit.jupiter.api.Test;

/** Which policy governs each group, what a policy enables by reference, and the lazily loaded per-policy caches. */
class PolicyResolutionTest {

    /**
     * Random group ids shared by every test in the class; they are only compared, never looked up.
     */
    private static final UUID G1 = UUID.randomUUID();
    private static final UUID G2 = UUID.randomUUID();

    /**
     * A new policy with a random id, attached to the given groups, with no parent set.
     */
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
        // G2 appears only in b, so b governs it.
        assertEquals(b.getId(), effective.get(G2).getPolicyId());

        // The same list in the same order counts as no change.
        assertFalse(resolver.isEffectiveGroupPolicyChanged(Arrays.asList(a, b), Arrays.asList(a, b)));
        // Swapping the order hands G1 to b, so the effective mapping changes although the policies
        // are the same.
        assertTrue(resolver.isEffectiveGroupPolicyChanged(Arrays.asList(a, b), Arrays.asList(b, a)));
        // Dropping b leaves G2 with no policy, which also counts as a change.
        assertTrue(resolver.isEffectiveGroupPolicyChanged(Arrays.asList(a, b), Arrays.asList(a)));
    }

    @Test
    void packageCacheLoadsOnceAndKeepsNoNulls() {
        List<String> loads = new ArrayList<>();
        // An anonymous subclass whose loadValue records each key it is asked for, so the test can
        // count loads; keys starting with "missing" load as null.
        PolicyAttributePackageCache<String, String> cache = new PolicyAttributePackageCache<String, String>() {
            @Override
            String loadValue(String key) {
                loads.add(key);
                return key.startsWith("missing") ? null : key.toUpperCase();
            }
        };
        // With false the cache does not load: a is not cached yet, so the result is null and no
        // load is recorded, as the load list below shows.
        assertNull(cache.get("a", false));
        assertEquals("A", cache.get("a"));
        // The second get of a is served from the cache, so a appears in the load list only once.
        assertEquals("A", cache.get("a"));
        assertNull(cache.get("missing"));
        // A null load is not kept, so the next get of missing loads again, which is why missing
        // appears twice in the list.
        assertFalse(cache.contains("missing"));
        assertNull(cache.get("missing"));
        assertEquals(Arrays.asList("a", "missing", "missing"), loads);

        // b was absent, so the previous value that put returns is null.
        assertNull(cache.put("b", null));
        // put returns the value it replaced.
        assertEquals("A", cache.put("a", "a2"));
        assertEquals("a2", cache.remove("a"));
        // Removing an absent key also gives null.
        assertNull(cache.remove("a"));
        // A null key reads as null without throwing.
        assertNull(cache.get(null));
    }

    @Test
    void aStoredPolicyCarriesTheVersionTheStoreGaveIt() {
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").create();
        try {
            IGlobalPersistence kv = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
            Policy p1 = policy("P1", G1);
            // Stored twice unchanged; the store counts each put, so the version reaches 2.
            kv.batchPutDelete("Policy", Collections.singletonList(p1), null, null, true);
            kv.batchPutDelete("Policy", Collections.singletonList(p1), null, null, true);
            // getPolicyById waits until the cached policy, read from the store, reaches the version the store counts
            assertEquals(2L, kv.getVersion("Policy", p1.getUniqueKey()));
            // The policy read back carries the same version as the store's count.
            assertEquals(2L, ((Policy) kv.get("Policy", p1.getUniqueKey())).getVersion());
        } finally {
            SpringService.getInstance().shutdown();
            cache.close();
        }
    }

    /**
     * The resource kind under which every package element in these tests is filed.
     */
    private static final ResourceKindKey VM = new ResourceKindKey("VMWARE", "VirtualMachine");

    /**
     * Collects the entries into one PackageElement for VM; with no entries it gives settings that
     * hold an empty element.
     */
    private static PackageSettings settings(PackageEntry... entries) {
        PackageElement element = new PackageElement();
        for (PackageEntry entry : entries) {
            element.addOrUpdatePackageEntry(entry);
        }
        PackageSettings settings = new PackageSettings();
        settings.addOrUpdatePackageElement(VM, element);
        return settings;
    }

    /**
     * A default-enabled hard-threshold symptom on the given metric key, which the resolver follows
     * from symptom id to metric.
     */
    private static Symptom ht(String id, MetricKey metricKey) {
        return new Symptom(id, ObjectState.DEFAULT_ENABLED, false, null, ConditionTypeEnum.CONDITION_HT, new SymptomMetricTrigger(metricKey));
    }

    /**
     * Looks up one entry's state under VM; the cast fails on settings of any other type.
     */
    private static ObjectState state(PolicyElementBase settings, String id) {
        return ((PackageSettings) settings).getPackageEntry(VM, id).getState();
    }

    @Test
    void whatEnabledProblemsSymptomsAndKpisUseIsReferenceEnabled() {
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").create();
        try {
            IGlobalPersistence kv = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
            // Definition data: sym1 belongs to prob1 and sym2 to prob2, read by the resolver
            // through the user data service.
            kv.batchPutDelete(UserDataService.DEFINITION_NAMESPACE, Arrays.asList(
                    new SymptomRelationship("sym1", Collections.singleton("prob1")),
                    new SymptomRelationship("sym2", Collections.singleton("prob2"))), null, null, true);

            Map<PolicyElementType, PolicyElementBase> policy = new EnumMap<>(PolicyElementType.class);
            // prob1 is enabled and prob2 disabled, so only sym1 should be pulled in by its
            // problem.
            policy.put(PolicyElementType.PROBLEM, settings(new PackageEntry("prob1", ObjectState.MANUAL_ENABLED),
                    new PackageEntry("prob2", ObjectState.MANUAL_DISABLED)));
            // sym1 and sym2 are disabled by hand, sym3 and sym4 enabled; the enabled ones pull in
            // their metrics.
            policy.put(PolicyElementType.SYMPTOM, settings(new SymptomData("sym1", ObjectState.MANUAL_DISABLED, false, null),
                    new SymptomData("sym2", ObjectState.MANUAL_DISABLED, false, null),
                    new SymptomData("sym3", ObjectState.MANUAL_ENABLED, false, null),
                    new SymptomData("sym4", ObjectState.MANUAL_ENABLED, false, null)));
            // All four metrics start disabled; disk|io alone has its second state argument
            // enabled, and that is what makes it REFERENCE_ENABLED below, since no symptom uses
            // it.
            PackageSettings metrics = settings(new MetricAttributeData("cpu|usage", ObjectState.MANUAL_DISABLED, null, null),
                    new MetricAttributeData("mem|usage", ObjectState.MANUAL_DISABLED, null, null),
                    new MetricAttributeData("disk|io", ObjectState.MANUAL_DISABLED, ObjectState.MANUAL_ENABLED, null),
                    new MetricAttributeData("net|rx", ObjectState.MANUAL_DISABLED, null, null));
            policy.put(PolicyElementType.METRIC_ATTRIBUTE, metrics);
            // Expected to be enabled through sym4, whose metric key is the super metric sm_AB12.
            policy.put(PolicyElementType.SUPER_METRIC_ATTRIBUTE, settings(new MetricAttributeData("ab12", ObjectState.MANUAL_DISABLED, null, null)));

            Map<PolicyElementType, PolicyElementBase> parent = new EnumMap<>(PolicyElementType.class);
            // The parent holds the symptom definitions with their metrics: sym1 on mem|usage, sym2
            // on net|rx, sym3 on cpu|usage, sym4 on the super metric.
            parent.put(PolicyElementType.SYMPTOM, settings(ht("sym1", new MetricKey("mem", "usage")), ht("sym2", new MetricKey("net", "rx")),
                    ht("sym3", new MetricKey("cpu", "usage")), ht("sym4", new MetricKey("Super Metric", "sm_AB12"))));
            // the metric element is still the one the parent holds: it must be copied, not changed
            PackageSettings parentMetrics = new PackageSettings();
            parentMetrics.addOrUpdatePackageElement(VM, metrics.getPackageElement(VM));
            parent.put(PolicyElementType.METRIC_ATTRIBUTE, parentMetrics);
            parent.put(PolicyElementType.SUPER_METRIC_ATTRIBUTE, settings());

            IUserDataService users = SpringService.getBean(SpringService.Beans.DataService.USER_DATA, IUserDataService.class);
            // Resolves in place on the policy's maps, which the state checks below read.
            new PolicyPackageSettingsReferenceResolver(users).resolveCrossReference(policy, parent);

            // the enabled problem's symptom, and the metrics of enabled symptoms and KPIs
            assertEquals(ObjectState.REFERENCE_ENABLED, state(policy.get(PolicyElementType.SYMPTOM), "sym1"));
            // sym2's problem is disabled, so sym2 keeps its manual state.
            assertEquals(ObjectState.MANUAL_DISABLED, state(policy.get(PolicyElementType.SYMPTOM), "sym2"));
            assertEquals(ObjectState.REFERENCE_ENABLED, state(metrics, "cpu|usage"));
            // mem|usage comes from sym1, itself enabled only by reference through prob1, so
            // references chain from problem to symptom to metric.
            assertEquals(ObjectState.REFERENCE_ENABLED, state(metrics, "mem|usage"));
            assertEquals(ObjectState.REFERENCE_ENABLED, state(metrics, "disk|io"));
            // net|rx is used only by sym2, which stayed disabled.
            assertEquals(ObjectState.MANUAL_DISABLED, state(metrics, "net|rx"));
            assertEquals(ObjectState.REFERENCE_ENABLED, state(policy.get(PolicyElementType.SUPER_METRIC_ATTRIBUTE), "ab12"));
            // The same entry still reads MANUAL_DISABLED on the parent's side while metrics reads
            // REFERENCE_ENABLED, so metrics now holds an element of its own.
            assertEquals(ObjectState.MANUAL_DISABLED, state(parentMetrics, "cpu|usage"));
        } finally {
            SpringService.getInstance().shutdown();
            cache.close();
        }
    }

    /**
     * Sets the parent and puts a package map under PACKAGE_RESOURCE_KIND_KEY, adding problem
     * settings only when they are given.
     */
    private static Policy packagePolicy(Policy policy, UUID parentId, PackageSettings problems) {
        policy.setParentPolicyId(parentId);
        Map<PolicyElementType, PolicyElementBase> pkg = new EnumMap<>(PolicyElementType.class);
        if (problems != null) {
            pkg.put(PolicyElementType.PROBLEM, problems);
        }
        policy.getSettings().put(VMConstants.PACKAGE_RESOURCE_KIND_KEY, pkg);
        return policy;
    }

    @Test
    void aPolicyComputedAfterAGrandchildInheritsNothingFromTheGrandchildsParent() {
        Policy defaults = packagePolicy(policy("defaults"), null, settings(new PackageEntry("prob1", ObjectState.DEFAULT_ENABLED)));
        // Given the default package id, so its DEFAULT_ENABLED prob1 is what w inherits.
        defaults.setId(PolicyCacheResolver.DEFAULT_PACKAGE_POLICY_ID);
        // Empty settings for four more package types, so the default package holds one of each
        // alongside its problems.
        for (PolicyElementType type : Arrays.asList(PolicyElementType.SYMPTOM, PolicyElementType.METRIC_ATTRIBUTE,
                PolicyElementType.SUPER_METRIC_ATTRIBUTE, PolicyElementType.CUSTOM_PROFILE)) {
            defaults.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY).put(type, new PackageSettings());
        }
        Policy base = packagePolicy(policy("base"), null, null);
        base.setBasePolicy(true);
        // a cache run computes y, its child z, then w before the base: both hang under the unassigned t
        Policy t = packagePolicy(policy("t"), base.getId(), null);
        // y disables prob1, and z, as y's child, inherits that.
        Policy y = packagePolicy(policy("y", G1), t.getId(), settings(new PackageEntry("prob1", ObjectState.MANUAL_DISABLED)));
        Policy z = packagePolicy(policy("z", G1), y.getId(), null);
        Policy w = packagePolicy(policy("w", G2), t.getId(), null);
        Map<UUID, Policy> helpers = new HashMap<>();
        for (Policy p : Arrays.asList(defaults, base, t, y, z, w)) {
            helpers.put(p.getId(), p);
        }
        Map<UUID, Policy> computed = new HashMap<>();
        // computed is shared with the resolver, and each result is put into it before the next
        // policy is computed, so w is computed with y and z already in that map.
        PolicyResolver resolver = new PolicyResolver(computed, helpers, null);
        for (Policy p : Arrays.asList(y, z, w)) {
            computed.put(p.getId(), resolver.computePolicy(p.getId(), null));
        }

        Map<PolicyElementType, PolicyElementBase> zPkg = computed.get(z.getId()).getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        // z has no problem settings of its own and takes y's disabled state.
        assertEquals(ObjectState.INHERITED_DISABLED, state(zPkg.get(PolicyElementType.PROBLEM), "prob1"));
        // w is no child of y: it keeps the default package's state
        Map<PolicyElementType, PolicyElementBase> wPkg = computed.get(w.getId()).getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
        assertEquals(ObjectState.INHERITED_ENABLED, state(wPkg.get(PolicyElementType.PROBLEM), "prob1"));
    }

    @Test
    void aPolicyUnderANewlyCreatedPolicyLeavesTheNewOneMarkedWhole() {
        // The base policy, with an empty package map and a TimeSettings for VM.
        Policy base = policy("base");
        base.setBasePolicy(true);
        base.getSettings().put(VMConstants.PACKAGE_RESOURCE_KIND_KEY, new EnumMap<>(PolicyElementType.class));
        Map<PolicyElementType, PolicyElementBase> time = new EnumMap<>(PolicyElementType.class);
        time.put(PolicyElementType.TIME, new TimeSettings(true, TimeSettings.DEFAULT_DAYS, 9, 17, 30));
        base.getSettings().put(VM, time);
        Policy created = policy("created");
        created.setParentPolicyId(base.getId());
        // The created policy gets its own EnumMap holding the base's time entry.
        created.getSettings().put(VM, new EnumMap<>(time));
        Policy child = policy("child");
        child.setParentPolicyId(created.getId());
        // Old and new state share the same policies map, and only the helpers differ: child is
        // present in both, created only in the new one.
        Map<UUID, Policy> policies = Collections.singletonMap(base.getId(), base);
        Map<UUID, Policy> oldHelpers = new HashMap<>(policies);
        oldHelpers.put(child.getId(), child);
        Map<UUID, Policy> newHelpers = new HashMap<>(oldHelpers);
        newHelpers.put(created.getId(), created);

        // the child's walk passes the created policy, which is already marked as a whole
        Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> updated =
                new PolicyContentUpdateResolver(base.getId(), policies, oldHelpers, policies, newHelpers).getUpdateInfo();
        // An empty per-type map marks created as changed as a whole, and the child's walk through
        // it added no entries.
        assertEquals(Collections.emptyMap(), updated.get(created.getId()));
        // The base is the same in the old and new state, so it has no entry.
        assertFalse(updated.containsKey(base.getId()));
    }

    @Test
    void aLocalChangeOfOtherKindsOnlyMergesWithThePackageSettings() {
        // A stored base policy with an empty package map and nothing under VM.
        Policy stored = policy("stored");
        stored.setBasePolicy(true);
        stored.getSettings().put(VMConstants.PACKAGE_RESOURCE_KIND_KEY, new EnumMap<>(PolicyElementType.class));
        // A dynamic proxy whose getPolicy returns stored for any id; every other method returns
        // null.
        IPolicyRetriever retriever = (IPolicyRetriever) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IPolicyRetriever.class }, (proxy, method, args) -> method.getName().equals("getPolicy") ? stored : null);
        Map<PolicyElementType, PolicyElementBase> time = new EnumMap<>(PolicyElementType.class);
        time.put(PolicyElementType.TIME, new TimeSettings(true, TimeSettings.DEFAULT_DAYS, 9, 17, 30));
        Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> localChange = new HashMap<>();
        localChange.put(VM, time);

        Policy merged = new PolicySettingsUtil(retriever).mergeUnCommittedSettings(stored.getId(), false, localChange, true, true, true, false);
        // The local TIME change appears under VM in the merged policy.
        assertTrue(merged.getSettings().get(VM).get(PolicyElementType.TIME) instanceof TimeSettings);
        // The stored policy itself is left without a VM entry, so the merge builds a separate
        // policy.
        assertFalse(stored.getSettings().containsKey(VM));
    }
}
