/*
 * Tags the current ReportingContext with a "timeshift_phase" value built from the phase number and
 * start time, but only while InfluxDb reporting is switched on in CoreConfig. The first failure
 * clears a shared flag, after which every later call returns at once.
 */
package com.belvodex.istf.exec.core.report;

import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.metrics.ReportingContext;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides support to InfluxDb report
 */
public final class InfluxDbSupport {

	private final static Logger log = LoggerFactory.getLogger(InfluxDbSupport.class);
	/**
	 * Starts true and is only ever set to false here, so one error disables the tag for the rest
	 * of the process.
	 */
	private static final AtomicBoolean isInfluxDbSupport = new AtomicBoolean(true);
	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static void recordPhase(long phaseNumber, LocalDateTime phaseStartTime) {
		if (!isAllowed())
			return;

		try {
			String phaseName = generatePhaseName(phaseNumber, phaseStartTime);
			ReportingContext.get().addTag("timeshift_phase", phaseName);

			log.debug("InfluxDbSupport.recordPhase('{}')", phaseName);
			
		} catch (Throwable t) {
			isInfluxDbSupport.set(false);
			log.warn(String.format("InfluxDbSupport.recordPhase(phaseNumber=%d, phaseStartTime='%s'). Error has occurred. %s",
					phaseNumber, phaseStartTime, t), t);
		}
	}

	private static boolean isAllowed() {
		return CoreConfig.getInstance().isReportInfluxDbIsOn() && isInfluxDbSupport.get();
	}

	private static String generatePhaseName(long phaseNumber, LocalDateTime phaseStartTime) {
		// For phase 3 this gives "3 : " followed by the start time formatted as yyyy-MM-dd
		// HH:mm:ss.
		return String.format("%d : %s", phaseNumber, DateUtils.formatLocalDateTime(phaseStartTime, dateTimeFormatter));
	}
}
