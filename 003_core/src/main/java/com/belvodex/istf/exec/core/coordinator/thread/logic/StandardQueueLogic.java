/*
 * Limits how many registered threads run at once, keeping waiters in two first-in first-out queues
 * of thread ids and ignoring any priority passed at registration. nextAcquiredThread raises a
 * shared counter and queues the calling thread when running threads would exceed the limit.
 * nextReleasedThread lowers the counter and, when room remains, polls a waiter, emptying the high
 * queue before the general one. All state sits behind one lock object, and the running count is
 * derived each time as the counter minus both queue sizes.
 */
package com.belvodex.istf.exec.core.coordinator.thread.logic;

import com.belvodex.istf.exec.core.Utils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardQueueLogic implements QueueLogic {

	private static final Logger log = LoggerFactory.getLogger(StandardQueueLogic.class);

	private final Object logicLock = new Object();
	private final String logicName = getClass().getSimpleName();
	private final int activeThreadsMaxLimit;
	/**
	 * Only ids are kept, so the threadPriority passed to registerThread has no effect here.
	 */
	private final Set<Long> registeredThreads = new HashSet<>();
	private final Set<Long> requestedThreads = new HashSet<>();
	private final Set<Long> interruptedThreads = new HashSet<>();
	/**
	 * add appends and poll takes the head, so waiters in one queue leave in the order they
	 * arrived.
	 */
	private final Queue<Long> generalThreadsQueue = new LinkedList<>();
	private final Queue<Long> highThreadsQueue = new LinkedList<>();

	/**
	 * Raised by each nextAcquiredThread and lowered by each nextReleasedThread, so queued threads
	 * are included; countLimiterActiveThreads subtracts them back out.
	 */
	private int testActiveThreadsCount;

	public StandardQueueLogic(int activeThreadsMaxLimit) {
		this.activeThreadsMaxLimit = activeThreadsMaxLimit;
	}

	@Override
	public void registerThread(Long threadKey, Integer threadPriority) {
		synchronized (this.logicLock) {
			// Registering the same id twice changes nothing.
			if (doesRegisteredThreadExist(threadKey)) { return; }
			this.registeredThreads.add(threadKey);
			log.debug("{}. Thread is registered (threadId={}, {})", this.logicName, threadKey, getStatistics());
		}
	}

	@Override
	public void unregisterThread(Long threadKey) {
		synchronized (this.logicLock) {
			if (!doesRegisteredThreadExist(threadKey)) { return; }
			this.registeredThreads.remove(threadKey);
			this.interruptedThreads.remove(threadKey);
			this.requestedThreads.remove(threadKey);
			// With true, a waiting thread's acquire is also taken off the counter; a thread that
			// is not queued keeps its count.
			removeThreadFromWaitingQueue(threadKey, true);
			log.debug("{}. Thread is unregistered (threadId={}, {})", this.logicName, threadKey, getStatistics());
		}
	}

	@Override
	public boolean isRegisteredThread(Long threadKey) {
		synchronized (this.logicLock) {
			return doesRegisteredThreadExist(threadKey);
		}
	}

	@Override
	public boolean removeRequestedThread(Long threadKey) {
		synchronized (this.logicLock) {
			return this.requestedThreads.remove(threadKey);
		}
	}

	@Override
	public Long nextAcquiredThread(boolean useHighQueue) {
		Thread currentThread = Utils.getCurrentThread();
		Long threadKey = currentThread.getId();
		synchronized (this.logicLock) {
			// The key comes from the current thread, so a thread that never registered gets an
			// IllegalStateException instead of a place in the count.
			if (!doesRegisteredThreadExist(threadKey)) {
				throw new IllegalStateException(String.format("%s. Unregistered thread (threadId=%s)", this.logicName, threadKey));
			}
			incrementTestActiveThreads();
			// The counter has already been raised, so an interrupted thread is treated as running
			// and is never queued.
			if (currentThread.isInterrupted()) {
				log.debug("{}. thread was interrupted (threadId={}, {})", this.logicName, threadKey, getStatistics());
				return null;
			}
			int limiterActiveThreadsCount = countLimiterActiveThreads();
			// Example with limit 3: three run and a fourth asks, so the count reaches 4 > 3 and
			// the fourth is queued, which brings the running count back to 3.
			if (limiterActiveThreadsCount <= this.activeThreadsMaxLimit) {
				log.debug("{}. check to acquire thread (threadId={}, {})", this.logicName, threadKey, getStatistics());
				return null;
			}
			if (useHighQueue) {
				this.highThreadsQueue.add(threadKey);
			} else {
				this.generalThreadsQueue.add(threadKey);
			}
			this.requestedThreads.add(threadKey);
			log.debug("{}. current thread is added to waiting queue (threadId={}, {}, useHighQueue={})",
					this.logicName, threadKey, getStatistics(), useHighQueue);
			// The caller gets its own id back as the signal to lock itself.
			return threadKey;
		}
	}

	@Override
	public Long nextReleasedThread() {
		long threadId = Utils.getCurrentThreadId();
		synchronized (this.logicLock) {
			decrementTestActiveThreads();
			int limiterActiveThreadsCount = countLimiterActiveThreads();
			// After this decrement, if the count still reaches the limit or no thread waits,
			// nobody is woken.
			if (limiterActiveThreadsCount >= this.activeThreadsMaxLimit || isEmptyWaitingQueue()) {
				log.debug("{}. check to release thread (threadId={}, {})", this.logicName, threadId, getStatistics());
				return null;
			}
			// The general queue is served only once the high queue is empty.
			boolean useHighQueue = !this.highThreadsQueue.isEmpty();
			Long threadKey;
			if (useHighQueue) {
				threadKey = this.highThreadsQueue.poll();
			} else {
				threadKey = this.generalThreadsQueue.poll();
			}
			log.debug("{}. thread is released from waiting queue (threadId={}, releasedThreadId={}, {}, useHighQueue={})",
					this.logicName, threadId, threadKey, getStatistics(), useHighQueue);
			return threadKey;
		}
	}

	@Override
	public void interruptThread(Long threadKey) {
		long threadId = Utils.getCurrentThreadId();
		synchronized (this.logicLock) {
			if (!doesRegisteredThreadExist(threadKey)) { return; }
			// Interrupting the same thread again only logs a warning.
			if (this.interruptedThreads.contains(threadKey)) {
				log.warn("Test thread was interrupted earlier (threadId={})", threadKey);
				return;
			}
			this.interruptedThreads.add(threadKey);
			this.requestedThreads.remove(threadKey);
			// With false, the counter keeps the thread's acquire, so a thread pulled from the
			// queue this way counts as running.
			removeThreadFromWaitingQueue(threadKey, false);
			log.debug("{}. thread is interrupted (threadId={}, interruptedThreadId={}, {})",
					this.logicName, threadId, threadKey, getStatistics());
		}
	}

	private boolean doesRegisteredThreadExist(Long threadKey) {
		return this.registeredThreads.contains(threadKey);
	}

	private void incrementTestActiveThreads() {
		this.testActiveThreadsCount++;
	}

	private void decrementTestActiveThreads() {
		this.testActiveThreadsCount--;
	}

	private int countLimiterActiveThreads() {
		return this.testActiveThreadsCount - (this.generalThreadsQueue.size() + this.highThreadsQueue.size());
	}

	private boolean isEmptyWaitingQueue() {
		return this.generalThreadsQueue.isEmpty() && this.highThreadsQueue.isEmpty();
	}

	private boolean removeThreadFromWaitingQueue(Long threadKey, boolean decrementTestActiveThreads) {
		// remove(Object) drops the first equal id; the general queue is searched only when the id
		// was not in the high queue.
		boolean removed = this.highThreadsQueue.remove(threadKey) || this.generalThreadsQueue.remove(threadKey);
		if (removed) {
			if (decrementTestActiveThreads) {
				decrementTestActiveThreads();
			}
			log.debug("{}. thread is removed from waiting queue (threadId={}, {})", this.logicName, threadKey, getStatistics());
		}
		return removed;
	}

	private String getStatistics() {
		// Returns an empty string when debug logging is off, so the log calls above do not build
		// the statistics text for nothing.
		if (!log.isDebugEnabled()) { return ""; }
		int limiterActiveThreadsCount = countLimiterActiveThreads();
		return "limiterActiveThreads=" + limiterActiveThreadsCount +
				", testActiveThreads=" + this.testActiveThreadsCount +
				(!this.interruptedThreads.isEmpty() ? ", interruptedActiveThreads=" + this.interruptedThreads.size() : "") +
				", registeredThreads=" + this.registeredThreads.size() +
				", genQueue=" + this.generalThreadsQueue.size() +
				", highQueue=" + this.highThreadsQueue.size();
	}
}
