package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.common.violation.Violation;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This object has an information of some true DTObject, delegates checks to the true DTObject 
 * and counts violations and inbound points to decide when an alarm should be raised.
 * 
 * <p><b>Note! In Analytics module, the instance methods check(..) and checkForViolation(..) are not thread-safe.
 * Analytics module is expected to maintain a synchronization over such objects (via lock or other way).</b></p>
 */
public class DTObjectWrapper extends BaseThresholdWrapper implements java.io.Serializable {
	
	private static final long serialVersionUID = -7872276883991028720L;
	private final static Logger logger = Logger.getLogger(DTObjectWrapper.class);
	
	/**
	 * Actual logic on dynamic threshold calculation is present in the DTObject
	 */
	private transient DTObject dtObject;
	
	/**
	 * Event subclass corresponding to the {@link #dtObject} 
	 */
	private final int eventSubclass;
	
	/**
	 * Order among other DTObject wrappers for same resource and metric
	 */
	private final int order;

	// Counters are kept in every wrapper rather than in the shared DTObject.
	
	private int violationCounter = 0;
	private int inboundCounter = 0;
	protected AggregatedViolationInfo aggregatedViolationInfo = null;

	/**
	 * This accumulates how far values lie outside the threshold band over time. Each step adds a
	 * trapezoid, (r0 + r1) times the elapsed time. getW halves the sum, divides time by 1000 and
	 * averages over count. Example: band 10..20 and value 25 give r = 0.5. Then 30, 60000 later,
	 * gives r = 1.0, w = 1.5 * 60000 = 90000 and count 2, so getW = 90000 * 0.0005 / 2 = 22.5.
	 */
	private static class AggregatedViolationInfo implements Serializable{
		private static final long serialVersionUID = 6818161947465914477L;

		private double w = 0;
		private double r0 = 0;
		private int count = 0;
		private long lastTime = 0;

		public AggregatedViolationInfo(long violationDataTime, double violationDataValue, double violationDataLowerDt,
				double violationDataUpperDt) {
			initViolationInfo(violationDataTime, violationDataValue, violationDataLowerDt, violationDataUpperDt);
		}

		private synchronized void initViolationInfo(long violationDataTime, double violationDataValue,
				double violationDataLowerDt, double violationDataUpperDt) {
			r0 = getR(violationDataValue, violationDataLowerDt, violationDataUpperDt);
			lastTime = violationDataTime;
			count = 1;
		}

		public synchronized void addViolationInfo(long violationDataTime, double violationDataValue,
				double violationDataLowerDt, double violationDataUpperDt) {
			double r1 = getR(violationDataValue, violationDataLowerDt, violationDataUpperDt);
			// A point inside the band (or a band of zero or negative width) restarts the segment.
			// w and count are kept, so the gap adds nothing.
			if (r1 == 0) {
				r0 = 0;
				lastTime = violationDataTime;
			} else {
				count++;
				w += (r1 + r0) * (violationDataTime - lastTime);
				r0 = r1;
				lastTime = violationDataTime;
			}
		}

		private synchronized double getR(double violationDataValue, double violationDataLowerDt,
				double violationDataUpperDt) {
			double r = 0;
			double dt = violationDataUpperDt - violationDataLowerDt;
			// A band of zero or negative width yields r = 0 for every value.
			if (dt > 0) {
				if (violationDataValue > violationDataUpperDt) {
					r = (violationDataValue - violationDataUpperDt) / dt;
				} else if (violationDataValue < violationDataLowerDt) {
					r = (violationDataLowerDt - violationDataValue) / dt;
				}
			}
			return r;
		}

		public synchronized double getW() {
			// count is at least 1 from construction, so this never divides by zero.
			return (w * ((0.5d/1000) / (count )));
		}

	}

	/**
	 * Constructor. 
	 * 
	 * @param dtObject created for a resource, metric and type ID
	 * @param eventSubclass subclass corresponding to the DTObject
	 * @param order index to apply this DTObject among others for same resource and metric
	 */
	public DTObjectWrapper(DTObject dtObject, int eventSubclass, Integer order) {
		this.dtObject = dtObject;
		this.eventSubclass = eventSubclass;
		// The Integer is unboxed here, so a null order throws.
		this.order = order;
	}

	public ValueEvent check(int resourceId, Integer attributeId, MetricKey metricKey, long timestamp, double value, 
			String strValue, ObservationList abnormalityData) {
		final ValueEvent newEvent = checkForViolation(timestamp, value, attributeId, metricKey);
		return checkWaitAndCancelCycles(resourceId, timestamp, Double.toString(value), strValue, abnormalityData, newEvent);
	}
	
	/**
	 * Calls DTObject.checkForViolation() and returns the result.
	 * This should include a valid violation created by DTObject.
	 * 
	 * @param timestamp data point time with minute resolution
	 * @param value data point value
	 * @return ValueEvent or null if no violation is found at all
	 */
	public ValueEvent checkForViolation(long timestamp, double value) { 
		return checkForViolation(timestamp, value, 0, null);
	}
	
	/**
	 * This is internal method that is called from another public methods.
	 */
	protected ValueEvent checkForViolation(long timestamp, double value, int attributeId,  MetricKey metricKey) { 
		ValueEvent result = null;
		if (dtObject != null) {
			EventBase e = dtObject.checkForViolation(timestamp, value);
			// skip if classes are different, i.e. DTObject is not the one for this wrapper
			if (e!=null && e.getEventSubclass() == this.eventSubclass && e instanceof ValueEvent) {
				// Classes other than 1 and 7 are only warned about. The event is still returned.
				if (e.getEventClass() != 1 && e.getEventClass() != 7) {
					logger.warn("Wrong event class was set by DTObject: " + dtObject.getClass().getName() + " event class = " + e.getEventClass());
				}
				result = (ValueEvent)e;
			}
		}
		return result;
	}
	
	public DTObject getDtObject() {
		return dtObject;
	}
	
	/**
	 * dtObject is transient, so a deserialized wrapper holds null until this is called.
	 * checkForViolation returns null in the meantime.
	 */
	public void setDtObject(DTObject dtObject) {
		this.dtObject = dtObject;
	}

	public int getOrder() {
		return order;
	}
	
	public int getEventSubclass() {
		return eventSubclass;
	}

	@Override
	protected boolean shouldAlarm(ValueEvent newEvent, long currentTs, int resourceId) {
		boolean retVal=true;// default for threshold is true
		long timestamp = newEvent.getStartDate();
		// The violation is accumulated before the abnormality check, so the degree includes the
		// current point.
		if (dtObject.getThreshold(timestamp) != null) {
			//threshold part for abnormality
			if (newEvent.getViolation() == null) {
				throw new IllegalArgumentException("At least one violation should be present");
			}
			Violation violation = newEvent.getViolation();
			assert violation instanceof NumericViolation;
			addViolationInfo(timestamp, ((NumericViolation) violation).getValue(),
					dtObject.getThreshold(timestamp).getMinThreshold(), dtObject.getThreshold(timestamp).getMaxThreshold());
		}
		if (dtObject.getAbnormalityObject() != null) {
			//abnormality part
			double abDegree = getAbnormalityDegree();
			// The degree must be strictly greater than the limit to alarm.
			if (abDegree > dtObject.getAbnormalityDegreeAlertLimit()) {
				retVal=true;
			}else
			{
				retVal=false;
				if (logger.isDebugEnabled()) {
					logger.debug("Violation of resource " + newEvent.getResId() + ", metric " + newEvent.getAttrId32() + " is skipped because of Abnormality degree algorithm.");
				}
			}
		} else {
			//threshold part
			retVal = super.shouldAlarm(newEvent, currentTs, resourceId);
		}
		return retVal;
	}

	/**
	 * Accumulates violation data used for the abnormality degree.
	 */
	private void addViolationInfo(long violationDataTime, double violationDataValue, double violationDataLowerDt,
			double violationDataUpperDt) {
		if (aggregatedViolationInfo == null) {
			aggregatedViolationInfo = new AggregatedViolationInfo(violationDataTime, violationDataValue,
					violationDataLowerDt, violationDataUpperDt);
		} else {
			aggregatedViolationInfo.addViolationInfo(violationDataTime, violationDataValue, violationDataLowerDt,
					violationDataUpperDt);
		}
	}

	private double getAbnormalityDegree() {
		double retVal = 0d;
		if (dtObject.getAbnormalityObject() != null) {
			retVal = dtObject.getAbnormalityObject().getAbnormalityDegree(getW());
		}
		return retVal;
	}

	private double getW() {
		if (aggregatedViolationInfo == null) {
			return 0;
		} else {
			return aggregatedViolationInfo.getW();
		}
	}

	protected void onCancel(ValueEvent event, long timestamp, ObservationList abnormalityData) {
		if (aggregatedViolationInfo != null) {
			// The accumulated value is recorded once for the cancelled event, then cleared so the
			// next violation period starts from zero.
			abnormalityData.addMetric(event.getAttrId32(), timestamp, getW());
			aggregatedViolationInfo = null;
		}
	}

	protected void onInbound() {
		aggregatedViolationInfo = null;
	}

	protected void onOutbound() {
		//do nothing
	}

	@Override
	public boolean checkWaitCycle(int wc, long currentTs, int resourceId) {
		// Each increment resets the other counter, so this means at least wc consecutive
		// violations.
		boolean retVal = violationCounter >= wc;
		return retVal;
	}

	@Override
	public boolean checkCancelCyle(int cc, long currentTs, int resourceId) {
		// This means at least cc consecutive inbound points since the last violation.
		boolean retVal = inboundCounter >= cc;
		return retVal;
	}

	@Override
	public void incrementViolationCounter(long timestamp) {
		violationCounter++;
		inboundCounter = 0;

	}

	@Override
	public void incrementInboundCounter(long timestamp) {
		violationCounter = 0;
		inboundCounter++;

	}

	@Override
	public String printViolationCounters() {
		StringBuffer retVal = new StringBuffer();
		retVal.append("[");
		retVal.append("violationCounter=");
		retVal.append(violationCounter);
		retVal.append(", inboundCounter=");
		retVal.append(inboundCounter);
		retVal.append("]");
		return retVal.toString();
	}
	
	public void resetCounters()
	{
		violationCounter = 1000 ; // violation counter is incremented on each outbound 
		//this allows to immediately raise violation on the 1st event
		inboundCounter = 0;
	}
}
