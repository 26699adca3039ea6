/*
 * Wraps a counting Semaphore so that each thread holds at most one permit, tracked by a per-thread
 * flag. A permit can be released at once or after a delay through ReleaseTimer. A later acquire by
 * the same thread can cancel a pending delayed release and keep the permit without touching the
 * semaphore. It also records when a permit was last acquired or released, for idle detection.
 * drain and refill let the phase task take every permit and then give them all back.
 */
package com.belvodex.istf.sync;

import com.belvodex.istf.utils.meters.WaitMeters;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimedSemaphore {
    private static final Logger logger = LoggerFactory.getLogger(TimedSemaphore.class);

    private final int maxPermits;
    private final Semaphore semaphore;
    protected final Set<Thread> workingThreads;
    protected final Set<Thread> waitingThreads;
    private final ReleaseTimer releaseTimer;
    /**
     * Per thread, whether that thread currently counts as holding a permit. It resets to false
     * when removed.
     */
    private final ThreadLocal<Boolean> permitAcquired;
    /**
     * The nanoTime of the last acquire attempt or actual release. getIdleMillis() measures from
     * it.
     */
    private final AtomicReference<Long> lastPermitAction;

    public TimedSemaphore(int maxPermits, long keepPermitTimeout) {
        this.maxPermits = maxPermits;
        this.semaphore = new Semaphore(maxPermits);
        this.releaseTimer = new ReleaseTimer(this::doRelease, keepPermitTimeout);
        this.permitAcquired = ThreadLocal.withInitial(() -> false);
        this.lastPermitAction = new AtomicReference<>(System.nanoTime());
        this.workingThreads = ConcurrentHashMap.newKeySet();
        this.waitingThreads = ConcurrentHashMap.newKeySet();
    }

    public void acquire() {
        Thread current = Thread.currentThread();
        // A second acquire by a thread that already holds a permit does nothing.
        if (permitAcquired.get().equals(true)) {
            logger.trace("Attempt to acquire extra permit by thread {}", current.getId());
        } else {
            // Stamped before any blocking, so an acquire attempt counts as activity even while the
            // thread waits.
            lastPermitAction.set(System.nanoTime());
            // A kept permit was never returned to the semaphore, so the count needs no change.
            if (releaseTimer.tryKeep(Thread.currentThread())) {
                permitAcquired.set(true);
                logger.trace("Permit retained by thread {}", current.getId());
            } else {
                WaitMeters.activate("PEF.THREAD_LIMITER");
                // The thread is listed as working before it blocks. It leaves the set in doRelease
                // or when interrupted.
                workingThreads.add(current);
                waitingThreads.add(current);
                try {
                    semaphore.acquire();
                    permitAcquired.set(true);
                    waitingThreads.remove(current);
                    logger.trace("Permit acquired by thread {}", current.getId());
                } catch (InterruptedException e) {
                    workingThreads.remove(current);
                    waitingThreads.remove(current);
                    throw new RuntimeException("Thread interrupted while acquiring permit", e);
                } finally {
                    WaitMeters.capture("PEF.THREAD_LIMITER");
                }
            }
        }
    }

    public void release(boolean shouldDelay) {
        Thread current = Thread.currentThread();
        if (permitAcquired.get().equals(true)) {
            if (shouldDelay) {
                releaseTimer.scheduleRelease(current);
            } else {
                doRelease(current);
            }
            // Clears the flag whether or not the actual release is still pending on the timer.
            permitAcquired.remove();
            logger.trace("Permit {} by thread {}", shouldDelay ? "scheduled for release" : "released", current.getId());
        } else {
            logger.trace("Attempt to release already released permit by thread {}", current);
        }
    }

    public long getIdleMillis() {
        // Converts nanoseconds to milliseconds. For example, 2,500,000,000 ns gives 2500.
        return (System.nanoTime() - lastPermitAction.get()) / 1000000L;
    }

    public int availablePermits() {
        return semaphore.availablePermits();
    }

    public boolean drain() {
        // Succeeds only when every permit was free. With maxPermits 4 and 3 available, it drains
        // 3, puts them back and returns false.
        int permits = semaphore.drainPermits();
        if (permits >= maxPermits) {
            return true;
        } else {
            semaphore.release(permits);
            return false;
        }
    }

    public void refill() {
        // Tops up only the gap. With maxPermits 4 and 1 available, it releases 3.
        int permits = maxPermits - semaphore.availablePermits();
        if (permits > 0) {
            semaphore.release(permits);
        }
    }

    /**
     * Can run on the timer thread, so it removes the thread passed in rather than the current one.
     */
    public void doRelease(Thread thread) {
        semaphore.release();
        lastPermitAction.set(System.nanoTime());
        workingThreads.remove(thread);
    }

    public Set<Thread> getWorkingThreads() {
        return new HashSet<>(workingThreads);
    }

    public Set<Thread> getWaitingThreads() {
        return new HashSet<>(waitingThreads);
    }
}
