package com.galvarex.alive.dbaccess.loaderdata;

/**
 * Data object class represents a single entry in the attribute table.
 *
 */
public class LoaderAttributeData {
	/**
	 * There is no constructor, so every field stays null until its setter runs.
	 */
	private Integer criticalLevelId;
	private Boolean useHardThreshold;
	private Boolean useDTLow;
	private Boolean useDTHigh;
	/**
	 * Boxed, so code that unboxes isMonitored() or the other Boolean getters throws
	 * NullPointerException while the flag is unset.
	 */
	private Boolean monitored;

	/**
	 * @return the criticalLevelId
	 */
	public Integer getCriticalLevelId() {
		return criticalLevelId;
	}

	/**
	 * @param criticalLevelId the criticalLevelId to set
	 */
	public void setCriticalLevelId(Integer criticalLevelId) {
		this.criticalLevelId = criticalLevelId;
	}

	/**
	 * @return the useHardThreshold
	 */
	public Boolean getUseHardThreshold() {
		return useHardThreshold;
	}

	/**
	 * @param useHardThreshold the useHardThreshold to set
	 */
	public void setUseHardThreshold(Boolean useHardThreshold) {
		this.useHardThreshold = useHardThreshold;
	}

	/**
	 * @return the useDTLow
	 */
	public Boolean getUseDTLow() {
		return useDTLow;
	}

	/**
	 * @param useDTLow the useDTLow to set
	 */
	public void setUseDTLow(Boolean useDTLow) {
		this.useDTLow = useDTLow;
	}

	/**
	 * @return the useDTHigh
	 */
	public Boolean getUseDTHigh() {
		return useDTHigh;
	}

	/**
	 * @param useDTHigh the useDTHigh to set
	 */
	public void setUseDTHigh(Boolean useDTHigh) {
		this.useDTHigh = useDTHigh;
	}

	/**
	 * @return the monitored
	 */
	public Boolean isMonitored() {
		return monitored;
	}

	/**
	 * @param monitored the monitored to set
	 */
	public void setMonitored(Boolean monitored) {
		this.monitored = monitored;
	}

}
