/*
 * Holds one capacity forecast for a resource metric and orders forecasts by urgency. The number of
 * days left before procurement must begin is computed once in the constructor and never changes.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.analytics.AnalyticsTimer;

import java.io.Serializable;

public class CapacityResult implements Comparable<CapacityResult>, Serializable {
    private final int resId;
    private final int attrId;
    private final int weight;
    private final int daysUntil;
    private final int procurementDays;

	/**
	 * Throws IllegalArgumentException unless weight is 1, 2 or 3.
	 */
	public CapacityResult(int resId, int attrId, long breach, int weight, int procurementDays) throws IllegalArgumentException {
        super();
        if (weight < 1 || weight > 3) {
            throw new IllegalArgumentException("weight should be in range 1,2, or 3");
        }
        this.resId = resId;
        this.attrId = attrId;
		this.weight = weight;
		this.procurementDays = procurementDays;
		// A breach time already in the past gives 0 days.
		if (breach < AnalyticsTimer.getCurrentTimeInMillis()) {
			this.daysUntil = 0;
		} else {
			 long totalTime = breach - AnalyticsTimer.getCurrentTimeInMillis();
			// The long division truncates before the value becomes a double, so Math.round has no
			// fraction to round. A breach 2.9 days ahead with procurementDays 1 gives 2 - 1 = 1;
			// any negative result is clamped to 0.
			double days = totalTime / (24 * 60 * 60 * 1000L);
			this.daysUntil = Math.max(0, ((int) Math.round(days)) - procurementDays);
		}
	}

    public int getResId() {
        return resId;
    }

    public long getDaysUntil() {
        return daysUntil;
    }

    public int getWeight() {
        return weight;
    }

    public int getAttrId() {
        return attrId;
    }

    public int getProcurementDays() {
        return procurementDays;
    }

    /**
     * Sorts fewer days first, and on a tie the higher weight first; two results at 5 days with
     * weights 3 and 1 put weight 3 ahead. Unlike equals, it ignores resId, attrId and
     * procurementDays.
     */
    @Override
    public int compareTo(CapacityResult o) {
        if (daysUntil < o.daysUntil) {
            return -1;
        } else if (daysUntil > o.daysUntil) {
            return 1;
        } else if (weight > o.weight) {
            return -1;
		} else if (weight < o.weight) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Uses all five fields, matching equals.
	 */
	@Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + attrId;
        result = prime * result + daysUntil;
        result = prime * result + procurementDays;
        result = prime * result + resId;
        result = prime * result + weight;
        return result;
	}

	@Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CapacityResult other = (CapacityResult) obj;
        if (attrId != other.attrId) {
            return false;
        }
        if (daysUntil != other.daysUntil) {
            return false;
        }
        if (procurementDays != other.procurementDays) {
            return false;
        }
        if (resId != other.resId) {
            return false;
        }
        if (weight != other.weight) {
            return false;
        }
        return true;
	}

}
