/*
 * Writes server-date events to this class's logger in one month/day/year, 24-hour format: set
 * events at info level, get events at debug level. A null date logs nothing.
 */
package com.belvodex.istf.exec.core.timeshift;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use static methods to log in TimeSetterLogger logger.
 */
public final class TimeSetterLogger {

	private final static Logger log = LoggerFactory.getLogger(TimeSetterLogger.class);

	private final static String FULL_DATE_PATTERN = "MM/dd/yyyy HH:mm:ss";
	/**
	 * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all callers.
	 */
	private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(FULL_DATE_PATTERN);

	public static void logSetServerDate(LocalDateTime dateTime) {
		if (dateTime == null)
			return;
		log.info("HTTP ISTF-TimeSetter: +++++ Application date is set to {} +++++", dateTime.format(dateTimeFormatter));
	}

	public static void logGetServerDate(LocalDateTime dateTime) {
		if (dateTime == null)
			return;
		log.debug("HTTP ISTF-TimeSetter getServerDate: {}", dateTime.format(dateTimeFormatter));
	}

}
