/*
 * Checks the equality rules of two key types that group related resources during alert evaluation,
 * TSIIdentifier and AlertEvaluationPlanUtil.ResourceKind, and the running totals of
 * PopulationResult. The TSIIdentifier checks go through both equals and a HashMap lookup, so
 * equals and hashCode must agree on the same fields. The PopulationResult checks add counts and
 * alarm lists on top of the values given at construction.
 */
package com.vmware.vcops.analytics.alertdef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.analytics.dataobject.IProblemSymptomInfo;
import com.vmware.vcops.analytics.alertdef.AlertEvaluationPlanUtil.ResourceKind;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.RelationTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The keys under which alert evaluation groups related resources, and the population totals summed over slices. */
class AlertEvaluationKeysTest {

    @Test
    void relationKeys() {
        // a traversal-spec relation is told by its spec alone; the others by adapter and resource kind
        TSIIdentifier tst = new TSIIdentifier(RelationTypeEnum.TST, 1, "VMWARE", "HostSystem", "spec1");
        // Adapter and resource kind differ, null here, yet the two identifiers are equal.
        assertEquals(tst, new TSIIdentifier(RelationTypeEnum.TST, 1, null, null, "spec1"));
        TSIIdentifier child = new TSIIdentifier(RelationTypeEnum.CHILD, 1, "VMWARE", "VirtualMachine", "ignored");
        Map<TSIIdentifier, String> byRelation = new HashMap<>();
        byRelation.put(child, "vms");
        // The CHILD key is found although its spec is null instead of "ignored", so the spec takes
        // no part in this relation's equality or hash.
        assertEquals("vms", byRelation.get(new TSIIdentifier(RelationTypeEnum.CHILD, 1, "VMWARE", "VirtualMachine", null)));
        assertNotEquals(child, new TSIIdentifier(RelationTypeEnum.PARENT, 1, "VMWARE", "VirtualMachine", null));
        assertNotEquals(child, tst);
        // A TST relation without a spec, and a SELF relation missing its resource kind, are
        // refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new TSIIdentifier(RelationTypeEnum.TST, 1, "a", "b", null));
        assertThrows(IllegalArgumentException.class, () -> new TSIIdentifier(RelationTypeEnum.SELF, 1, "a", null, null));

        // a resource kind with a missing part matches only itself
        assertEquals(new ResourceKind("VMWARE", "HostSystem"), new ResourceKind("VMWARE", "HostSystem"));
        assertNotEquals(new ResourceKind("VMWARE", null), new ResourceKind("VMWARE", null));
    }

    @Test
    void populationTotalsAddUp() {
        // Starts from 10 related resources and 2 satisfied; the null alarm list reads back as an
        // empty one.
        PopulationResult total = new PopulationResult(10, 2, null);
        assertTrue(total.getViolatingAlarms().isEmpty());
        total.addTotalRelatedResourcesInSlice(5);
        total.addSatisfiedResources(3);
        total.addViolatingAlarms(Collections.<IProblemSymptomInfo>emptyList());
        // Null entries are kept, so the list size goes from 0 to 2.
        total.addViolatingAlarms(new ArrayList<IProblemSymptomInfo>(Collections.nCopies(2, (IProblemSymptomInfo) null)));
        // 10 + 5 = 15 related resources and 2 + 3 = 5 satisfied.
        assertEquals(15, total.getTotalRelatedResourcesInSlice());
        assertEquals(5, total.getSatisfiedResources());
        assertEquals(2, total.getViolatingAlarms().size());
    }
}
