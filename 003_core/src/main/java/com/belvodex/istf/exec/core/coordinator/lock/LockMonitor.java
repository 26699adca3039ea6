/*
 * Runs a periodic timeout check on a daemon timer thread and triggers a supplied action when the
 * check reports a timeout. Every refreshTimeout after start, the task passes lockingTimeout to the
 * predicate and, on true, runs the runnable on the timer thread. start and stop are serialized on
 * monitorTimerLock. A second start without stop throws, and stop without start returns quietly.
 * Both are no-ops unless monitoring is enabled with positive timeouts.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

import com.belvodex.istf.exec.commons.time.DurationTemporalAmount;
import com.belvodex.istf.exec.core.Utils;

import java.time.temporal.TemporalAmount;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockMonitor {

    private static final Logger log = LoggerFactory.getLogger(LockMonitor.class);

    private final boolean monitorEnabled;

    private final long refreshTimeout;

    private final long lockingTimeout;

    /**
     * Receives lockingTimeout and returns true when a timeout has occurred.
     */
    private final Predicate<Long> lockingTimeoutPredicate;

    private final Runnable lockingTimeoutRunnable;

    private final Object monitorTimerLock = new Object();

    /**
     * Non-null only while running; it is assigned and cleared only under monitorTimerLock.
     */
    private Timer monitorTimer;

    protected LockMonitor(boolean monitorEnabled,
                          long refreshTimeout,
                          long lockingTimeout,
                          Predicate<Long> lockingTimeoutPredicate,
                          Runnable lockingTimeoutRunnable) {
        this.monitorEnabled = monitorEnabled;
        this.refreshTimeout = refreshTimeout;
        this.lockingTimeout = lockingTimeout;
        this.lockingTimeoutPredicate = lockingTimeoutPredicate;
        this.lockingTimeoutRunnable = lockingTimeoutRunnable;
    }

    public void start() {
        if (!isMonitorEnabled()) {
            return;
        }

        TemporalAmount refreshDuration = new DurationTemporalAmount(refreshTimeout);
        TemporalAmount lockingDuration = new DurationTemporalAmount(lockingTimeout);

        log.debug(String.format("LockMonitor is started (refreshTimeout: %s (%,d), lockingTimeout: %s (%,d))",
                refreshDuration, refreshTimeout, lockingDuration, lockingTimeout));

        synchronized (monitorTimerLock) {
            // Rejects a second start so that two timers never run the same check.
            if (monitorTimer != null) {
                throw new IllegalStateException("LockMonitor has started running earlier");
            }

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    boolean isTimeout = lockingTimeoutPredicate.test(lockingTimeout);

                    log.trace("LockMonitor.checkTimeout: {}", isTimeout);

                    if (!isTimeout) {
                        return;
                    }

                    Thread currentThread = Utils.getCurrentThread();
                    log.debug("LockMonitor. timeout happened (threadId={}, threadName='{}')", currentThread.getId(), currentThread.getName());

                    lockingTimeoutRunnable.run();
                }
            };

            // A daemon thread keeps the timer from holding the JVM open. The first run comes after
            // one refreshTimeout and the rest follow at that fixed rate, e.g. 1000 gives runs near
            // 1000, 2000, 3000.
            monitorTimer = new Timer("LockMonitor", true);
            monitorTimer.scheduleAtFixedRate(task, refreshTimeout, refreshTimeout);
        }
    }

    public void stop() {
        if (!isMonitorEnabled()) {
            return;
        }

        synchronized (monitorTimerLock) {
            if (monitorTimer == null) {
                return;
            }

            // cancel discards the scheduled task, and clearing the field lets start be called
            // again.
            monitorTimer.cancel();
            monitorTimer = null;

            log.debug("LockMonitor is stopped");
        }
    }

    /**
     * Timer.scheduleAtFixedRate rejects a non-positive period, so zero or negative timeouts count
     * as disabled rather than reaching it.
     */
    private boolean isMonitorEnabled() {
        return monitorEnabled && refreshTimeout > 0 && lockingTimeout > 0;
    }
}
