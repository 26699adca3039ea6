/*
 * Reads, sets and adjusts an application date-time either from the local clock or through a
 * TimeServiceAdapter, and keeps a ClientCache of the last value plus a recorded start time. start
 * reads once and records both values, and stop clears them and marks the cache stale. Reads are
 * served from the cache unless caching is off, the read is forced, the stale flag is set or the
 * cache timeout has passed. Every cache access is gated on config.isCacheIsEnabled, so with
 * caching off the cache is never read or written. Any failure from the adapter surfaces as an
 * unchecked RuntimeException.
 */
package com.belvodex.istf.timesetter.client.logic;

import com.belvodex.istf.timesetter.client.Utils;
import com.belvodex.istf.timesetter.client.config.ClientConfig;
import com.belvodex.istf.timesetter.client.service.TimeServiceAdapter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not sync data structure
 */
public class ClientLogic {

    private static final Logger log = LoggerFactory.getLogger(ClientLogic.class);

    private final ClientConfig config;
    private final ClientCache cache;
    private final TimeServiceAdapter timeService;

    private final DateTimeFormatter logDateTimeFormatter;

    private LocalDateTime startTime;

    public ClientLogic(ClientConfig config, TimeServiceAdapter timeService) {
        this.config = config;
        // Built from the same config, so the cache timeout follows the same settings object.
        this.cache = new ClientCache(config);
        this.timeService = timeService;
        this.logDateTimeFormatter = DateTimeFormatter.ofPattern(config.getLogDateTimePattern());
    }

    /**
     * Raising the stale flag first makes the read below bypass the cache and store a fresh value;
     * the flag is cleared only after both cached and start time are recorded.
     */
    public void start(boolean cacheHasToBeUpdated) {
        if (cacheHasToBeUpdated) {
            setCacheHasToBeUpdated(true);
        }
        LocalDateTime dateTime = performGetDateTime(false);
        updateCachedTime(dateTime);
        updateStartTime(dateTime);
        setCacheHasToBeUpdated(false);
    }

    /**
     * Flag set to true so the next read goes to the source instead of returning the cleared null.
     */
    public void stop() {
        updateCachedTime(null);
        updateStartTime(null);
        setCacheHasToBeUpdated(true);
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getCachedDateTime() {
        // Returns null whenever caching is disabled, regardless of what the cache holds.
        return config.isCacheIsEnabled() ? cache.getCachedDateTime() : null;
    }

    /**
     * Clears the stale flag after any read, whether it came from the cache or the source.
     */
    public LocalDateTime executeGetDateTime(boolean forceGetTime) {
        LocalDateTime dateTime = performGetDateTime(forceGetTime);
        setCacheHasToBeUpdated(false);
        return dateTime;
    }

    public void executeSetDateTime(LocalDateTime dateTime) {
        performSetDateTime(dateTime);
        updateCachedTime(dateTime);
        setCacheHasToBeUpdated(false);
    }

    /**
     * With adjustByClientTime or useLocalTime the local time is pushed through performSetDateTime;
     * otherwise the server adjusts itself and returns the resulting date.
     */
    public void executeAdjustDateTime() {
        log.debug("ISTF-TimeSetter adjustTime");
        LocalDateTime dateTime;
        if (config.isAdjustByClientTime() || config.isUseLocalTime()) {
            dateTime = getLocalDate();
            performSetDateTime(dateTime);
        } else {
            dateTime = adjustServerDate();
        }
        updateCachedTime(dateTime);
        updateStartTime(dateTime);
        // Unlike start and set, the flag ends up true, so the next read after an adjust goes back
        // to the source.
        setCacheHasToBeUpdated(true);
    }

    // private methods:

    private LocalDateTime performGetDateTime(boolean forceGetTime) {
        // Forced reads update the cache only when the config also asks for it; for example, a
        // forced read with isCacheHasToBeUpdatedByForcedTimeGetting false returns a fresh value
        // but leaves the cache alone unless the stale or timeout case also holds.
        boolean forceAndUpdateCacheCase =
                forceGetTime
                && config.isCacheIsEnabled()
                && config.isCacheHasToBeUpdatedByForcedTimeGetting();
        boolean cacheHasToBeUpdatedCase = config.isCacheIsEnabled() && cache.isCacheHasToBeUpdated();
        boolean cacheTimeoutCase = config.isCacheIsEnabled() && cache.checkCacheTimeout();
        // Example: caching on, not forced, flag false, no timeout gives useCache true; any one of
        // forced, flag or timeout makes it false.
        boolean useCache = config.isCacheIsEnabled() && !forceGetTime && !cacheHasToBeUpdatedCase && !cacheTimeoutCase;

        LocalDateTime dateTime;
        if (useCache) {
            // Before start the cache holds null and the flag is false, so unless the timeout check
            // fires this returns null.
            dateTime = cache.getCachedDateTime();
        } else {
            dateTime = config.isUseLocalTime() ? getLocalDate() : getServerDate();
        }

        if (log.isDebugEnabled()) {
            // The extra reasons are logged only when caching is on but the source was read anyway.
            String additionalParams = (!useCache && config.isCacheIsEnabled()) ?
                    String.format(",force=%b,forceAndUpdateCache=%b,cacheHasToBeUpdated=%b,cacheTimeout=%b",
                            forceGetTime, forceAndUpdateCacheCase, cacheHasToBeUpdatedCase, cacheTimeoutCase)
                    : "";
            log.debug("TimeSetter getDateTime: {} (useCache={}{})", dateTime, useCache, additionalParams);
        }
        // A fresh value is stored only for the three listed reasons; a read with caching off never
        // touches the cache.
        if (!useCache && (forceAndUpdateCacheCase || cacheHasToBeUpdatedCase || cacheTimeoutCase)) {
            updateCachedTime(dateTime);
        }

        return dateTime;
    }

    private void performSetDateTime(LocalDateTime dateTime) {
        log.debug("TimeSetter setDateTime: {}", dateTime);

        if (config.isUseLocalTime()) {
            setLocalDate(dateTime);
        } else {
            setServerDate(dateTime);
        }
    }

    private void updateStartTime(LocalDateTime newDateTime) {
        // Equal values, including two nulls, skip both the log entry and the assignment.
        if (Utils.equal(newDateTime, startTime)) {
            return;
        }
        log.debug("TimeSetter startTime is updated     : {} -> {}", startTime, newDateTime);
        startTime = newDateTime;
    }

    private void updateCachedTime(LocalDateTime dateTime) {
        if (!config.isCacheIsEnabled()) {
            return;
        }

        cache.updateCachedDateTime(dateTime);
    }

    private void setCacheHasToBeUpdated(boolean cacheHasToBeUpdated) {
        if (!config.isCacheIsEnabled()) {
            return;
        }

        cache.setCacheHasToBeUpdated(cacheHasToBeUpdated);
    }

    // Local:

    private LocalDateTime getLocalDate() {
        LocalDateTime nowDateTime = Utils.nowLocalDateTime();
        // drop sub-second precision
        return nowDateTime.with(ChronoField.MILLI_OF_SECOND, 0);
    }

    private void setLocalDate(LocalDateTime dateTime) {
        // No supported
    }

    // Server:

    private LocalDateTime getServerDate() {
        LocalDateTime dateTime;
        // Any exception, checked IOException included, is logged and rethrown wrapped in a
        // RuntimeException, so the execute methods declare no checked exceptions.
        try {
            dateTime = timeService.getServerDateTime();
            logGettingServerDateTime(dateTime);
        } catch (Exception e) {
            log.error(String.format("Cannot execute 'getServerDateTime' request. Error: %s", e.toString()), e);
            throw new RuntimeException("Cannot execute 'getServerDateTime' request", e);
        }
        return dateTime;
    }

    private void setServerDate(LocalDateTime dateTime) {
        log.debug("HTTP ISTF-TimeSetter setServerDate: {}", dateTime);
        try {
            timeService.setServerDateTime(dateTime);
            logSettingServerDateTime(dateTime);
        } catch (Exception e) {
            log.error(String.format("Cannot execute 'setServerDateTime' request. Error: %s", e.toString()), e);
            throw new RuntimeException("Cannot execute 'setServerDateTime' request", e);
        }
    }

    private LocalDateTime adjustServerDate() {
        log.debug("HTTP ISTF-TimeSetter adjustServerDate");
        LocalDateTime dateTime;
        try {
            dateTime = timeService.adjustServerDateTime();
            // The adjusted date returned by the server is logged as the date that was set.
            logSettingServerDateTime(dateTime);
        } catch (Exception e) {
            log.error(String.format("Cannot execute 'adjustServerDateTime' request. Error: %s", e.toString()), e);
            throw new RuntimeException("Cannot execute 'adjustServerDateTime' request", e);
        }
        return dateTime;
    }

    private void logGettingServerDateTime(LocalDateTime dateTime) {
        log.debug("HTTP ISTF-TimeSetter getServerDate: {}", dateTime);
    }

    private void logSettingServerDateTime(LocalDateTime dateTime) {
        // Uses the formatter built once in the constructor from the configured log pattern.
        String logDateTimeSource = Utils.formatLocalDateTime(dateTime, logDateTimeFormatter);
        log.info("HTTP ISTF-TimeSetter: +++++ Application date is set to {} +++++", logDateTimeSource);
    }

}
