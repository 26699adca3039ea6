/*
 * Delays handing back a thread's permit. scheduleRelease starts a one-shot task that calls the
 * release callback after the delay, and tryKeep, called later by the same thread, cancels that
 * task if it has not run yet. The pending task is stored per thread, so only the thread that
 * scheduled a release can cancel it.
 */
package com.belvodex.istf.sync;

import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseTimer {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseTimer.class);

    private final long delay;
    /**
     * Holds at most one pending task per thread. Calling scheduleRelease again replaces the stored
     * task.
     */
    private final ThreadLocal<Optional<TimerTask>> releaseTasks;
    /**
     * A daemon timer does not keep the JVM alive on its own.
     */
    private final Timer timer = new Timer(true);
    private final Consumer<Thread> semaphoreRelease;

    public ReleaseTimer(Consumer<Thread> semaphoreRelease, long delay) {
        this.delay = delay;
        this.releaseTasks = ThreadLocal.withInitial(() -> Optional.empty());
        this.semaphoreRelease = semaphoreRelease;
    }

    public void scheduleRelease(final Thread thread) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                semaphoreRelease.accept(thread);
                logger.trace("Permit expired for thread {}", thread.getId());
            }
        };
        timer.schedule(task, delay);
        releaseTasks.set(Optional.of(task));
    }

    public boolean tryKeep(Thread thread) {
        // cancel() returns false once the task has run, and in that case the permit has already
        // gone back. The stored task is cleared either way.
        boolean retValue = releaseTasks.get().map(task -> {
            releaseTasks.remove();
            return task.cancel();
        }).orElse(false);
        if (retValue) {
            logger.trace("Permit release cancelled for thread {}", thread.getId());
        } else {
            logger.trace("Permit should be re-acquired by thread {}", thread.getId());
        }
        return retValue;
    }
}
