/*
 * Holds the LockContexts of one named group in a TreeMap keyed by lock key and guarded by
 * lockContextsLock. Each context gets a back reference, so its state changes reach this group's
 * LockGroupState. Registering a key that is already present returns the existing context.
 * Unregistering marks the context REMOVED before returning it. Snapshots can be sorted by lock
 * state order, then by key when the key type is Comparable, then by acquiring thread id.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockGroup<T> {
    private static final Logger log = LoggerFactory.getLogger(LockGroup.class);

    private final String name;
    private final Class<T> keyType;

    private final Object lockContextsLock = new Object();
    /**
     * A TreeMap with no comparator orders keys by their natural ordering, so keys must be mutually
     * comparable and a null key is rejected.
     */
    private final Map<T, LockContext<T>> lockContexts = new TreeMap<>();

    private final LockGroupState lockGroupState;
    private final Comparator<LockContext<T>> lockContextComparator;

    protected LockGroup(String name, Class<T> keyType) {
        this.name = name;
        this.keyType = keyType;
        lockGroupState = new LockGroupState(this);
        lockContextComparator = initLockContextComparator(keyType);
    }

    @SuppressWarnings("unchecked")
    private Comparator<LockContext<T>> initLockContextComparator(Class<T> keyType) {
        // Example: contexts whose states have orders 1 and 2 sort by state alone. With equal
        // orders and Integer keys 7 and 3, key 3 comes first. Only when keys also tie does the
        // acquiring thread id decide, with 0 for a context never acquired.
        return (lock1, lock2) -> {
            int result = Integer.compare(lock1.getLockState().getOrder(), lock2.getLockState().getOrder());
            if (result != 0) {
                return result;
            }
            // keys are compared only when the key type is Comparable
            if (ClassUtils.checkInheritance(Comparable.class, keyType)) {
                Comparable<T> key1 = (Comparable<T>) lock1.getLockKey();
                result = ObjectUtils.compare(key1, lock2.getLockKey());
                if (result != 0) {
                    return result;
                }
            }
            return Long.compare(lock1.getAcquiredThreadId(), lock2.getAcquiredThreadId());
        };
    }

    public LockContext<T> registerLockContext(T newLockKey) {
        Supplier<LockContext<T>> supplier = () -> new LockContext<>(this, newLockKey);
        BiConsumer<T, LockContext<T>> consumerIfLockIsAdded =
                (lockKey, lockContext) -> log.debug("Lock is registered ({})", lockContext);
        BiConsumer<T, LockContext<T>> consumerIfLockIsNotAdded =
                (lockKey, lockContext) -> log.warn("Lock already exists (lockKey='{}', {})", lockKey, lockContext);

        synchronized (lockContextsLock) {
            return CollectionUtils.getOrCreateIfValueIsAbsent(lockContexts, newLockKey, supplier,
                    consumerIfLockIsAdded, consumerIfLockIsNotAdded);
        }
    }

    public LockContext<T> unregisterLockContext(T lockKey) {
        LockContext<T> lockContext;
        synchronized (lockContextsLock) {
            lockContext = lockContexts.remove(lockKey);
            if (lockContext != null) {
                // Setting REMOVED also reports the transition to lockGroupState, so the group's
                // state tracking sees the context leave.
                lockContext.setRemovedState();
                log.debug("Lock is removed (lockKey='{}', {})", lockKey, lockContext);

            } else {
                log.debug("Lock has been already removed (lockKey='{}', {})", lockKey, lockContext);
            }
        }
        // Null when the key was not registered.
        return lockContext;
    }

    public LockContext<T> getLockContext(T lockKey) {
        synchronized (lockContextsLock) {
            return lockContexts.get(lockKey);
        }
    }

    public boolean doesLockContextExist(T lockKey) {
        synchronized (lockContextsLock) {
            return lockContexts.containsKey(lockKey);
        }
    }

    public int getLockContextsSize() {
        synchronized (lockContextsLock) {
            return lockContexts.size();
        }
    }

    protected Collection<LockContext<T>> getAllLockContexts(boolean sorted) {
        synchronized (lockContextsLock) {
            List<LockContext<T>> newList = new ArrayList<>(lockContexts.values());
            if (sorted) {
                // Only the copy is sorted; the map itself keeps key order.
                Collections.sort(newList, lockContextComparator);
            }
            return newList;
        }
    }

    public void interruptAcquiredLockContexts(Throwable failure) {
        synchronized (lockContextsLock) {
            Predicate<LockContext<T>> predicate = lockContext -> lockContext.isAcquiredLock();
            Consumer<LockContext<T>> consumer = lockContext -> lockContext.interruptLock(failure);
            // Runs under lockContextsLock, so no context is registered or removed meanwhile. Each
            // context still in ACQUIRED gets the same failure, and a thread waiting in its
            // acquireLock wakes with a RuntimeException.
            lockContexts.values().stream().filter(predicate).forEach(consumer);
        }
    }

    public String getName() {
        return name;
    }

    public Class<T> getKeyType() {
        return keyType;
    }

    public LockGroupState getLockGroupState() {
        return lockGroupState;
    }

    @Override
    public String toString() {
        // Reads the size under lockContextsLock, so toString briefly takes that lock.
        return "LockGroup{name='" + name + "',keyType='" + keyType.getName() + "',locks=" + getLockContextsSize() + '}';
    }
}
