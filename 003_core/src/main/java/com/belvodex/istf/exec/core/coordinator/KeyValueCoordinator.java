/*
 * Stores shared values by typed key for the whole run, each guarded by its own monitor from a
 * separate lock map. Callers first get or create the key's monitor under a single guard lock, then
 * read, write, remove or lazily create the value while holding that monitor. Lazy creation goes
 * through createValue, which turns a failing or null-producing maker into an
 * IllegalArgumentException.
 */
package com.belvodex.istf.exec.core.coordinator;

import com.belvodex.istf.exec.commons.Component;
import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.TestContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds process-wide values by key; each key gets its own lock object, so work on one key never
 * blocks work on another. The shared map itself is synchronized, since keys change it at once.
 */
public class KeyValueCoordinator implements Component {
	private static final Logger log = LoggerFactory.getLogger(KeyValueCoordinator.class);
	/**
	 * Each call returns a new plain Object that is used only as a monitor.
	 */
	private static final Supplier<Object> GLOBAL_LOCK_SUPPLIER = Object::new;
	private final Object globalLocksLock = new Object();
	private final Map<TestContext.Key<?>, Object> globalLocks = new HashMap<>();	// globalLocks functionality is necessary for the globalValue usage (under creation or deletion of global value)
	private final Map<TestContext.Key<?>, Object> globalValues = Collections.synchronizedMap(new HashMap<>());

	@Override
	public void start() {
		log.debug("KeyValueCoordinator.start");
	}

	@Override
	public void stop() {
		log.debug("KeyValueCoordinator.stop");
	}

	/**
	 * Guarded by globalLocksLock because globalLocks is a plain HashMap. Equal keys get the same
	 * monitor on every call. removeGlobalValue leaves the monitor in place, so later users of that
	 * key still share it.
	 */
	public Object getGlobalLock(TestContext.Key<?> key) {
		synchronized (globalLocksLock) {
			return CollectionUtils.getOrCreateIfValueIsAbsent(globalLocks, key, GLOBAL_LOCK_SUPPLIER);
		}
	}

	public <T> void setGlobalValue(TestContext.Key<T> key, T value) {
		Object globalLock = getGlobalLock(key);
		synchronized (globalLock) {
			globalValues.put(key, value);
		}
	}

	public <T> T getGlobalValue(TestContext.Key<T> key) {
		Object globalLock = getGlobalLock(key);
		synchronized (globalLock) {
			return (T)globalValues.get(key);
		}
	}

	/**
	 * The maker runs while the key's monitor is held, so two callers for the same key never run it
	 * at the same time.
	 */
	public <T> T getGlobalValue(TestContext.Key<T> key, Callable<T> valueMaker) {
		Object globalLock = getGlobalLock(key);
		synchronized (globalLock) {
			return performGettingOrCreatingGlobalValue(key, valueMaker);
		}
	}

	/**
	 * The lambda only instantiates valueClass when no value exists yet.
	 */
	public <T> T getGlobalValue(TestContext.Key<T> key, Class<? extends T> valueClass) {
		Object globalLock = getGlobalLock(key);
		Callable<T> valueMaker = () -> {
			return ClassUtils.createObject(valueClass, false);
		};
		synchronized (globalLock) {
			return performGettingOrCreatingGlobalValue(key, valueMaker);
		}
	}

	/**
	 * Callers must already hold the key's monitor; the get-or-create on globalValues is not atomic
	 * by itself.
	 */
	private <T> T performGettingOrCreatingGlobalValue(TestContext.Key<T> key, Callable<T> valueMaker) {
		Supplier<Object> valueSupplier = () -> {
			return createValue(key, valueMaker);
		};
		return (T)CollectionUtils.getOrCreateIfValueIsAbsent(globalValues, key, valueSupplier);
	}

	public <T> T removeGlobalValue(TestContext.Key<T> key) {
		Object globalLock = getGlobalLock(key);
		synchronized (globalLock) {
			return (T)globalValues.remove(key);
		}
	}

	/**
	 * The null check is inside the same try, so any Exception from the maker or the check is
	 * rethrown as an IllegalArgumentException that names the key and keeps the cause.
	 */
	public static <T> T createValue(TestContext.Key<T> key, Callable<T> valueMaker) {
		try {
			T value = valueMaker.call();
			ObjectUtils.requireNonNull(value, "Created instance cannot be null for the key: '%s'", key);
			return value;
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("Failed to create value for the key: '%s'", key), e);
		}
	}
}
