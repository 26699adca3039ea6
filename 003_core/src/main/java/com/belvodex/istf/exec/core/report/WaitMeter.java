/*
 * Names the three wait meters that WaitMetersSupport registers, activates and captures by meter
 * name.
 */
package com.belvodex.istf.exec.core.report;

public enum WaitMeter {

	THREAD_LIMITER("PEF.THREAD_LIMITER"),
	NEXT_PHASE("PEF.NEXT_PHASE"),
	EXECUTE_JOB("PEF.EXECUTE_JOB");

	private final String meterName;

	WaitMeter(String meterName) {
		this.meterName = meterName;
	}

	public String getMeterName() {
		return meterName;
	}
}
