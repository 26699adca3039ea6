/*
 * Serializes every public time operation of TimeSetterClient by running each overridden method
 * inside a synchronized block on one private monitor. Start, stop, adjust, set and all getters
 * share that monitor, so a restart or adjustment cannot interleave with a read or write on another
 * thread. Construction is not locked: the superclass constructor builds and starts the client
 * logic before any method here can run.
 */
package com.belvodex.istf.timesetter.client;

import com.belvodex.istf.timesetter.client.config.ClientConfig;
import com.belvodex.istf.timesetter.client.service.TimeServiceAdapter;

import java.time.LocalDateTime;
import java.util.Properties;

/**
 * <p>
 *     Thread-safe variation of {@link TimeSetterClient}.
 * </p>
 *
 * @see TimeSetterClient
 */
public class ConcurrentTimeSetterClient extends TimeSetterClient {

    /**
     * A private monitor means outside code that synchronizes on the client object does not contend
     * with these calls.
     */
    private final Object lock = new Object();

    /**
     * Implicitly calls the superclass no-arg constructor, which loads the standard configuration
     * and creates the adapter reflectively.
     */
    public ConcurrentTimeSetterClient() {
    }

    public ConcurrentTimeSetterClient(ClientConfig config) {
        super(config);
    }

    public ConcurrentTimeSetterClient(ClientConfig config, TimeServiceAdapter timeService) {
        super(config, timeService);
    }

    @Override
    public void start(Properties properties) {
        synchronized (lock) {
            super.start(properties);
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            super.stop();
        }
    }

    @Override
    public LocalDateTime getTime() {
        synchronized (lock) {
            return super.getTime();
        }
    }

    @Override
    public void setTime(LocalDateTime time) {
        synchronized (lock) {
            super.setTime(time);
        }
    }

    /**
     * The superclass requires callers to synchronize adjustTime themselves; holding the lock here
     * satisfies that.
     */
    @Override
    public void adjustTime() {
        synchronized (lock) {
            super.adjustTime();
        }
    }

    @Override
    public LocalDateTime getTimeWithoutCache() {
        synchronized (lock) {
            return super.getTimeWithoutCache();
        }
    }

    @Override
    public LocalDateTime getCachedTime() {
        synchronized (lock) {
            return super.getCachedTime();
        }
    }

    @Override
    public LocalDateTime getStartTime() {
        synchronized (lock) {
            return super.getStartTime();
        }
    }

    @Override
    public LocalDateTime getCachedDateTime() {
        synchronized (lock) {
            return super.getCachedDateTime();
        }
    }

    @Override
    public LocalDateTime getDateTime() {
        synchronized (lock) {
            return super.getDateTime();
        }
    }

    @Override
    public LocalDateTime getDateTimeWithoutCache() {
        synchronized (lock) {
            return super.getDateTimeWithoutCache();
        }
    }

    @Override
    public void setDateTime(LocalDateTime dateTime) {
        synchronized (lock) {
            super.setDateTime(dateTime);
        }
    }
}
