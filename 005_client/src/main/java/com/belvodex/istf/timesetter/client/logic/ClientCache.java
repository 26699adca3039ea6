/*
 * Keeps the last known date-time together with a monotonic millisecond stamp of when it was
 * stored, plus a flag that tells callers a fresh read is required. updateCachedDateTime restamps
 * the time whenever a timeout is configured, and checkCacheTimeout later compares the elapsed
 * stamp difference against that timeout. The flag is only stored here; ClientLogic decides when to
 * set and clear it.
 */
package com.belvodex.istf.timesetter.client.logic;

import com.belvodex.istf.timesetter.client.Utils;
import com.belvodex.istf.timesetter.client.config.ClientConfig;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not sync data structure
 */
public class ClientCache {

    private static final Logger log = LoggerFactory.getLogger(ClientCache.class);

    private final ClientConfig config;
    private LocalDateTime cachedDateTime;

    /**
     * Stamp taken from the nano clock converted by Utils, so it is unaffected by wall-clock
     * changes; it stays 0 until the first update with a timeout enabled.
     */
    private long cacheSystemTime;
    private boolean cacheHasToBeUpdated;

    public ClientCache(ClientConfig config) {
        this.config = config;
    }

    private long getCurrentSystemTime() {
        long nanoTime = Utils.getSystemNanoTime();
        return Utils.convertNanosToMillis(nanoTime);
    }

    private boolean isTimeoutEnabled() {
        return config.getCacheTimeout() > 0;
    }

    /**
     * Strictly greater: with a timeout of 5000 and a stamp of 10000, a current value of 15000
     * gives false and 15001 gives true; a timeout of 0 or less always gives false.
     */
    public boolean checkCacheTimeout() {
        return isTimeoutEnabled()
                && (getCurrentSystemTime() - cacheSystemTime) > config.getCacheTimeout();
    }

    public void updateCachedDateTime(LocalDateTime newDateTime) {
        // Restamped before the equality check, so storing an unchanged value still restarts the
        // timeout window.
        if (isTimeoutEnabled()) {
            cacheSystemTime = getCurrentSystemTime();
        }
        if (Utils.equal(newDateTime, cachedDateTime)) {
            return;
        }
        log.debug("TimeSetter cachedDateTime is updated: {} -> {}", cachedDateTime, newDateTime);
        cachedDateTime = newDateTime;
    }

    public LocalDateTime getCachedDateTime() {
        return cachedDateTime;
    }

    public boolean isCacheHasToBeUpdated() {
        return cacheHasToBeUpdated;
    }

    public void setCacheHasToBeUpdated(boolean cacheHasToBeUpdated) {
        this.cacheHasToBeUpdated = cacheHasToBeUpdated;
    }

}
