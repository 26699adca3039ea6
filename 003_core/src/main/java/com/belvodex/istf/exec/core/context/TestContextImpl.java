/*
 * A named test context that keeps its own values in a private map guarded by a dedicated lock, and
 * hands shared values and locks to the external support. Each instance takes a process-wide
 * increasing id and records the thread that constructed it; equality needs both to match. When a
 * local value is missing, its creation is routed through the external support's createValue
 * instead of calling the maker directly.
 */
package com.belvodex.istf.exec.core.context;

import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.core.TestContext;
import com.belvodex.istf.exec.core.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public class TestContextImpl implements TestContext {
    /**
     * Shared by every context. incrementAndGet makes the first id 1 and keeps ids distinct across
     * threads.
     */
    private static final AtomicLong idGen = new AtomicLong();

    private final long testContextId;
    private final long ownerThreadId;
    private final TestContextExternalSupport externalSupport;
    private final String name;

    private final Object localValuesLock = new Object();
    private final Map<Key<?>, Object> localValues = new HashMap<>();

    public TestContextImpl(TestContextExternalSupport externalSupport, String name) {
        this.testContextId = idGen.incrementAndGet();
        // Records the constructing thread, not whichever thread later calls into the context.
        this.ownerThreadId = Utils.getCurrentThreadId();
        this.externalSupport = externalSupport;
        this.name = name;
    }

    protected TestContextExternalSupport getExternalSupport() {
        return externalSupport;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getOwnerThreadId() {
        return ownerThreadId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TestContextImpl other = (TestContextImpl) obj;
        return ownerThreadId == other.ownerThreadId && testContextId == other.testContextId;
    }

    @Override
    public int hashCode() {
        // Hashes only the owner thread id, which equal contexts always share. Contexts of one
        // thread fall into the same bucket but still differ by id in equals.
        return Long.hashCode(ownerThreadId);
    }

    @Override
    public String toString() {
        // Reports only the number of local values, read under the lock, not the values themselves.
        return "TestContext{" + "testContextId=" + testContextId + ",ownerThreadId=" + ownerThreadId + ",name='" + name + '\'' + ",localValues=" + getLocalValuesSize() + '}';
    }

    @Override
    public <T> void setLocalValue(Key<T> key, T value) {
        synchronized (localValuesLock) {
            localValues.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getLocalValue(Key<T> key) {
        synchronized (localValuesLock) {
            // The unchecked cast holds as long as values enter only through setLocalValue, whose
            // signature ties each value to its key's T.
            return (T) localValues.get(key);
        }
    }

    @Override
    public <T> T getLocalValue(Key<T> key, Callable<T> valueMaker) {
        synchronized (localValuesLock) {
            return performGettingOrCreatingLocalValue(key, valueMaker);
        }
    }

    @Override
    public <T, ST extends T> T getLocalValue(Key<T> key, Class<ST> valueClass) {
        // The maker lambda is built before taking the lock. createObject is invoked only when the
        // supplier in performGettingOrCreatingLocalValue is called.
        Callable<T> valueMaker = () -> ClassUtils.createObject(valueClass, false);
        synchronized (localValuesLock) {
            return performGettingOrCreatingLocalValue(key, valueMaker);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T performGettingOrCreatingLocalValue(Key<T> key, Callable<T> valueMaker) {
        Supplier<Object> valueSupplier = () -> externalSupport.createValue(key, valueMaker);
        return (T) CollectionUtils.getOrCreateIfValueIsAbsent(localValues, key, valueSupplier);
    }

    @Override
    public <T> T removeLocalValue(Key<T> key) {
        synchronized (localValuesLock) {
            // HashMap.remove returns null when the key is absent. The cast has the same basis as
            // in getLocalValue.
            return (T) localValues.remove(key);
        }
    }

    private int getLocalValuesSize() {
        synchronized (localValuesLock) {
            return localValues.size();
        }
    }

    @Override
    public Object getLock(Key<?> key) {
        // Unlike localValuesLock, this lock comes from the global coordinator and is shared by all
        // contexts for that key.
        return externalSupport.getGlobalLock(key);
    }

    @Override
    public <T> void setValue(Key<T> key, T value) {
        // The value-related methods from here on act on global values, visible to every context
        // through the coordinator, not on this context's local map.
        externalSupport.setGlobalValue(key, value);
    }

    @Override
    public <T> T getValue(Key<T> key) {
        return externalSupport.getGlobalValue(key);
    }

    @Override
    public <T> T getValue(Key<T> key, Callable<T> valueMaker) {
        return externalSupport.getGlobalValue(key, valueMaker);
    }

    @Override
    public <T, ST extends T> T getValue(Key<T> key, Class<ST> valueClass) {
        return externalSupport.getGlobalValue(key, valueClass);
    }

    @Override
    public <T> T removeValue(Key<T> key) {
        return externalSupport.removeGlobalValue(key);
    }
}
