/*
 * Fixed times of day plus month-boundary arithmetic on LocalDateTime. endOfMonth builds on
 * beginOfMonth, so both reject a month count below 1.
 */
package com.belvodex.istf.exec.core;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;

public final class DateTimeTestUtil {
    public static final LocalTime NIGHT = LocalTime.of(1, 0);
    public static final LocalTime MORNING = LocalTime.of(10, 0);
    public static final LocalTime DAY = LocalTime.of(15, 0);
    public static final LocalTime EVENING = LocalTime.of(19, 0);
    public static final LocalTime LATE_EVENING = LocalTime.of(22, 0);

    /**
     * Snaps to the first day at 00:00 before adding months. For example, the 31st at 15:00 with
     * months=1 becomes the 1st of the next month at 00:00.
     */
    public static LocalDateTime beginOfMonth(LocalDateTime dateTime, int months) {
        if (months < 1) {
            throw new IllegalArgumentException(String.format("The number of months=%d must be bigger than 0", months));
        }
        return dateTime.with(TemporalAdjusters.firstDayOfMonth()).with(LocalTime.MIN).plusMonths(months);
    }

    /**
     * Keeps the 00:00 time set by beginOfMonth, whereas endOfThisMonth keeps the caller's time and
     * stays in the same month.
     */
    public static LocalDateTime endOfMonth(LocalDateTime dateTime, int months) {
        return beginOfMonth(dateTime, months).with(TemporalAdjusters.lastDayOfMonth());
    }

    public static LocalDateTime endOfThisMonth(LocalDateTime dateTime) {
        return dateTime.with(TemporalAdjusters.lastDayOfMonth());
    }
}
