/*
 * Enumerates seven calendar and clock granularities, from years down to milliseconds. Each
 * constant pairs its java.time unit with a truncating adjuster from RoundingTemporalAdjusters, an
 * optional concurrent TimeUnit, and short and long labels. A static block fills one reverse-lookup
 * map per attribute once all constants exist. The of... factories then resolve an attribute back
 * to its constant through the shared private of helper, which rejects null or unmapped keys with
 * IllegalArgumentException.
 */
package com.belvodex.istf.exec.commons.time;

import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjuster;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public enum ChronoType {
    /**
     * Order numbers run from 1 for the coarsest unit to 7 for the finest. YEARS and MONTHS carry
     * no TimeUnit, because TimeUnit has no such units, so they have no fixed millisecond length.
     */
    YEARS(1, ChronoUnit.YEARS, RoundingTemporalAdjusters.YEAR_ADJUSTER, null, "y", "years"),
    MONTHS(2, ChronoUnit.MONTHS, RoundingTemporalAdjusters.MONTH_ADJUSTER, null, "M", "months"),
    DAYS(3, ChronoUnit.DAYS, RoundingTemporalAdjusters.DAY_ADJUSTER, TimeUnit.DAYS, "d", "days"),
    HOURS(4, ChronoUnit.HOURS, RoundingTemporalAdjusters.HOUR_ADJUSTER, TimeUnit.HOURS, "H", "hours"),
    MINUTES(5, ChronoUnit.MINUTES, RoundingTemporalAdjusters.MINUTE_ADJUSTER, TimeUnit.MINUTES, "m", "minutes"),
    SECONDS(6, ChronoUnit.SECONDS, RoundingTemporalAdjusters.SECOND_ADJUSTER, TimeUnit.SECONDS, "s", "seconds"),
    MILLIS(7, ChronoUnit.MILLIS, RoundingTemporalAdjusters.MILLI_ADJUSTER, TimeUnit.MILLISECONDS, "ms", "milliseconds");

    /**
     * Each map is keyed by one attribute. The keys are unique across the constants; a duplicate
     * would let the later constant silently overwrite the earlier one in the loop below.
     */
    private static final Map<Integer, ChronoType> CHRONO_BY_ORDER;
    private static final Map<ChronoUnit, ChronoType> CHRONO_BY_CHRONO_UNIT;
    private static final Map<TemporalAdjuster, ChronoType> CHRONO_BY_ROUNDING_ADJUSTER;
    private static final Map<TimeUnit, ChronoType> CHRONO_BY_TIME_UNIT;
    private static final Map<String, ChronoType> CHRONO_BY_SHORT_NAME;
    private static final Map<String, ChronoType> CHRONO_BY_LONG_NAME;

    static {
        // The maps are filled here rather than in the constructor because enum constants are
        // created before the static fields are initialised, so the maps would still be null there.
        CHRONO_BY_ORDER = new HashMap<>();
        CHRONO_BY_CHRONO_UNIT = new HashMap<>();
        CHRONO_BY_ROUNDING_ADJUSTER = new HashMap<>();
        CHRONO_BY_TIME_UNIT = new HashMap<>();
        CHRONO_BY_SHORT_NAME = new HashMap<>();
        CHRONO_BY_LONG_NAME = new HashMap<>();
        for (ChronoType chronoType : values()) {
            CHRONO_BY_ORDER.put(chronoType.orderNumber, chronoType);
            CHRONO_BY_CHRONO_UNIT.put(chronoType.chronoUnit, chronoType);
            // The adjusters are lambdas with no equals of their own, so a lookup succeeds only
            // with the same instance taken from RoundingTemporalAdjusters.
            CHRONO_BY_ROUNDING_ADJUSTER.put(chronoType.roundingAdjuster, chronoType);
            // Skipping null keeps YEARS and MONTHS out of the TimeUnit map, so ofTimeUnit can only
            // return DAYS through MILLIS.
            if (chronoType.timeUnit != null) {
                CHRONO_BY_TIME_UNIT.put(chronoType.timeUnit, chronoType);
            }
            CHRONO_BY_SHORT_NAME.put(chronoType.shortName, chronoType);
            CHRONO_BY_LONG_NAME.put(chronoType.longName, chronoType);
        }
    }

    private final int orderNumber;
    private final ChronoUnit chronoUnit;
    private final TemporalAdjuster roundingAdjuster;
    private final TimeUnit timeUnit;
    private final String shortName;
    private final String longName;

    ChronoType(
            int orderNumber,
            ChronoUnit chronoUnit,
            TemporalAdjuster roundingAdjuster,
            TimeUnit timeUnit,
            String shortName,
            String longName
    ) {
        this.orderNumber = orderNumber;
        this.chronoUnit = chronoUnit;
        this.roundingAdjuster = roundingAdjuster;
        this.timeUnit = timeUnit;
        this.shortName = shortName;
        this.longName = longName;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public ChronoUnit getChronoUnit() {
        return chronoUnit;
    }

    public TemporalAdjuster getRoundingAdjuster() {
        return roundingAdjuster;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public static ChronoType ofOrderNumber(Integer orderNumber) {
        return of(CHRONO_BY_ORDER, orderNumber, "orderNumber");
    }

    public static ChronoType ofChronoUnit(ChronoUnit chronoUnit) {
        return of(CHRONO_BY_CHRONO_UNIT, chronoUnit, "ChronoUnit");
    }

    public static ChronoType ofRoundingAdjuster(TemporalAdjuster roundingAdjuster) {
        return of(CHRONO_BY_ROUNDING_ADJUSTER, roundingAdjuster, "TemporalAdjuster");
    }

    public static ChronoType ofTimeUnit(TimeUnit timeUnit) {
        return of(CHRONO_BY_TIME_UNIT, timeUnit, "TimeUnit");
    }

    /**
     * Short names are case-sensitive: "M" is MONTHS while "m" is MINUTES.
     */
    public static ChronoType ofShortName(String shortName) {
        return of(CHRONO_BY_SHORT_NAME, shortName, "shortName");
    }

    public static ChronoType ofLongName(String longName) {
        return of(CHRONO_BY_LONG_NAME, longName, "longName");
    }

    /**
     * Checking containsKey first turns both a null key and an absent one into the same
     * IllegalArgumentException; for example, a lookup of "w" by short name throws "Unsupported
     * shortName: w". Every stored value is a constant, so a found key never yields null.
     */
    private static <K, V> V of(Map<K, V> map, K key, String keyName) {
        if (key == null || !map.containsKey(key)) {
            throw new IllegalArgumentException(String.format("Unsupported %s: %s", keyName, key));
        }
        return map.get(key);
    }
}
