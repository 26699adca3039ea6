/*
 * Checks several SyncService behaviours. startMethod admits at most the configured number of
 * threads at once. A job submitted by several threads runs once and every one gets its result.
 * nextPhase only moves forward and tags the reporting context. The service keeps serving after its
 * idle check throws. finishMethod must pair with every startMethod, or waiting threads stay
 * blocked.
 */
package com.belvodex.istf.sync;

import com.belvodex.istf.metrics.ReportingContext;
import com.belvodex.istf.sync.processor.JobProcessor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class SyncServiceTest {

    @Test(timeOut = 60_000)
    public void limitsThreadsAndRunsJobsAndPhasesWhenAllAreIdle() throws Exception {
        // 2 is the thread limit, as maxRunning shows.
        SyncService sync = new SyncService(2, 1000);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        AtomicInteger jobRuns = new AtomicInteger();
        LocalDateTime phase = LocalDateTime.now().plusDays(1);
        // Three workers against a limit of two, so one must wait for a slot.
        ExecutorService pool = Executors.newFixedThreadPool(3);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            results.add(pool.submit(() -> {
                sync.startMethod();
                try {
                    // Records the highest number of workers inside the guarded section at once.
                    maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                    // Holds both slots long enough that the third worker has to wait.
                    Thread.sleep(300);
                    running.decrementAndGet();
                    // All three submit the same job; it runs once and each gets true, since
                    // incrementAndGet is always above 0.
                    boolean job = sync.executeJob(Job.create("prepare", () -> jobRuns.incrementAndGet() > 0));
                    // All three request the same phase, and each call must return true.
                    return job && sync.nextPhase(phase);
                } finally {
                    // In finally so a slot is freed even when the job or phase call throws.
                    sync.finishMethod();
                }
            }));
        }
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        sync.shutdown();

        assertEquals(maxRunning.get(), 2);
        assertEquals(jobRuns.get(), 1);
        assertEquals(sync.getCurrentPhase(), phase);
        // The reporting tag ends with the phase's string form.
        assertTrue(ReportingContext.get().getTags().get("timeshift_phase").endsWith(phase.toString()));
        // A phase earlier than the current one is rejected.
        assertThrows(IllegalArgumentException.class, () -> sync.nextPhase(phase.minusDays(1)));
    }

    @Test(timeOut = 20_000)
    public void aFailedIdleCheckLeavesLaterRequestsServed() {
        AtomicInteger checks = new AtomicInteger();
        // Overrides the job processor factory so the idle check throws on its first call.
        SyncService sync = new SyncService(1, 1000) {
            @Override
            protected RequestProcessor<Job, Boolean> createJobProcessor() {
                // The processor waits on a condition of the service's globalLock.
                return new JobProcessor(globalLock.newCondition()) {
                    @Override
                    public boolean perform() {
                        if (checks.incrementAndGet() == 1) {
                            throw new IllegalStateException("the first idle check fails");
                        }
                        return super.perform();
                    }
                };
            }
        };
        sync.startMethod();
        // The job still completes, and checks above 1 shows that the idle check ran again after
        // the failure.
        assertTrue(sync.executeJob(Job.create("after-failure", () -> true)));
        sync.finishMethod();
        sync.shutdown();
        assertTrue(checks.get() > 1);
    }
}
