/*
 * Four methods tagged with different PefTest thread priorities run the same 300 ms body. The body
 * logs its name in start order and counts how many bodies run at the same moment, keeping the peak
 * in maxRunning. The order list and the peak are public so outside code can compare them with the
 * priorities.
 */
package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.testng.annotation.PefTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

/**
 * Methods of different thread priorities under a limiter of one thread.
 */
public class LimitedScenario {

    public static final List<String> order = new CopyOnWriteArrayList<>();
    public static final AtomicInteger running = new AtomicInteger();
    public static final AtomicInteger maxRunning = new AtomicInteger();

    private static void work(String name) throws InterruptedException {
        order.add(name);
        // accumulateAndGet with Math::max raises maxRunning only when the new running count is
        // larger. For example, two overlapping bodies push it to 2, and a third body that starts
        // later alone leaves it at 2.
        maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
        Thread.sleep(300);
        running.decrementAndGet();
    }

    @Test
    @PefTest(threadPriority = 1)
    public void low() throws InterruptedException {
        work("low");
    }

    @Test
    @PefTest(threadPriority = 5)
    public void middle() throws InterruptedException {
        work("middle");
    }

    @Test
    @PefTest(threadPriority = 9)
    public void high() throws InterruptedException {
        work("high");
    }

    @Test
    @PefTest(threadPriority = 3)
    public void lower() throws InterruptedException {
        work("lower");
    }
}
