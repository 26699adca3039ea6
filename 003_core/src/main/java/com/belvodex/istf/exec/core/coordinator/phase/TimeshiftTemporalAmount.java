/*
 * Holds an amount of time as six separate signed counts, years through seconds, which are never
 * normalised into one another (90 minutes stays 90 minutes). parse builds it from sign-number-unit
 * tokens and toString writes it back. addTo and subtractFrom apply the counts unit by unit, from
 * years down to seconds, to ISO temporals or temporals without a chronology.
 */
package com.belvodex.istf.exec.core.coordinator.phase;

import com.belvodex.istf.exec.commons.time.ChronoType;

import java.time.DateTimeException;
import java.time.chrono.Chronology;
import java.time.chrono.IsoChronology;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalQueries;
import java.time.temporal.TemporalUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.belvodex.istf.exec.commons.util.ObjectUtils.equal;
import static com.belvodex.istf.exec.commons.util.ObjectUtils.requireNonNull;
import static java.lang.String.format;

/**
 * Более ограниченная и упрощённая реализация {@link java.time.Period} c более расширенным перечнем доступных единиц времени
 */
public class TimeshiftTemporalAmount implements TemporalAmount {
	/**
	 * getUnits returns this list, largest unit first.
	 */
	private static final List<TemporalUnit> SUPPORTED_TEMPORAL_UNITS = Collections.unmodifiableList(Arrays.asList(
			ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.DAYS, ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS
	));

	/**
	 * Parsed unit labels must map to one of these types, or parse fails.
	 */
	private static final Set<ChronoType> SUPPORTED_CHRONO_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			ChronoType.YEARS, ChronoType.MONTHS, ChronoType.DAYS, ChronoType.HOURS, ChronoType.MINUTES, ChronoType.SECONDS
	)));

	//Знак, число и краткое имя единицы времени, например "+1d"
	private static final Pattern PARSING_PATTERN = Pattern.compile("([+-]?)(\\d+)([a-zA-Z]{1,2})");

	private final long years;
	private final long months;
	private final long days;
	private final long hours;
	private final long minutes;
	private final long seconds;

	public TimeshiftTemporalAmount(long years, long months, long days, long hours, long minutes, long seconds) {
		this.years = years;
		this.months = months;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	@Override
	public List<TemporalUnit> getUnits() {
		return SUPPORTED_TEMPORAL_UNITS;
	}

	/**
	 * Only these six ChronoUnit constants are accepted; any other unit throws.
	 */
	@Override
	public long get(TemporalUnit unit) {
		if (unit == ChronoUnit.YEARS) {
			return years;
		}
		if (unit == ChronoUnit.MONTHS) {
			return months;
		}
		if (unit == ChronoUnit.DAYS) {
			return days;
		}
		if (unit == ChronoUnit.HOURS) {
			return hours;
		}
		if (unit == ChronoUnit.MINUTES) {
			return minutes;
		}
		if (unit == ChronoUnit.SECONDS) {
			return seconds;
		}
		throw new UnsupportedTemporalTypeException(format("Unsupported TemporalUnit: %s", unit));
	}

	/**
	 * Units are applied from largest to smallest, so the result can depend on the order: for a
	 * month-end date the month step clamps the day before days are added. Zero counts are skipped,
	 * so the temporal is never asked to handle a unit it does not need.
	 */
	@Override
	public Temporal addTo(Temporal temporal) {
		validateChronology(temporal);
		if (years != 0L) {
			temporal = temporal.plus(years, ChronoUnit.YEARS);
		}
		if (months != 0L) {
			temporal = temporal.plus(months, ChronoUnit.MONTHS);
		}
		if (days != 0L) {
			temporal = temporal.plus(days, ChronoUnit.DAYS);
		}
		if (hours != 0L) {
			temporal = temporal.plus(hours, ChronoUnit.HOURS);
		}
		if (minutes != 0L) {
			temporal = temporal.plus(minutes, ChronoUnit.MINUTES);
		}
		if (seconds != 0L) {
			temporal = temporal.plus(seconds, ChronoUnit.SECONDS);
		}
		return temporal;
	}

	/**
	 * Subtracts in the same largest-first order as addTo, not in reverse.
	 */
	@Override
	public Temporal subtractFrom(Temporal temporal) {
		validateChronology(temporal);
		if (years != 0L) {
			temporal = temporal.minus(years, ChronoUnit.YEARS);
		}
		if (months != 0L) {
			temporal = temporal.minus(months, ChronoUnit.MONTHS);
		}
		if (days != 0L) {
			temporal = temporal.minus(days, ChronoUnit.DAYS);
		}
		if (hours != 0L) {
			temporal = temporal.minus(hours, ChronoUnit.HOURS);
		}
		if (minutes != 0L) {
			temporal = temporal.minus(minutes, ChronoUnit.MINUTES);
		}
		if (seconds != 0L) {
			temporal = temporal.minus(seconds, ChronoUnit.SECONDS);
		}
		return temporal;
	}

	/**
	 * A temporal that reports no chronology passes; one with a non-ISO chronology throws
	 * DateTimeException.
	 */
	private static void validateChronology(TemporalAccessor temporal) {
		requireNonNull(temporal, "temporal cannot be null");
		Chronology temporalChrono = temporal.query(TemporalQueries.chronology());
		if (temporalChrono != null && !equal(IsoChronology.INSTANCE, temporalChrono)) {
			throw new DateTimeException(format("Chronology mismatch, expected: ISO, actual: %s", temporalChrono.getId()));
		}
	}

	public boolean isZero() {
		return years == 0L && months == 0L && days == 0L && hours == 0L && minutes == 0L && seconds == 0L;
	}

	public long getYears() {
		return years;
	}

	public long getMonths() {
		return months;
	}

	public long getDays() {
		return days;
	}

	public long getHours() {
		return hours;
	}

	public long getMinutes() {
		return minutes;
	}

	public long getSeconds() {
		return seconds;
	}

	@Override
	public String toString() {
		// A zero amount prints as the zero seconds count followed by the seconds short name, never
		// as an empty string.
		if (isZero()) {
			return seconds + ChronoType.SECONDS.getShortName();
		}

		StringBuilder builder = new StringBuilder();
		// added becomes true at the first non-zero unit, so commas appear only before later units.
		// Example: days 1 and hours -2 give "+1" and the days short name, a comma, then "-2" and
		// the hours short name.
		boolean added = false;
		added |= appendUnit(builder, years, ChronoType.YEARS.getShortName(), added);
		added |= appendUnit(builder, months, ChronoType.MONTHS.getShortName(), added);
		added |= appendUnit(builder, days, ChronoType.DAYS.getShortName(), added);
		added |= appendUnit(builder, hours, ChronoType.HOURS.getShortName(), added);
		added |= appendUnit(builder, minutes, ChronoType.MINUTES.getShortName(), added);
		added |= appendUnit(builder, seconds, ChronoType.SECONDS.getShortName(), added);
		return builder.toString();
	}

	private boolean appendUnit(StringBuilder builder, long unitValue, String unitLabel, boolean comma) {
		if (unitValue == 0L) {
			return false;
		}
		// Negative values need no sign here, since append writes the minus itself.
		if (comma) {
			builder.append(',');
		}
		if (unitValue > 0L) {
			builder.append('+');
		}
		builder.append(unitValue);
		builder.append(unitLabel);
		return true;
	}

	/**
	 * Because find is used, text between tokens (commas, spaces) is skipped, and a string with no
	 * tokens gives a zero amount. Repeated units add up, so "+1d+2d" gives 3 days.
	 */
	public static TimeshiftTemporalAmount parse(String timeshiftSource) {
		Matcher matcher = PARSING_PATTERN.matcher(timeshiftSource);

		long years = 0L;
		long months = 0L;
		long days = 0L;
		long hours = 0L;
		long minutes = 0L;
		long seconds = 0L;

		while (matcher.find()) {
			String signPart = matcher.group(1);
			String valuePart = matcher.group(2);
			String unitPart = matcher.group(3);

			// group(1) is empty when no sign is given, so the value counts as positive.
			int sign = signPart.equals("-") ? -1 : 1;
			long value = Long.parseLong(valuePart);
			TemporalUnit unit;
			try {
				unit = getTemporalUnitByLabel(unitPart);
			} catch (Exception e) {
				throw new IllegalArgumentException(format("Cannot parse '%s' in '%s' as ChronoType. Error: %s",
						unitPart, timeshiftSource, e.getMessage()), e);
			}

			// The unit is checked before this skip, so a zero value with an unknown label still
			// fails.
			if (value == 0L) {
				continue;
			}

			value *= sign;
			if (unit == ChronoUnit.YEARS) {
				years += value;
			} else if (unit == ChronoUnit.MONTHS) {
				months += value;
			} else if (unit == ChronoUnit.DAYS) {
				days += value;
			} else if (unit == ChronoUnit.HOURS) {
				hours += value;
			} else if (unit == ChronoUnit.MINUTES) {
				minutes += value;
			} else if (unit == ChronoUnit.SECONDS) {
				seconds += value;
			}
		}

		return new TimeshiftTemporalAmount(years, months, days, hours, minutes, seconds);
	}

	/**
	 * Any failure here, from ofShortName or from validateChronoType, is wrapped by parse in an
	 * IllegalArgumentException naming the label and the whole string.
	 */
	private static TemporalUnit getTemporalUnitByLabel(String unitLabel) {
		ChronoType chronoType = ChronoType.ofShortName(unitLabel);
		validateChronoType(chronoType);
		return chronoType.getChronoUnit();
	}

	private static void validateChronoType(ChronoType chronoType) {
		if (!SUPPORTED_CHRONO_TYPES.contains(chronoType)) {
			throw new IllegalArgumentException(format("Unsupported ChronoType: %s", chronoType));
		}
	}
}
