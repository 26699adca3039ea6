package com.belvodex.istf.exec.core.coordinator.phase;

import com.belvodex.istf.exec.commons.time.ChronoType;
import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAmount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for initial time initialization<br>Consists of three phases:
 * <ul>
 *     <li> If {@link #initialDateTime} and {@link #dateTimePattern} are not empty then it tries to set dateTime from property or throws an exception
 *     </li>
 *     <li> If {@link #roundingUnitLabel} is not empty then it rounds dateTime with the rounding adjuster of the {@link ChronoType} found by its short or long name
 *     </li>
 *     <li> If {@link #timeshiftSource} is not empty then it tries to use this property as timeshift to calculate new time or throws an exception
 *     </li>
 * </ul>
 *
 * @see TimeshiftTemporalAmount
 *
 * @throws IllegalStateException if property (initialDateTime / dateTimePattern / roundingUnitLabel / timeshiftSource) has wrong 'format' or 'name'
 */
public class InitialTimeHelper {

    private static final Logger log = LoggerFactory.getLogger(InitialTimeHelper.class);

    private final boolean initialTimeIsOn;

    private final String initialDateTime;
    private final String dateTimePattern;
    private final String roundingUnitLabel;
    private final String timeshiftSource;

    private final boolean timeUseLocal;
    private final boolean disableWhenUsingLocally;

    private boolean initialTimeEnabled;
    private boolean isPhase1;
    private boolean isPhase2;
    private boolean isPhase3;

    private DateTimeFormatter dateTimeFormatter;

    private ChronoType roundingChronoType;

    private TemporalAmount timeshift;

    public InitialTimeHelper(boolean initialTimeIsOn, String initialDateTime, String dateTimePattern, String roundingUnitLabel, String timeshiftSource, boolean timeUseLocal, boolean disableWhenUsingLocally) {
        this.initialTimeIsOn = initialTimeIsOn;
        this.initialDateTime = initialDateTime;
        this.dateTimePattern = dateTimePattern;
        this.roundingUnitLabel = roundingUnitLabel;
        this.timeshiftSource = timeshiftSource;
        this.timeUseLocal = timeUseLocal;
        this.disableWhenUsingLocally = disableWhenUsingLocally;
    }

    /**
     * Validates properties and defines if {@link #initialTimeEnabled}<br>
     * Initializes necessary components if initialTime will be used
     */
    public void init() {
        // Phase 1 needs both the value and its pattern; if either is blank the whole phase is
        // skipped rather than treated as an error.
        isPhase1 = !GenUtils.isBlank(initialDateTime) && !GenUtils.isBlank(dateTimePattern);
        isPhase2 = !GenUtils.isBlank(roundingUnitLabel);
        isPhase3 = !GenUtils.isBlank(timeshiftSource);

        // Enabled only when the master switch is on, at least one phase is configured, and not
        // (local time service in use and the disable-when-local flag set). With timeUseLocal=true
        // and disableWhenUsingLocally=true nothing is initialized and getInitialTime returns null.
        initialTimeEnabled = initialTimeIsOn && (isPhase1 || isPhase2 || isPhase3) && (!timeUseLocal || !disableWhenUsingLocally);
        // Returning early leaves the formatter, chrono type and timeshift null, so the modify
        // methods must never run while disabled; getInitialTime checks the same flag first.
        if (!initialTimeEnabled) {
            return;
        }

        // Each parser runs only for a configured phase, so a bad value in an unused property never
        // raises an error.
        if (isPhase1) {
            dateTimeFormatter = initDateTimeFormatter(dateTimePattern);
        }
        if (isPhase2) {
            roundingChronoType = initRoundingChronoType(roundingUnitLabel);
        }
        if (isPhase3) {
            timeshift = initTimeshift(timeshiftSource);
        }
    }

    private DateTimeFormatter initDateTimeFormatter(String pattern) {
        try {
            return DateTimeFormatter.ofPattern(pattern);
        } catch (Exception e) {
            // The flag is cleared before throwing, so if the caller survives the exception, later
            // getInitialTime calls return null instead of using a half-built state.
            initialTimeEnabled = false;
            throw new IllegalStateException(String.format("Initial time (wrong dateTimePattern: '%s')", pattern), e);
        }
    }

    /**
     * Tries the short name first, then the long name; an error is raised only when neither
     * matches.
     */
    private ChronoType initRoundingChronoType(String unitLabel) {
        Exception failure = null;

        try {
            return ChronoType.ofShortName(unitLabel);
        } catch (Exception e) {
            log.trace(e.getMessage(), e);
            // Only the short-name failure is kept as the cause; the long-name failure is just
            // traced.
            failure = e;
        }
        try {
            return ChronoType.ofLongName(unitLabel);
        } catch (Exception e) {
            log.trace(e.getMessage(), e);
        }

        // Reached only when both lookups threw. The flag is cleared before throwing, for the same
        // reason as in the other init methods.
        initialTimeEnabled = false;
        throw new IllegalStateException(String.format("Initial time (wrong roundingUnit: '%s')", unitLabel), failure);
    }

    /**
     * Parsing happens once in init, so a malformed timeshift fails at start rather than at the
     * first phase.
     */
    private TemporalAmount initTimeshift(String timeshiftSource) {
        try {
            return TimeshiftTemporalAmount.parse(timeshiftSource);
        } catch (Exception e) {
            initialTimeEnabled = false;
            throw new IllegalStateException(String.format("Initial time (wrong timeshift: '%s')", timeshiftSource), e);
        }
    }


    /**
     * Returns adjusted dateTime if initialTime is enabled and the result is not equal to CurrentServerTime<br>
     * Otherwise returns null
     *
     * @param currentServerTime dateTime from current service
     * @return adjusted dateTime or null
     */
    public LocalDateTime getInitialTime(LocalDateTime currentServerTime) {
        if (!initialTimeEnabled) {
            log.debug("Initial time is disabled (initialTimeIsOn={}, isPhase1={}, isPhase2={}, isPhase3={}, timeUseLocal={}, disableWhenUsingLocally={})", initialTimeIsOn, isPhase1, isPhase2, isPhase3, timeUseLocal, disableWhenUsingLocally);
            return null;
        }
        log.debug("Initial time is enabled (initialTimeIsOn={}, isPhase1={}, isPhase2={}, isPhase3={}, timeUseLocal={}, disableWhenUsingLocally={})", initialTimeIsOn, isPhase1, isPhase2, isPhase3, timeUseLocal, disableWhenUsingLocally);

        // The phases are applied in a fixed order: absolute date, then rounding, then shift. Each
        // phase works on the previous result. Phase 1 ignores its input entirely, so with phase 1
        // set the server time matters only for the final equality check.
        LocalDateTime modifiedDateTime = currentServerTime;

        if (isPhase1) {
            try {
                modifiedDateTime = modifyPhase1(modifiedDateTime);
            } catch (Exception e) {
                throw new IllegalStateException(String.format("Error in initialTime preparing (Phase 1): %s", e.getMessage()), e);
            }
        }
        if (isPhase2) {
            try {
                modifiedDateTime = modifyPhase2(modifiedDateTime);
            } catch (Exception e) {
                throw new IllegalStateException(String.format("Error in initialTime preparing (Phase 2): %s", e.getMessage()), e);
            }
        }
        if (isPhase3) {
            try {
                modifiedDateTime = modifyPhase3(modifiedDateTime);
            } catch (Exception e) {
                throw new IllegalStateException(String.format("Error in initialTime preparing (Phase 3): %s", e.getMessage()), e);
            }
        }

        // An unchanged result is reported as null, the same as disabled, so callers never apply a
        // timeshift that has no effect.
        if (DateUtils.equal(modifiedDateTime, currentServerTime)) {
            log.warn("resultDateTime '{}' is equal to currentServerTime '{}'", modifiedDateTime, currentServerTime);
            return null;
        }

        log.info("Initial time: '{}'", modifiedDateTime);
        return modifiedDateTime;
    }


    private LocalDateTime modifyPhase1(LocalDateTime preDateTime) {
        LocalDateTime modifiedDateTime = DateUtils.parseLocalDateTime(initialDateTime, dateTimeFormatter);
        log.debug("Process of initial-time calculation. Phase 1. InitialDateTime (preDateTime '{}' -> initialDateTime '{}')", preDateTime, modifiedDateTime);
        return modifiedDateTime;
    }

    private LocalDateTime modifyPhase2(LocalDateTime preDateTime) {
        // Rounding uses the adjuster of the configured unit, so the result depends only on that
        // unit and the input time.
        LocalDateTime modifiedDateTime = preDateTime.with(roundingChronoType.getRoundingAdjuster());
        log.debug("Process of initial-time calculation. Phase 2. RoundingUnit (preDateTime '{}' + roundingUnit '{}' -> resultDateTime '{}')", preDateTime, roundingChronoType, modifiedDateTime);
        return modifiedDateTime;
    }

    private LocalDateTime modifyPhase3(LocalDateTime preDateTime) {
        // The amount may be negative, so the result can be earlier than the server time; it is
        // still returned as long as it differs.
        LocalDateTime modifiedDateTime = preDateTime.plus(timeshift);
        log.debug("Process of initial-time calculation. Phase 3. Timeshift (preDateTime '{}' + timeshift '{}' -> resultDateTime '{}')", preDateTime, timeshift, modifiedDateTime);
        return modifiedDateTime;
    }
}
