package com.belvodex.istf.timesetter.client;

import com.belvodex.istf.exec.commons.timeservice.CachedTimeService;

import java.time.LocalDateTime;

/**
 * Contains methods for managing virtual time in ISTF.
 */
public interface TimeSetter extends CachedTimeService {

    /**
     * Returns time at the moment when the TimeSetter was started.
     *
     * @return the start time
     */
    LocalDateTime getStartTime();

    /**
     * <p>
     * Returns the cached time.
     * Caution: It's not a virtual time.
     * </p>
     *
     * @return the cached time
     */
    LocalDateTime getCachedDateTime();

    /**
     * Returns virtual time.
     *
     * @return the virtual time
     */
    LocalDateTime getDateTime();

    /**
     * Requests a real time from a timeService without using cache and returns received value.
     * Caution: It's not a virtual time.
     *
     * !!!Caution: Call it only if you need to retrieve fresh time exactly from the timeService!
     *
     * @return the real time which was received from the timeService
     */
    LocalDateTime getDateTimeWithoutCache();

    /**
     * Sets the new current virtual time.
     *
     * @param dateTime new current virtual time
     */
    void setDateTime(LocalDateTime dateTime);
}
