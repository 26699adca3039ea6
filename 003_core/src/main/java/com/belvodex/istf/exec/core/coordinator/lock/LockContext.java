/*
 * Represents one registered lock key of a LockGroup. A thread blocks in acquireLock until another
 * thread calls releaseLock or interruptLock, and the context records its state and the threads
 * involved. The semaphore starts with zero permits, so acquiring waits for a release. A release
 * made before the acquire leaves a permit, and the later acquire then returns at once. Each state
 * change goes through updateState, which also reports the old and new state to the owning group's
 * LockGroupState.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

import com.belvodex.istf.exec.core.Utils;

import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockContext<T> {
    private static final Logger log = LoggerFactory.getLogger(LockContext.class);

    private static final long UNDEFINED_THREAD_ID = 0;
    /**
     * One shared instance, used when the semaphore returns normally but the current thread's
     * interrupt flag is set.
     */
    private static final Exception INTERRUPTED_EXCEPTION = new InterruptedException("Thread was interrupted");

    private final LockGroup<T> lockGroup;
    private final T lockKey;
    private final Semaphore semaphore = new Semaphore(0);
    /**
     * Starts empty, so the constructor's first updateState reports null as the old state when
     * moving to REGISTERED.
     */
    private final AtomicReference<LockState> lockState = new AtomicReference<>();
    private final AtomicReference<Optional<Thread>> acquiredThread = new AtomicReference<>(Optional.empty());
    private final AtomicReference<Optional<Thread>> releasedThread = new AtomicReference<>(Optional.empty());
    /**
     * Set by interruptLock or by a failed wait, then read and cleared by acquireLock; null means
     * no failure is pending.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    protected LockContext(LockGroup<T> lockGroup, T lockKey) {
        this.lockGroup = lockGroup;
        this.lockKey = lockKey;
        updateState(LockState.REGISTERED);
    }

    /*
     * If the lock is interrupted, the interrupt flag of the current thread is set
     * and a RuntimeException wrapping the failure is thrown.
     */
    public void acquireLock() throws RuntimeException {
        Thread currentThread = Utils.getCurrentThread();
        acquiredThread.set(Optional.of(currentThread));
        // Marked ACQUIRED before waiting, so while the thread is blocked isAcquiredLock returns
        // true and interruptAcquiredLockContexts can reach it.
        updateState(LockState.ACQUIRED);
        log.debug("Lock is acquired (threadId={}, {})", currentThread.getId(), this);

        Throwable throwable = null;
        try {
            // An InterruptedException here clears the thread's interrupt flag, which is set again
            // below before throwing.
            semaphore.acquire();

        } catch (Throwable t) {
            log.trace(t.toString(), t);
            // compareAndSet keeps a failure already stored by interruptLock rather than replacing
            // it with the wait's own exception.
            failure.compareAndSet(null, t);

        } finally {
            throwable = failure.get();
            if (throwable == null && currentThread.isInterrupted()) {
                throwable = INTERRUPTED_EXCEPTION;
            }
        }
        if (throwable != null) {
            // Cleared so a later acquireLock on this context does not see the same failure again.
            failure.set(null);
            updateState(LockState.INTERRUPTED);

            log.warn("Lock is interrupted (threadId={}, {}), failure: {}", currentThread.getId(), this,
                    throwable.toString());

            // Restores the interrupt flag so callers further up can still see that the thread was
            // interrupted.
            if (!currentThread.isInterrupted()) {
                currentThread.interrupt();
            }
            throw new RuntimeException(throwable);
        }

        updateState(LockState.RELEASED);
        log.debug("Lock is released (threadId={}, {})", currentThread.getId(), this);
    }

    private void updateState(LockState newState) {
        LockState oldState = lockState.getAndSet(newState);
        lockGroup.getLockGroupState().updateState(oldState, newState);
    }

    public void releaseLock() {
        performReleasingLock();
    }

    public void interruptLock(Throwable throwable) {
        // Stored before the release, so the woken thread finds it and tells the interruption apart
        // from a normal release.
        failure.set(throwable);
        performReleasingLock();
    }

    private void performReleasingLock() {
        Thread currentThread = Utils.getCurrentThread();
        releasedThread.set(Optional.of(currentThread));
        try {
            semaphore.release();

        } catch (Throwable t) {
            log.trace(t.toString(), t);
            throw new IllegalStateException(t);
        }
    }

    public void setRemovedState() {
        updateState(LockState.REMOVED);
    }

    public boolean isAcquiredLock() {
        return lockState.get() == LockState.ACQUIRED;
    }

    public T getLockKey() {
        return lockKey;
    }

    public LockState getLockState() {
        return lockState.get();
    }

    public Optional<Thread> getAcquiredThread() {
        return acquiredThread.get();
    }

    public Optional<Thread> getReleasedThread() {
        return releasedThread.get();
    }

    public long getAcquiredThreadId() {
        return getThreadId(acquiredThread);
    }

    public long getReleasedThreadId() {
        return getThreadId(releasedThread);
    }

    /**
     * Yields UNDEFINED_THREAD_ID, 0, when no thread has been recorded; toString leaves out ids
     * equal to it.
     */
    private long getThreadId(AtomicReference<Optional<Thread>> threadOptionalRef) {
        Optional<Thread> threadOptional = threadOptionalRef.get();
        return threadOptional.isPresent() ? threadOptional.get().getId() : UNDEFINED_THREAD_ID;
    }

    @Override
    public String toString() {
        long acquiredThreadId = getThreadId(acquiredThread);
        long releasedThreadId = getThreadId(releasedThread);
        return "LockContext{lockGroup='" + lockGroup.getName() + "',lockKey='" + lockKey
                + "',lockState=" + lockState.get().getDescription()
                + (acquiredThreadId != UNDEFINED_THREAD_ID ? ",acquiredThreadId=" + acquiredThreadId : "")
                + (releasedThreadId != UNDEFINED_THREAD_ID ? ",releasedThreadId=" + releasedThreadId : "")
                + '}';
    }
}
