package com.belvodex.istf.utils.meters;

/**
 * Timing figures for one metered action, reported as boxed values.
 */
public interface Measurement {
	/**
	 * Milliseconds taken to perform the <i>Action</i>
	 */
	Long getMillis();

	/**
	 * Counter is updated for each call of <i>Meter.meter</i> method<br>
	 * Better use <i>getMillis</i> rather than this one
	 */
	Long getCount();
}
