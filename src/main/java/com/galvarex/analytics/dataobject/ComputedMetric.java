package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.computedmetric.CMEntry;
import com.galvarex.alive.common.computedmetric.CMExecutor;
import com.galvarex.alive.common.computedmetric.CMParser;
import com.galvarex.alive.common.computedmetric.CMResult;
import com.galvarex.alive.common.computedmetric.CMToken;
import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class represents a single computed metric with its own expression and statistics. 
 * 
 * Each invocation of {@link #calculateComputedMetric} method is similar to pulling adapter data. 
 * 
 * <p>To preserve its statistics, in particular the timestamp of the last data point,
 * this object has to be kept along with the {@link ResourceCache} of its resource.
 */
public class ComputedMetric implements Serializable {

	private static final long serialVersionUID = -3168874221460637969L;
	private final static Logger logger = Logger.getLogger(ComputedMetric.class);

	private MetricKey metricKey;
	protected final String expression;		// to avoid extra checking, use 'final' and requirement that no setter is allowed
	protected long metricId;				// cached metricId for this key+resource, this is ID from ResourceCache 
	protected long metricTime; 				// Timestamp of the last data point. This is to track changes in the metric outcome.
						 					// If time stays the same then no observation is inserted. It also prevents inserting 
											// two of the same metric IDs for one resource at the same time.
	protected CMExecutor executor;			// Run-time data, created lazy
	
	
	protected ComputedMetric(ComputedMetricDef cmDef) {
		this.metricKey = cmDef.metricKey;
		this.expression = cmDef.expression;
		metricId = 0;
		metricTime = 0;
		executor = null;
		if (logger.isDebugEnabled()) {
			logger.debug("New computed metric is created for metricKey=" + metricKey.toString() 
					+ ", expr='" + expression + "'");
		}
	}
	
	/**
	 * defaultReadObject must run first because it fills metricKey; the lookup then swaps it for
	 * the instance held by MetricKeyReferences.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// replace the deserialized key with the shared reference
		metricKey = MetricKeyReferences.getMetricKey(metricKey);
	}

	public MetricKey getMetricKey() {
		return metricKey;
	}

	public String toString() {
		return "computedMetricKey=" + metricKey;
	}

	/**
	 * Calculate computed metric. 
	 * 
	 * @param resourceCache is object for some resource
	 * @param callback will be called from expression executor to get metric data for a resource
	 * @param attrIds returned metrics 
	 * @return true if the expression was parsed and calculated to a number or a point array.
	 * If the metric could be bound then also update attrId, time and value
	 */
	public boolean calculateComputedMetric(ResourceCache resourceCache, CMCallback callback, long calcTime, 
			ArrayList<Long> attrIds, ArrayList<Long> times, 
			ArrayList<Double> values) {
		assert callback != null;
		assert resourceCache != null;
		boolean retVal = false;
		final int resourceId = resourceCache.getResourceId();	// for logging
		// The executor is built on first use and then reused. If parsing fails it stays null, so
		// the expression is parsed again and the error is logged again on every call.
		if ( (executor != null) || parseExpression(resourceId) ) {
			assert executor != null;
			final CMResult result = executor.run(callback, calcTime);
			if ( result != null )  {
				final Double numValue = result.getNumber();
				final CMCallback.PointArray ptArr = result.getPointArray();
				if (numValue == null && ptArr == null) {
					logger.error("Calculation of metric " + metricKey + " failed, resId=" + resourceId 
							+ ". Unexpected result type '" + result.getType() + "'.");
				} else {
					// Retrieve metric ID only after the calculation to avoid unnecessary calling ResourceCache
					if ( metricId != 0 || retrieveMetricId(resourceCache) ) {
						// Only a positive executor time that differs from the last accepted one is
						// added. The first point always passes because metricTime starts at 0.
						// Example: times 600, 600, 660 add a point at 600, skip one, then add one
						// at 660.
						if (numValue != null) {
							// single number result: check timestamps
							if (executor.getMetricTime() > 0) {
								if ( metricTime != executor.getMetricTime() ) {
									metricTime = executor.getMetricTime();
									attrIds.add(metricId);
									times.add(metricTime);
									values.add(numValue);
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("Timestamp " + executor.getMetricTime() + " of computed metric " + metricKey 
												+ " stayed unchanged, resId=" + resourceId + ", skipping this data point.");
									}
								}
							} else {
								if (logger.isDebugEnabled()) {
									logger.debug("Timestamp of computed metric " + metricKey + " is invalid (timestamp="
											+ executor.getMetricTime() + "), resId=" + resourceId + ", skipping this data point. "
											+ "This can happen if no data could be retrieved during computation.");
								}
							}
						} else { // assuming (ptArr != null) because of validation in the beginning of this method 
							// Point arrays bypass the timestamp check. Every point is appended and
							// metricTime is left unchanged.
							for (CMCallback.Point pt : ptArr) {
								attrIds.add(metricId);
								times.add(pt.time);
								values.add(pt.value);
							}
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Calculation of metric " + metricKey + " succeeded, resId=" + resourceId
									+ ", result=" + result.toString());
						}
					}
					// This is set for any number or point-array result, even when binding failed
					// and nothing was appended.
					retVal = true;
				}
			} else {
				String errMsg = "Calculation of metric '" + metricKey + "' failed, resId=" + resourceId
						+ ", position=" + (executor.getErrPos() + 1) + ", error: " + executor.getErrMsg();
				if (logger.isInfoEnabled()) {
					StringBuilder detail = new StringBuilder(256);
					detail.append("\n" + expression + "\n");
					// The marker line has errPos dashes and then a caret under the failing
					// character. Example: errPos 3 gives "---^".
					for (int i = 0; i < executor.getErrPos(); ++i) detail.append("-");
					detail.append("^");
					errMsg += detail;
				}
				// Only unrecoverable errors are logged at error level. Others go to info, so they
				// are hidden when info is off.
				if (executor.isUnrecoverableError()) {
					logger.error(errMsg);
				} else {
					logger.info(errMsg);
				}
			}
		}
		return retVal;
	}

	/**
	 * Create Executor
	 * @return true on success
	 */
	private boolean parseExpression(int resourceId) {
		assert(executor == null);
		final CMParser parser = new CMParser();
		final CMToken.CMTokenArray tokens = parser.parse(expression);
		if (tokens != null) {
			executor = new CMExecutor(tokens);
		} else {
			logger.error("Failed to parse expression '" + expression
					+ "' for computed metric " + metricKey 
					+ ", position=" + (parser.getErrPos() + 1) 
					+ ", resId=" + resourceId + ", error: " + parser.getErrMsg());
		}

		return (executor != null);
	}
	
	/**
	 * Bind metric to retrieve metric id. 
	 * Method is protected so it can be used in a derived class. 
	 */
	protected boolean retrieveMetricId(ResourceCache resourceCache) {
		// The caller only gets here while metricId is 0. It stays 0 if the bind returns null or a
		// value of 0 or less, or if it throws, so the next calculation tries again.
		assert(metricId == 0);
		try {
			final Integer attributeId = resourceCache.bindMetric(metricKey, false);
			if (attributeId != null && attributeId > 0) {
				metricId = CommonUtils.convertToMetricId(resourceCache.getResourceId(), attributeId);
			}
		} catch (Exception e) {
			logger.error("Failed to bind computed metric " + metricKey
					+ " to resource, Uuid=" + resourceCache.getResourceUuid() 
					+ ", error: " + e.getMessage(), e);
		}
		return (metricId != 0);
	}

	/**
	 * Collect list of resource entries from expression. This is preliminary check to be used in initialization.
	 * Nothing is added if the expression cannot be parsed; the parse error is logged.
	 * 
	 * @param resourceId this is used only for logging
	 */
	public void getResourceEntries(Set<CMEntry> entrySet, int resourceId) {
		if (executor != null || parseExpression(resourceId)) {
			if (executor != null) {
				executor.getResourceEntries(entrySet);
			}
		}
	}
	
}
