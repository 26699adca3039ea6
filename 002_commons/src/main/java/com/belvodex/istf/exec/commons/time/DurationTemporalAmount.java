/*
 * Holds a signed duration both as one millisecond count and as a sign plus non-negative hour,
 * minute, second and millisecond parts. This lets it serve as a TemporalAmount and be written or
 * read as compact text. Both constructors lead into the millisecond one, which splits the total
 * with convertMillisToValues. addTo and subtractFrom use only the total, while get and toString
 * use the split parts; parse sums the matched tokens into a total and builds the instance from it.
 */
package com.belvodex.istf.exec.commons.time;

import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationTemporalAmount implements TemporalAmount {
    /**
     * Returned from getUnits; get answers exactly these four units and throws for any other.
     */
    private static final List<TemporalUnit> SUPPORTED_TEMPORAL_UNITS = Collections.unmodifiableList(Arrays.asList(
            ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS, ChronoUnit.MILLIS
    ));
    /**
     * Only these labels pass parse, so "d", "M" and "y" are rejected even though DAYS has a
     * TimeUnit.
     */
    private static final Set<ChronoType> SUPPORTED_CHRONO_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(ChronoType.HOURS, ChronoType.MINUTES, ChronoType.SECONDS, ChronoType.MILLIS)
    ));

    /**
     * Each match is an optional sign, digits and a one- or two-letter label, e.g.
     * "1H,-30m" gives +1 H and -30 m; text between matches is skipped, so input with no match
     * yields zero.
     */
    private static final Pattern PARSING_PATTERN = Pattern.compile("([+-]?)(\\d+)([a-zA-Z]{1,2})");

    private final long totalMillis;
    /**
     * The sign is -1 or +1, and +1 for a zero total; the four part fields below hold magnitudes
     * only. For example, -90061001 ms gives sign -1 with 25 H, 1 m, 1 s and 1 ms, so hours are not
     * capped at 24.
     */
    private final int sign;
    private final long hours;
    private final long minutes;
    private final long seconds;
    private final long millis;

    public DurationTemporalAmount(long hours, long minutes, long seconds, long millis) {
        this(convertValuesToMillis(hours, minutes, seconds, millis));
    }

    public DurationTemporalAmount(long totalMillis) {
        this.totalMillis = totalMillis;
        long[] values = convertMillisToValues(totalMillis);
        sign = (int) values[0];
        hours = values[1];
        minutes = values[2];
        seconds = values[3];
        millis = values[4];
    }

    @Override
    public List<TemporalUnit> getUnits() {
        return SUPPORTED_TEMPORAL_UNITS;
    }

    @Override
    public long get(TemporalUnit unit) {
        if (unit == ChronoUnit.HOURS) {
            // The sign is reapplied so each returned part carries the direction of the whole; for
            // example, -90000 ms yields -1 for MINUTES and -30 for SECONDS.
            return hours * sign;
        }
        if (unit == ChronoUnit.MINUTES) {
            return minutes * sign;
        }
        if (unit == ChronoUnit.SECONDS) {
            return seconds * sign;
        }
        if (unit == ChronoUnit.MILLIS) {
            return millis * sign;
        }

        throw new UnsupportedTemporalTypeException(String.format("Unsupported TemporalUnit: %s", unit));
    }

    @Override
    public Temporal addTo(Temporal temporal) {
        // Skipping a zero amount returns the input unchanged, even for a temporal such as
        // LocalDate whose plus would reject a MILLIS step.
        if (totalMillis != 0) {
            temporal = temporal.plus(totalMillis, ChronoUnit.MILLIS);
        }
        return temporal;
    }

    @Override
    public Temporal subtractFrom(Temporal temporal) {
        if (totalMillis != 0) {
            temporal = temporal.minus(totalMillis, ChronoUnit.MILLIS);
        }
        return temporal;
    }

    public boolean isZero() {
        return totalMillis == 0;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    public long getSign() {
        return sign;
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

    public long getMillis() {
        return millis;
    }

    @Override
    public String toString() {
        // A zero duration prints as "0ms" rather than an empty string, since every appendUnit call
        // below would add nothing.
        if (isZero()) {
            return totalMillis + ChronoType.MILLIS.getShortName();
        }

        StringBuilder builder = new StringBuilder();
        boolean added = false;

        // The minus sign is written once for the whole text; for example, -5430000 ms prints
        // "-1H,30m,30s".
        if (sign < 0) {
            builder.append('-');
        }

        added |= appendUnit(builder, hours, ChronoType.HOURS.getShortName(), added);
        added |= appendUnit(builder, minutes, ChronoType.MINUTES.getShortName(), added);
        added |= appendUnit(builder, seconds, ChronoType.SECONDS.getShortName(), added);
        added |= appendUnit(builder, millis, ChronoType.MILLIS.getShortName(), added);

        return builder.toString();
    }

    /**
     * Zero parts are left out. The comma flag tells whether an earlier part was already written,
     * so a separator goes only between printed parts.
     */
    private boolean appendUnit(StringBuilder builder, long unitValue, String unitLabel, boolean comma) {
        if (unitValue == 0) {
            return false;
        }
        if (comma) {
            builder.append(',');
        }
        builder.append(unitValue);
        builder.append(unitLabel);
        return true;
    }

    public static DurationTemporalAmount parse(String durationSource) {
        Matcher matcher = PARSING_PATTERN.matcher(durationSource);

        long totalMillis = 0;
        while (matcher.find()) {
            String signPart = matcher.group(1);
            String valuePart = matcher.group(2);
            String unitPart = matcher.group(3);

            // The sign applies only to its own token.
            int sign = signPart.equals("-") ? -1 : 1;
            // A digit run too long for a long makes Long.parseLong throw NumberFormatException,
            // which is not wrapped like the label error below.
            long value = Long.parseLong(valuePart);

            ChronoType chronoType;
            try {
                // The label is checked before the zero test below, so "0d" still fails while "0m"
                // is simply skipped.
                chronoType = getChronoTypeByLabel(unitPart);
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format(
                        "Cannot parse '%s' in '%s' as ChronoType. Error: %s",
                        unitPart, durationSource, e.getMessage()
                ), e);
            }

            if (value == 0) {
                continue;
            }

            value *= sign;
            TimeUnit timeUnit = chronoType.getTimeUnit();
            totalMillis += timeUnit.toMillis(value);
        }

        return new DurationTemporalAmount(totalMillis);
    }

    private static ChronoType getChronoTypeByLabel(String unitLabel) {
        ChronoType chronoType = ChronoType.ofShortName(unitLabel);
        validateChronoType(chronoType);
        return chronoType;
    }

    private static void validateChronoType(ChronoType chronoType) {
        if (!SUPPORTED_CHRONO_TYPES.contains(chronoType)) {
            throw new IllegalArgumentException(String.format("Unsupported ChronoType: %s", chronoType));
        }
    }

    /**
     * Sums the parts after converting each one to milliseconds, e.g. (1, 30, 0, 500) gives 3600000
     * + 1800000 + 500 = 5400500. Parts may be negative or exceed their usual range.
     */
    private static long convertValuesToMillis(long hours, long minutes, long seconds, long millis) {
        long totalMillis = 0;
        totalMillis += TimeUnit.HOURS.toMillis(hours);
        totalMillis += TimeUnit.MINUTES.toMillis(minutes);
        totalMillis += TimeUnit.SECONDS.toMillis(seconds);
        totalMillis += millis;
        return totalMillis;
    }

    /**
     * Takes whole hours, then minutes, then seconds off the absolute value, leaving milliseconds.
     * The array order is sign, hours, minutes, seconds, millis, as the constructor reads it.
     */
    private static long[] convertMillisToValues(long totalMillis) {
        long sign = totalMillis < 0 ? -1 : 1;

        long remainMillis = Math.abs(totalMillis);

        long hours = TimeUnit.MILLISECONDS.toHours(remainMillis);
        remainMillis -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainMillis);
        remainMillis -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(remainMillis);
        remainMillis -= TimeUnit.SECONDS.toMillis(seconds);

        long millis = remainMillis;

        return new long[]{sign, hours, minutes, seconds, millis};
    }
}
