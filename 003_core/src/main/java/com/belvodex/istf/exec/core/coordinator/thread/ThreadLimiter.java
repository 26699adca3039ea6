/*
 * Limits how many registered threads run at once by pairing a QueueLogic, which counts and queues
 * threads, with ThreadCoordinatorExternalSupport, which is given thread ids to lock and wake. When
 * the limiter is off, every entry point except moveThreadToWaitingQueue returns at once; that
 * method still logs. Each thread uses its own id as the key. It registers first, then calls
 * acquireThread or the requestToAcquireThread/acquireRequestedThread pair when it starts work, and
 * releaseThread when it stops, which may wake a queued thread. moveThreadToWaitingQueue does a
 * release and then an acquire, handing the current slot to a waiter.
 */
package com.belvodex.istf.exec.core.coordinator.thread;

import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.coordinator.thread.logic.PriorityQueueLogic;
import com.belvodex.istf.exec.core.coordinator.thread.logic.QueueLogic;
import com.belvodex.istf.exec.core.coordinator.thread.logic.StandardQueueLogic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadLimiter {

	private static final Logger log = LoggerFactory.getLogger(ThreadLimiter.class);

	private final ThreadCoordinatorExternalSupport externalSupport;
	private final boolean limiterIsOn;
	private final boolean methodMode;
	private final QueueLogic queueLogic;

	public ThreadLimiter(ThreadCoordinatorExternalSupport externalSupport,
						 boolean limiterIsOn, boolean methodMode, int maxLimit,
						 boolean priorityIsOn, int defaultPriority) {
		this.externalSupport = externalSupport;
		this.limiterIsOn = limiterIsOn;
		this.methodMode = methodMode;
		// The limit is checked even when the limiter is off, so a disabled limiter still rejects 0
		// or a negative value.
		if (maxLimit < 1) {
			throw new IllegalArgumentException(
					String.format("ThreadLimiter.maxLimit cannot be less than 1 (maxLimit=%d)", maxLimit));
		}
		// defaultPriority only reaches the priority-based logic, which gives it to threads
		// registered with a null priority.
		if (priorityIsOn) {
			this.queueLogic = new PriorityQueueLogic(maxLimit, defaultPriority);
		} else {
			this.queueLogic = new StandardQueueLogic(maxLimit);
		}
	}

	public void registerThread(Integer threadPriority) {
		if (!isEnabled()) { return; }
		Long lockKey = Utils.getCurrentThreadId();
		this.externalSupport.registerThreadLimiterThreadLock(lockKey);
		this.queueLogic.registerThread(lockKey, threadPriority);
	}

	public void unregisterThread() {
		if (!isEnabled()) { return; }
		Long lockKey = Utils.getCurrentThreadId();
		this.externalSupport.unregisterThreadLimiterThreadLock(lockKey);
		this.queueLogic.unregisterThread(lockKey);
	}

	public boolean isRegisteredThread() {
		if (!isEnabled()) { return false; }
		Long lockKey = Utils.getCurrentThreadId();
		return this.queueLogic.isRegisteredThread(lockKey);
	}

	public void acquireThread(boolean useHighPriorityQueue) {
		if (!isEnabled()) { return; }
		// A non-null key is the current thread's own id, returned when the count went over the
		// limit and the thread was queued; the requested mark is cleared before locking so a later
		// acquireRequestedThread does not lock it again.
		Long lockKey = this.queueLogic.nextAcquiredThread(useHighPriorityQueue);
		if (lockKey == null) { return; }
		this.queueLogic.removeRequestedThread(lockKey);
		this.externalSupport.lockThreadLimiterThread(lockKey);
	}

	public void requestToAcquireThread(boolean useHighPriorityQueue) {
		if (!isEnabled()) { return; }
		// Only queues the thread and sets its requested mark; the returned key is dropped and
		// locking is left to acquireRequestedThread.
		this.queueLogic.nextAcquiredThread(useHighPriorityQueue);
	}

	public void acquireRequestedThread() {
		if (!isEnabled()) { return; }
		Long lockKey = Utils.getCurrentThreadId();
		// Locks only if the mark from the request step is still present; interruptThread and
		// unregisterThread clear it, so such a thread is not locked.
		if (!this.queueLogic.removeRequestedThread(lockKey)) { return; }
		this.externalSupport.lockThreadLimiterThread(lockKey);
	}

	public void releaseThread() {
		if (!isEnabled()) { return; }
		Long lockKey = this.queueLogic.nextReleasedThread();
		if (lockKey == null) { return; }
		this.externalSupport.awakeThreadLimiterThread(lockKey);
	}

	public boolean moveThreadToWaitingQueue() {
		long threadId = Utils.getCurrentThreadId();
		if (!isEnabled()) {
			log.debug("ThreadLimiter.moveThreadToWaitingQueue (threadId={}, moved={})", threadId, false);
			return false;
		}
		// Example with limit 1: A runs and B waits; the release lowers the count and polls B, then
		// the acquire pushes the count past 1 and queues A, so both keys are non-null. With no
		// waiter both calls return null and nothing moves.
		Long releasedLockKey = this.queueLogic.nextReleasedThread();
		if (releasedLockKey != null) {
			this.externalSupport.awakeThreadLimiterThread(releasedLockKey);
		}
		Long acquiredLockKey = this.queueLogic.nextAcquiredThread(false);
		boolean moved = acquiredLockKey != null;
		log.debug("ThreadLimiter.moveThreadToWaitingQueue (threadId={}, moved={}, releasedThreadId={}, lockedThreadId={})",
				threadId, moved, releasedLockKey, acquiredLockKey);
		// The warning covers results where ObjectUtils.onlyOneIsNull flags the released and queued
		// keys as a mismatched pair.
		if (ObjectUtils.onlyOneIsNull(releasedLockKey, acquiredLockKey)) {
			log.warn("ThreadLimiter.moveThreadToWaitingQueue (releasedThreadId or lockedThreadId values are incorrect)" +
					" (threadId={}, moved={}, releasedThreadId={}, lockedThreadId={})",
					threadId, moved, releasedLockKey, acquiredLockKey);
		}
		if (!moved) { return false; }
		// The returned key is the current thread's id, so the current thread is the one handed
		// over for locking.
		this.queueLogic.removeRequestedThread(acquiredLockKey);
		this.externalSupport.lockThreadLimiterThread(acquiredLockKey);
		return true;
	}

	public void interruptThread(Long threadId) {
		if (!isEnabled()) { return; }
		this.queueLogic.interruptThread(threadId);
	}

	public boolean isEnabled() {
		return this.limiterIsOn;
	}

	public boolean isStandardMode() {
		// Both modes report false when the limiter is off.
		return this.limiterIsOn && !this.methodMode;
	}

	public boolean isMethodMode() {
		return this.limiterIsOn && this.methodMode;
	}
}
