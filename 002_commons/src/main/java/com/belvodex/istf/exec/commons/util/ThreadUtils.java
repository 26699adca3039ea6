/*
 * Static helpers for pausing the current thread, running callbacks on newly started named threads,
 * and joining or interrupting groups of threads. Each execute method starts one thread per
 * callback or item through createAndStartThread and, if useJoin is set, waits on them through
 * joinThread, always passing includeDaemons as true. An interrupt caught while sleeping or joining
 * is not rethrown; the current thread's interrupt flag is set again.
 */
package com.belvodex.istf.exec.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadUtils {
	private static final Logger log = LoggerFactory.getLogger(ThreadUtils.class);
	
	public static Thread getCurrentThread() {
		return Thread.currentThread();
	}
	
	public static long getCurrentThreadId() {
		return Thread.currentThread().getId();
	}
	
	/**
	 * Sleeps via TimeUnit.sleep; on interrupt it re-sets the flag, logs, and returns early without
	 * throwing.
	 */
	public static void delayWithBlocking(TimeUnit timeUnit, long value) {
		try {
			timeUnit.sleep(value);
		} catch (InterruptedException e) {
			Thread thread = getCurrentThread();
			thread.interrupt();
			log.warn("Thread is interrupted (threadId={}, threadName='{}'): {}", thread.getId(), thread.getName(), e.toString());
		}
	}
	
	/**
	 * Waits on the shared TimeUnit constant's monitor, which timedWait releases while waiting, so
	 * a notify on the same constant from any other code, or a spurious wakeup, ends the delay
	 * early.
	 */
	public static void delayWithoutBlocking(TimeUnit timeUnit, long value) {
		try {
			// waiting requires owning the monitor of the object waited on
			synchronized (timeUnit) {
				timeUnit.timedWait(timeUnit, value);
			}
		} catch (InterruptedException e) {
			Thread thread = getCurrentThread();
			thread.interrupt();
			log.warn("Thread is interrupted (threadId={}, threadName='{}'): {}", thread.getId(), thread.getName(), e.toString());
		}
	}
	
	public static void executeCallbackInNewThread(Runnable callback, String threadName, boolean setDaemon, boolean useJoin, boolean logInterrupted) {
		Thread thread = createAndStartThread(callback, threadName, setDaemon);
		if (useJoin) {
			joinThread(thread, true, logInterrupted);
		}
	}
	
	/**
	 * Every thread is started before any join, so the callbacks run concurrently, and all of them
	 * share the same thread name.
	 */
	public static void executeCallbacksInNewThreads(Collection<Runnable> callbacks, String threadName, boolean setDaemon, boolean useJoin, boolean logInterrupted) {
		List<Thread> threads = new ArrayList<>(callbacks.size());
		for (Runnable callback : callbacks) {
			Thread thread = createAndStartThread(callback, threadName, setDaemon);
			threads.add(thread);
		}
		// Joins happen in list order, so the total wait is that of the slowest thread.
		if (useJoin) {
			joinThreads(threads, true, logInterrupted);
		}
	}
	
	public static <T> void executeItemInNewThread(T item, Consumer<T> itemCallback, String threadName, boolean setDaemon, boolean useJoin, boolean logInterrupted) {
		Thread thread = createAndStartThread(item, itemCallback, threadName, setDaemon);
		if (useJoin) {
			joinThread(thread, true, logInterrupted);
		}
	}
	
	public static <T> void executeItemsInNewThreads(Collection<T> items, Consumer<T> itemCallback, String threadName, boolean setDaemon, boolean useJoin, boolean logInterrupted) {
		List<Thread> threads = new ArrayList<>(items.size());
		for (T item : items) {
			Thread thread = createAndStartThread(item, itemCallback, threadName, setDaemon);
			threads.add(thread);
		}
		if (useJoin) {
			joinThreads(threads, true, logInterrupted);
		}
	}
	
	/**
	 * Unlike the overload above, each pair supplies its own consumer.
	 */
	public static <T> void executeItemsInNewThreads(Collection<ItemPair<T>> itemPairs, String threadName, boolean setDaemon, boolean useJoin, boolean logInterrupted) {
		List<Thread> threads = new ArrayList<>(itemPairs.size());
		for (ItemPair<T> itemPair : itemPairs) {
			Thread thread = createAndStartThread(itemPair.getItem(), itemPair.getItemCallback(), threadName, setDaemon);
			threads.add(thread);
		}
		if (useJoin) {
			joinThreads(threads, true, logInterrupted);
		}
	}
	
	/**
	 * Wraps the consumer in a Runnable that captures the item, so both overloads share one start
	 * path.
	 */
	private static <T> Thread createAndStartThread(T item, Consumer<T> itemCallback, String threadName, boolean setDaemon) {
		Runnable runnable = () -> {
			itemCallback.accept(item);
		};
		return createAndStartThread(runnable, threadName, setDaemon);
	}
	
	private static Thread createAndStartThread(Runnable runnable, String threadName, boolean setDaemon) {
		Thread thread = new Thread(runnable, threadName);
		// The daemon flag must be set before start, which would otherwise throw
		// IllegalThreadStateException.
		thread.setDaemon(setDaemon);
		thread.start();
		return thread;
	}
	
	public static void joinThreads(Collection<Thread> threads, boolean includeDaemons, boolean logInterrupted) {
		threads.forEach(thread -> joinThread(thread, includeDaemons, logInterrupted));
	}
	
	/**
	 * Once an interrupt re-sets the flag here, join throws at once on later calls, so in
	 * joinThreads every remaining thread is skipped without waiting (each logged if logInterrupted
	 * is set).
	 */
	public static void joinThread(Thread thread, boolean includeDaemons, boolean logInterrupted) {
		if (!checkIncludeThread(thread, includeDaemons)) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (logInterrupted) {
				log.warn("Thread is interrupted (threadId={}, threadName: '{}')", thread.getId(), thread.getName());
			}
		}
	}
	
	public static void interruptThreads(Collection<Thread> threads, boolean includeDaemons) {
		threads.forEach(thread -> interruptThread(thread, includeDaemons));
	}
	
	/**
	 * Skips threads already flagged and, when includeDaemons is false, daemon threads.
	 */
	public static void interruptThread(Thread thread, boolean includeDaemons) {
		if (thread.isInterrupted() || !checkIncludeThread(thread, includeDaemons)) {
			return;
		}
		thread.interrupt();
	}
	
	/**
	 * For example, a daemon thread with includeDaemons false gives false, while a non-daemon
	 * thread is always included.
	 */
	private static boolean checkIncludeThread(Thread thread, boolean includeDaemons) {
		return includeDaemons || !thread.isDaemon();
	}	
	
	/**
	 * Binds an item to its own consumer so one batch can apply different callbacks to items of
	 * type T.
	 */
	public static class ItemPair<T> {
		private final T item;
		private final Consumer<T> itemCallback;
		
		public ItemPair(T item, Consumer<T> itemCallback) {
			this.item = item;
			this.itemCallback = itemCallback;
		}

		public T getItem() {
			return item;
		}

		public Consumer<T> getItemCallback() {
			return itemCallback;
		}
	}
}
