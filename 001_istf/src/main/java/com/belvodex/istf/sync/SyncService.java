/*
 * Coordinates worker threads that run "methods" with a single background phase task, using a
 * counting permit semaphore and one global lock. Each running method holds a permit. To ask for a
 * job or a time shift, a thread queues the request, hands its permit back and waits on the lock.
 * Once every permit is free and has stayed free longer than phaseTimeout, the periodic onIdle task
 * drains all permits and processes one queued job, or a time shift if no job is queued. It then
 * refills the permits and wakes the waiters. The executor that runs onIdle is created on the first
 * request.
 */
package com.belvodex.istf.sync;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.sync.processor.DummyTimeShiftProcessor;
import com.belvodex.istf.sync.processor.JobProcessor;
import com.belvodex.istf.utils.meters.WaitMeters;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.LocalDateTime;
import java.time.temporal.TemporalAmount;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncService {
    private static final Logger logger = LoggerFactory.getLogger(SyncService.class);
    private static final boolean isVerbose = PropertyProvider.getProperty("syncservice.verbose", false);
    private static final long coolOffTimeout = PropertyProvider.getProperty("syncservice.coolofftimeout", 0L);

    protected final int maxPermits;
    protected final long phaseTimeout;
    protected RequestProcessor<Job, Boolean> jobProcessor;
    protected RequestProcessor<LocalDateTime, Boolean> timeShiftProcessor;
    protected final TimedSemaphore semaphore;
    protected final Lock globalLock;
    protected ScheduledExecutorService executor;
    protected final AtomicInteger startedMethods;
    protected final AtomicInteger finishedMethods;

    public SyncService(int maxPermits, long phaseTimeout) {
        this.maxPermits = maxPermits;
        // For example, a requested phaseTimeout of 200 becomes 1000.
        this.phaseTimeout = Math.max(1000L, phaseTimeout); // no way for timeout less than a second
        // The delayed-release time defaults to half the phase timeout and is capped at
        // phaseTimeout - 100. For example, a phase of 1000 with a property of 5000 gives min(5000,
        // 900) = 900, so a delayed release fires before a full phase of idleness can pass.
        long keepPermitTimeout =
                Math.min(PropertyProvider.getProperty("syncservice.retaintimeout", this.phaseTimeout / 2),
                        this.phaseTimeout - 100);
        this.semaphore = new TimedSemaphore(this.maxPermits, keepPermitTimeout);

        this.globalLock = new ReentrantLock();
        // Both processors get Conditions from the same globalLock, so waiting threads and onIdle's
        // perform() work under one lock.
        this.timeShiftProcessor = createTimeShiftProcessor();
        this.jobProcessor = createJobProcessor();

        this.executor = null;

        this.startedMethods = new AtomicInteger(0);
        this.finishedMethods = new AtomicInteger(0);
    }

    protected RequestProcessor<LocalDateTime, Boolean> createTimeShiftProcessor() {
        return new DummyTimeShiftProcessor(globalLock.newCondition());
    }

    protected RequestProcessor<Job, Boolean> createJobProcessor() {
        return new JobProcessor(globalLock.newCondition());
    }

    protected void initExecutor() {
        if (executor == null) {
            synchronized (this) {
                // The second check inside the synchronized block lets only one of several
                // concurrent first callers create and schedule the executor.
                if (executor == null) {
                    executor = Executors.newScheduledThreadPool(1,
                            new ThreadFactoryBuilder().setDaemon(true).build());
                    // With a fixed delay, the next check starts phaseTimeout after the previous
                    // one ends, cool-off sleep included.
                    executor.scheduleWithFixedDelay(this::onIdle, phaseTimeout, phaseTimeout, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    protected void onIdle() {
        if (isVerbose && logger.isTraceEnabled()) {
            logger.trace("SyncService STATUS: {}", getStatus());
        }

        // The checks are evaluated in order. drain() takes every permit, so no worker can start
        // while a request is being processed. If it finds fewer than maxPermits, it gives them
        // back and nothing is processed.
        if (semaphore.availablePermits() >= maxPermits && semaphore.getIdleMillis() > phaseTimeout
                && semaphore.drain()) {
            globalLock.lock();
            try {
                // perform() returns false only when the job queue is empty, so each tick handles
                // at most one request and jobs go before time shifts.
                if (!jobProcessor.perform()) {
                    timeShiftProcessor.perform();
                }
            } catch (Exception e) {
                // Logged only: a throw would cancel the periodic task and leave every later request waiting.
                logger.error("Unexpected exception in phase task", e);
            } finally {
                globalLock.unlock();
                // Runs after the unlock on every path, exceptions included, and restores the full
                // permit count.
                semaphore.refill();
            }
            if (coolOffTimeout > 0) {
                logger.trace("Performing post-processing cool-off of {} ms", coolOffTimeout);
                try {
                    // Sleeps on the single executor thread, which holds back the next tick.
                    TimeUnit.MILLISECONDS.sleep(coolOffTimeout);
                } catch (InterruptedException e) {
                    logger.error("Unexpected interruption during post-processing pause", e);
                }
            }
        }
    }

    protected <E, O> Optional<O> request(String meterName, E nextValue, RequestProcessor<E, O> processor) {
        Thread current = Thread.currentThread();
        logger.trace("Thread {} requested {} {}", current.getId(), processor.getLabel(), nextValue);

        processor.request(nextValue);
        // The permit is released at once, not delayed, so that the idle check can see every permit
        // free while this thread waits.
        this.semaphore.release(false);
        WaitMeters.activate(meterName);

        globalLock.lock();
        Optional<O> retValue;
        try {
            processor.await(nextValue);
            retValue = processor.getCurrentResult();
        } catch (InterruptedException e) {
            throw new RuntimeException("Unexpected interruption during wait for " + processor.getLabel(), e);
        } finally {
            globalLock.unlock();
            WaitMeters.capture(meterName);
        }

        // The permit is taken back only after the lock is released, so a thread blocked on the
        // semaphore does not hold globalLock.
        this.semaphore.acquire();
        return retValue;
    }

    public void startMethod() {
        this.startedMethods.incrementAndGet();
        semaphore.acquire();
    }

    public void finishMethod() {
        // A delayed release lets a thread that starts its next method soon keep the same permit
        // through tryKeep.
        this.semaphore.release(true);
        this.finishedMethods.incrementAndGet();
    }

    public boolean nextPhase(LocalDateTime newPhaseDateTime) {
        LocalDateTime current = getCurrentPhase();
        // Only an earlier phase is rejected. Requesting the current phase again is allowed.
        if (newPhaseDateTime.compareTo(current) < 0) {
            throw new IllegalArgumentException(
                    String.format("Requested date/time is less than current phase: %1$s < %2$s", newPhaseDateTime,
                            current));
        }
        initExecutor();
        // An empty result, such as a null from process(), is reported as false.
        return request("PEF.NEXT_PHASE", newPhaseDateTime, timeShiftProcessor).orElse(false);
    }

    public boolean nextPhase(TemporalAmount delta) {
        return nextPhase(getCurrentPhase().plus(delta));
    }

    public LocalDateTime getCurrentPhase() {
        return timeShiftProcessor.getCurrentRequest();
    }

    public boolean executeJob(Job job) {
        initExecutor();
        return request("PEF.EXECUTE_JOB", job, jobProcessor).orElse(false);
    }

    public SyncServiceStatus getStatus() {
        return new SyncServiceStatus(startedMethods.get(), finishedMethods.get(),
                semaphore.availablePermits(), semaphore.getIdleMillis(), semaphore.getWorkingThreads(),
                semaphore.getWaitingThreads(), timeShiftProcessor.getThreads(), jobProcessor.getThreads(),
                timeShiftProcessor.getRequests(),
                jobProcessor.getRequests().stream().map(Job::getName).collect(Collectors.toList()),
                timeShiftProcessor.getCurrentRequest(), jobProcessor.getCurrentRequest().getName());
    }

    /**
     * Does nothing if no request ever created the executor.
     */
    public void shutdown() {
        // the executor is created lazily on the first request
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
