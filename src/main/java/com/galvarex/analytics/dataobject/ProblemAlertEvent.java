/*
 * Wraps a required AlertBase together with wait and cancel cycle counts. Two events are equal when
 * their alert bases are equal and have equal alert definition ids. hashCode uses the same two
 * values, so it stays consistent with equals.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.AlertBase;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class ProblemAlertEvent implements Serializable
{
    private AlertBase alertBase;
    private int waitCycle;
    private int cancelCycle;

    /**
     * The cycle counts are stored as passed, with no range check.
     */
    public ProblemAlertEvent(AlertBase alertBase, int waitCycles, int cancelCycles)
    {
        // Rejecting null here lets equals, hashCode and toString dereference alertBase without
        // checks.
        if (alertBase == null)
        {
            throw new IllegalArgumentException("AlertBase can't be null when creating a AlertEvent");
        }

        this.alertBase = alertBase;
        this.waitCycle = waitCycles;
        this.cancelCycle = cancelCycles;
    }

    public int getCancelCycle()
    {
        return cancelCycle;
    }

    public int getWaitCycle()
    {
        return waitCycle;
    }

    public AlertBase getAlertBase()
    {
        return alertBase;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof ProblemAlertEvent))
            return false;

        ProblemAlertEvent alert = (ProblemAlertEvent) o;
        return alertBase.equals(alert.alertBase)
                && alertBase.getAlertDefinitionId().equals(alert.alertBase.getAlertDefinitionId());
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields that equals compares, so equal events get equal hashes.
        HashCodeBuilder builder = new HashCodeBuilder(55, 197);
        return builder.append(alertBase).append(alertBase.getAlertDefinitionId()).toHashCode();
    }

    @Override
    public String toString()
    {
        return "ProblemAlertEvent [alertId=" + alertBase.getAlertID() + "]";
    }
}
