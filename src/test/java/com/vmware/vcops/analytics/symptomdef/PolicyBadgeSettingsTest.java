/*
 * Tests how PolicyBadgeAKInfoMap builds a local copy of a policy's badge thresholds from a region
 * map, and how update() later brings the copy in line with the region and reports whether anything
 * changed. A kind whose wrapper carries no thresholds is expected to resolve to the adapter kind's
 * "All" wrapper, and a kind absent from the region to none. A second test checks that
 * BadgeSymptomRelation's copy constructor gives the copy a map independent of the original.
 */
package com.vmware.vcops.analytics.symptomdef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A policy's badge thresholds per resource kind, copied from the shared region into the local cache and kept in line with it. */
class PolicyBadgeSettingsTest {

    /**
     * Only the warning level varies between calls; the other two levels stay at 90 and 100. So a
     * workload of 75 reads WARNING at 70 and NORMAL at 80.
     */
    private static BadgeThresholdSettings workload(int warning) {
        BadgeThresholdSettings settings = new BadgeThresholdSettings();
        settings.setValuesOfBadge(Badge.WORKLOAD, warning, false, 90, false, 100, false);
        return settings;
    }

    /**
     * Builds the region side of each test. Rebuilding it with the same arguments gives equal but
     * distinct objects, which is how update() is tested for a real change rather than for
     * identity.
     */
    private static PolicyBadgeAKInfoMap region(int hostWarning, boolean withVm) {
        PolicyBadgeAKInfoMap region = new PolicyBadgeAKInfoMap("VMWARE");
        // The "All" warning level of 50 is why a VirtualMachine workload of 60 later reads
        // WARNING.
        region.setBadgeSettingForAkAll(new BadgeThresholdSettingsWrapper("VMWARE", "All", workload(50)));
        region.addBadgeThresholdSettingWrapper("HostSystem", new BadgeThresholdSettingsWrapper("VMWARE", "HostSystem", workload(hostWarning)));
        if (withVm) {
            // The VirtualMachine wrapper is given null thresholds so that the local map must fall
            // back to "All".
            region.addBadgeThresholdSettingWrapper("VirtualMachine", new BadgeThresholdSettingsWrapper("VMWARE", "VirtualMachine", null));
        }
        return region;
    }

    @Test
    void localSettingsAreCopiedFallBackToAllAndFollowTheRegion() {
        PolicyBadgeAKInfoMap region = region(70, true);
        PolicyBadgeAKInfoMap local = new PolicyBadgeAKInfoMap("VMWARE");
        UUID policy = UUID.randomUUID();
        // create is called once per kind. Datastore is never added to the region, which exercises
        // the missing-kind path.
        local.create(region, policy, "VMWARE", "HostSystem");
        local.create(region, policy, "VMWARE", "VirtualMachine");
        local.create(region, policy, "VMWARE", "Datastore");

        BadgeThresholdSettingsWrapper host = local.getSetting("HostSystem");
        // The local thresholds must be a separate object from the region's, so a change in the
        // region reaches the local map only through update().
        assertNotSame(region.getSetting("HostSystem").getBadgeThresholdSetting(), host.getBadgeThresholdSetting());
        assertEquals(BadgeState.WARNING, host.getBadgeThresholdSetting().getBadgeState(Badge.WORKLOAD, 75));
        // a kind without its own thresholds takes the adapter kind's "All" ones; an unknown kind has none
        assertSame(local.getBadgeSettingForAkAll(), local.getSetting("VirtualMachine"));
        // 60 exceeds the "All" warning level of 50.
        assertEquals(BadgeState.WARNING, local.getSetting("VirtualMachine").getBadgeThresholdSetting().getBadgeState(Badge.WORKLOAD, 60));
        assertNull(local.getSetting("Datastore"));

        // the same thresholds in the region are no change
        assertFalse(local.update(region(70, true)));
        // the region changes the host thresholds and drops the VM kind
        assertTrue(local.update(region(80, false)));
        // Once update() raises the host warning level to 80, the same workload of 75 falls back to
        // NORMAL.
        assertEquals(BadgeState.NORMAL, local.getSetting("HostSystem").getBadgeThresholdSetting().getBadgeState(Badge.WORKLOAD, 75));
        // A kind dropped from the region is expected to vanish from the local map, not to fall
        // back to "All".
        assertNull(local.getSetting("VirtualMachine"));
    }

    @Test
    void badgeSymptomOverridesPerResourceKind() {
        ResourceKindKey host = new ResourceKindKey("VMWARE", "HostSystem");
        BadgeSymptomRelation relation = new BadgeSymptomRelation();
        assertNull(relation.getBadgeSymptomRelation(host));
        // Removing a symptom that was never added returns false rather than throwing.
        assertFalse(relation.removeOverriddenSymptom("s1"));
        relation.addOverriddenSymptom(host, "s1");
        // The copy is taken before the removal, so the later assertions show whether the two
        // objects share state.
        BadgeSymptomRelation copy = new BadgeSymptomRelation(relation);
        assertEquals("s1", copy.getBadgeSymptomRelation(host));
        assertTrue(relation.removeOverriddenSymptom("s1"));
        assertNull(relation.getBadgeSymptomRelation(host));
        // the copy keeps its own map
        assertEquals("s1", copy.getBadgeSymptomRelation(host));
    }
}
