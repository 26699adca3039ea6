/*
 * Handles one request at a time for many waiting threads. A caller queues a request with request()
 * and then blocks in await() on the shared Condition. perform() takes one request from the queue,
 * runs the subclass's process(), stamps the completion time and wakes every waiter. await() and
 * perform() use the Condition, so their callers must hold the lock it came from. await() must also
 * run on the same thread that called request(), because the request time is kept per thread.
 */
package com.belvodex.istf.sync;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RequestProcessor<E, O> {
    private static final Logger logger = LoggerFactory.getLogger(RequestProcessor.class);

    protected final String label;
    protected final RequestQueue<E> queue;
    protected final Set<Thread> waitingThreads;
    private E currentRequest;
    /**
     * The nanoTime of the last completed process(). await() compares it with each thread's own
     * request time.
     */
    protected long lastProcessed = 0;
    protected Optional<O> currentResult;
    protected int performanceCounter;
    protected final BiPredicate<E,E> isEqual;
    protected final Condition condition;
    /**
     * Per thread, the nanoTime of that thread's last request().
     */
    protected ThreadLocal<Long> lastRequested = ThreadLocal.withInitial(() -> 0L);

    protected RequestProcessor(String label, RequestQueue<E> queue, E initialValue, Condition condition,
            BiPredicate<E,E> isEqual) {
        this.label = label;
        this.queue = queue;
        this.waitingThreads = ConcurrentHashMap.newKeySet();
        this.currentRequest = initialValue;
        this.currentResult = Optional.empty();
        this.performanceCounter = 1;
        this.condition = condition;
        this.isEqual = isEqual;
    }

    protected RequestProcessor(String label, RequestQueue<E> queue, E initialValue, Condition condition) {
        this(label, queue, initialValue, condition, Objects::equals);
    }

    public String getLabel() {
        return label;
    }

    public void request(E nextRequest) {
        lastRequested.set(System.nanoTime());
        queue.offer(nextRequest);
    }

    public void await(E nextRequest) throws InterruptedException {
        Thread current = Thread.currentThread();
        logger.trace("Thread {} started waiting for {} {}", current.getId(), label, nextRequest);
        waitingThreads.add(current);
        try {
            // A waiter leaves only when the request just processed equals its own and finished
            // after it asked. If two threads both request the same value at t=10 and t=12 and
            // processing ends at t=15, both are released. If a different value was processed at
            // t=15, both keep waiting.
            while (!(isEqual.test(currentRequest, nextRequest) && lastProcessed > lastRequested.get())) {
                condition.await();
            }
        } finally {
            logger.trace("Thread {} finished waiting for {} {}", current.getId(), label, nextRequest);
            waitingThreads.remove(current);
        }
    }

    public boolean perform() {
        boolean retValue;
        E nextRequest = queue.poll();
        if (nextRequest == null) {
            retValue = false;
            // An empty queue also clears the previous result.
            currentResult = Optional.empty();
        } else {
            logger.trace("Processing {} {}", label, nextRequest);
            currentRequest = nextRequest;
            // A null from process() is stored as an empty Optional, not as a null.
            currentResult = Optional.ofNullable(process(nextRequest));
            lastProcessed = System.nanoTime();
            performanceCounter += 1;
            condition.signalAll();
            retValue = true;
        }
        return retValue;
    }

    protected abstract O process(E argument);

    public E getCurrentRequest() {
        return currentRequest;
    }

    public Optional<O> getCurrentResult() {
        return currentResult;
    }

    public List<E> getRequests() {
        return queue.get();
    }

    public Set<Thread> getThreads() {
        // Returns a copy, so callers cannot change the live set.
        return new HashSet<>(waitingThreads);
    }
}
