/*
 * Supplies adjusters that truncate a date-time down to the start of its year, month, day, hour,
 * minute, second or millisecond, each used by the matching ChronoType constant.
 */
package com.belvodex.istf.exec.commons.time;

import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAdjuster;

public final class RoundingTemporalAdjusters {
    /**
     * This is midnight. Applying it through with replaces the whole time of day, so day, month and
     * year rounding also clear the sub-second digits.
     */
    private static LocalTime ZERO_LOCAL_TIME = LocalTime.of(0, 0, 0, 0);

    public static final TemporalAdjuster YEAR_ADJUSTER = temporal -> {
        return temporal.with(ChronoField.MONTH_OF_YEAR, 1)
                .with(ChronoField.DAY_OF_MONTH, 1)
                .with(ZERO_LOCAL_TIME);
    };

    public static final TemporalAdjuster MONTH_ADJUSTER = temporal -> {
        return temporal.with(ChronoField.DAY_OF_MONTH, 1)
                .with(ZERO_LOCAL_TIME);
    };

    public static final TemporalAdjuster DAY_ADJUSTER = temporal -> {
        return temporal.with(ZERO_LOCAL_TIME);
    };

    public static final TemporalAdjuster HOUR_ADJUSTER = temporal -> {
        // Setting MILLI_OF_SECOND also clears the micro and nano digits, so 14:37:52.123456
        // becomes 14:00:00.
        return temporal.with(ChronoField.MINUTE_OF_HOUR, 0)
                .with(ChronoField.SECOND_OF_MINUTE, 0)
                .with(ChronoField.MILLI_OF_SECOND, 0);
    };

    public static final TemporalAdjuster MINUTE_ADJUSTER = temporal -> {
        return temporal.with(ChronoField.SECOND_OF_MINUTE, 0)
                .with(ChronoField.MILLI_OF_SECOND, 0);
    };

    public static final TemporalAdjuster SECOND_ADJUSTER = temporal -> {
        return temporal.with(ChronoField.MILLI_OF_SECOND, 0);
    };

    // Re-setting the current millisecond drops everything below it
    public static final TemporalAdjuster MILLI_ADJUSTER = temporal -> {
        return temporal.with(ChronoField.MILLI_OF_SECOND, temporal.getLong(ChronoField.MILLI_OF_SECOND));
    };

}
