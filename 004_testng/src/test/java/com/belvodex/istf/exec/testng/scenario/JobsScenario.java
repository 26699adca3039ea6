/*
 * Three test methods each ask their current context to execute a differently named job. The job
 * body appends its name to a shared thread-safe list and returns true, and each request must
 * report success.
 */
package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.testng.annotations.Test;

import static org.testng.Assert.assertTrue;

/**
 * Three contexts request three jobs at once.
 */
public class JobsScenario {

    public static final List<String> executed = new CopyOnWriteArrayList<>();

    private static void request(String job) {
        assertTrue(TestNgCoordinator.get().getContext().executeJob(job, () -> executed.add(job)));
    }

    @Test
    public void cleanup() {
        request("cleanup");
    }

    @Test
    public void billing() {
        request("billing");
    }

    @Test
    public void report() {
        request("report");
    }
}
