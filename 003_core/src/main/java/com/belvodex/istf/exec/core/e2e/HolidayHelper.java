/*
 * Decides whether a date is a holiday: a file of lines made of "+" or "-" and a yyyy-MM-dd date
 * forces or cancels holiday status, and any other date is a holiday only on Saturday or Sunday.
 * The first isHoliday call triggers loadFromFile, which reads the path from CoreConfig and fills
 * two static sets. getWorkDay and getHoliday step one day at a time until isHoliday gives the
 * wanted answer. Loading is attempted once per process, even when the path is empty or the file
 * fails to parse.
 */
package com.belvodex.istf.exec.core.e2e;

import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.core.config.CoreConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to define holidays
 */
public final class HolidayHelper {

	private final static Logger log = LoggerFactory.getLogger(HolidayHelper.class);

	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String ENCODING = "UTF-8";
	private static final String LINE_REGEX = "[ ]+";
	private static final String IS_HOLIDAY_PREFIX = "+";
	private static final String NO_HOLIDAY_PREFIX = "-";

	private static final Object loadLock = new Object();
	private static final Set<LocalDate> setIsHoliday = new HashSet<>();
	private static final Set<LocalDate> setNotHoliday = new HashSet<>();
	/**
	 * Volatile so isHoliday can skip the lock once loading has finished; it is set in a finally
	 * block, so a skipped or failed load is not retried.
	 */
	private static volatile boolean hasLoaded;

	/**
	 * Loads holidays definition from file (if it's not loaded yet)
	 */
	private static void loadFromFile() {
		synchronized (loadLock) {
			// Rechecked under the lock because another thread may have finished loading while this
			// one waited.
			if (hasLoaded)
				return;

			try {
				//noinspection ConstantConditions
				String filePath = CoreConfig.getInstance().getHolidaysListDir();
				filePath = GenUtils.trim(filePath);
				// A blank or empty path means no file, so only the weekend rule applies.
				if (GenUtils.isEmpty(filePath))
					return;

				performLoadingFromFile(filePath);

			} finally {
				hasLoaded = true; // to skip next attempts when an error occurs
			}
		}
	}

	private static void performLoadingFromFile(String filePath) {
		File file = new File(filePath);
		boolean fileExists = file.exists();
		boolean canRead = file.canRead();
		boolean isFile = file.isFile();
		// A missing, unreadable or non-regular file only logs a warning; the sets stay empty.
		if (!fileExists || !canRead || !isFile) {
			log.warn(String.format("Cannot read Holidays file (exists: %b, canRead: %b, isFile: %b, path: '%s')",
					fileExists, canRead, isFile, file.getAbsolutePath()));
			return;
		}

		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
		int lineCount = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ENCODING))) {
			for (String line : IOUtils.readLines(reader)) {
				lineCount++;

				// Splitting on runs of spaces turns a well-formed line into exactly two tokens. A
				// line with a leading space gives an empty first token and three tokens, and a
				// blank line gives one token, so both are rejected.
				String[] tokens = line.split(LINE_REGEX);
				if (tokens.length != 2)
					throw new Exception(String.format("Holidays file parsing error (path: '%s', line: '%s')",
							file.getAbsolutePath(), line));

				String prefixToken = tokens[0];
				String dateToken = tokens[1];
				LocalDate date = LocalDate.parse(dateToken, dateFormatter);
				if (IS_HOLIDAY_PREFIX.equals(prefixToken)) {
					setIsHoliday.add(date);

				} else if (NO_HOLIDAY_PREFIX.equals(prefixToken)) {
					setNotHoliday.add(date);

				} else {
					// Throwing here aborts the whole loop: dates from earlier lines stay in the
					// sets and later lines are ignored. The catch below reports the failing line's
					// number.
					throw new Exception(String.format("Parsing error: none of prefixes is in the line ('%s', '%s') (path: '%s', line: '%s')",
							IS_HOLIDAY_PREFIX, NO_HOLIDAY_PREFIX, file.getAbsolutePath(), line));
				}
			}

		} catch (FileNotFoundException e) {
			log.error(String.format("Failed to load Holidays file (path: '%s')", file.getAbsolutePath()), e);

		} catch (Exception e) {
			log.error(String.format("Failed to parse Holidays file (line: %d, path: '%s')", lineCount, file.getAbsolutePath()), e);
		}

		// Reached after a failure too, so this debug message alone does not mean the parse
		// succeeded.
		log.debug("Holidays file is loaded (all lines: {}, path: '{}')",
				lineCount, file.getAbsolutePath());
	}

	public static boolean isHoliday(LocalDate date) {
		if (!hasLoaded)
			loadFromFile();

		// dates listed in the file override the weekend rule
		if (setIsHoliday.contains(date))
			return true;

		// The holiday set is checked first, so a date listed with both prefixes counts as a
		// holiday.
		if (setNotHoliday.contains(date))
			return false;

		return date.getDayOfWeek() == DayOfWeek.SATURDAY
			|| date.getDayOfWeek() == DayOfWeek.SUNDAY;
	}

	public static LocalDate getWorkDay(LocalDate date, boolean after) {
		// Moves forward when after is true, otherwise backward. For example, a Saturday with no
		// file entries and after=true goes to Sunday, then Monday, and Monday is returned.
		while (isHoliday(date))
			date = after ? date.plusDays(1) : date.minusDays(1);
		return date;
	}

	public static LocalDate getHoliday(LocalDate date, boolean after) {
		// Mirror of getWorkDay: returns the date itself if it is already a holiday, otherwise the
		// nearest holiday in the chosen direction.
		while (!isHoliday(date))
			date = after ? date.plusDays(1) : date.minusDays(1);
		return date;
	}
}
