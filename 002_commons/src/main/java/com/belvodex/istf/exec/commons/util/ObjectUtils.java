/*
 * Static null-tolerant helpers for equality, ordering, hashing and non-null checks, plus
 * comparator factories and a lazy one-time initializer. compare places null before any non-null
 * value and reduces results to -1, 0 or 1. Both comparator factories delegate to it, so they share
 * that ordering.
 */
package com.belvodex.istf.exec.commons.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@SuppressWarnings("unused")
public final class ObjectUtils {

    public static final int HASH_CODE_PRIME = 31;

    public static int hashCode(Object obj) {
        return Objects.hashCode(obj);
    }

    /**
     * Arrays.hashCode combines element hashes in order and returns 0 for a null array.
     */
    public static int hashCode(Object... objs) {
        return Arrays.hashCode(objs);
    }

    public static int identityHashCode(Object obj) {
        return System.identityHashCode(obj);
    }

    public static void requireNonNull(Object obj, String errMsg) {
        if (obj == null) {
            throw new NullPointerException(errMsg);
        }
    }

    /**
     * The message is formatted only when obj is null, so a passing check does no formatting work.
     */
    public static void requireNonNull(Object obj, String errMsgFormat, Object... errMsgArgs) {
        if (obj == null) {
            throw new NullPointerException(String.format(errMsgFormat, errMsgArgs));
        }
    }

    /**
     * Examples: (null, "a") gives true, while (null, null) and ("a", "b") both give false.
     */
    public static boolean onlyOneIsNull(Object o1, Object o2) {
        return o1 != o2 && (o1 == null || o2 == null);
    }

    public static boolean equal(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o2 != null && o1.equals(o2));
    }

    /**
     * Examples: compare(null, "x") is -1; compare("a", "b") is the signum of a negative number,
     * which is -1.
     */
    public static <T> int compare(Comparable<T> o1, T o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        return Integer.signum(o1.compareTo(o2));
    }

    /**
     * The cast to C is unchecked, so elements that are not Comparable fail with ClassCastException
     * only when they are compared.
     */
    public static <T, C extends Comparable<T>> Comparator<T> getStandardComparator() {
        return (o1, o2) -> ObjectUtils.compare((C) o1, o2);
    }

    public static <K, V, E extends Map.Entry<K, V>, C extends Comparable<K>> Comparator<E> getMapKeyComparator() {
        return (entry1, entry2) -> ObjectUtils.compare((C) entry1.getKey(), entry2.getKey());
    }

    // Lazily creates a single instance, checking the reference again under the given lock.
    public static <T> T getSingleInstance(AtomicReference<T> instanceRef, Object instanceLock, Supplier<T> instanceSupplier) {
        // Fast path: once the reference holds a value, callers read it without taking the lock.
        T instance = instanceRef.get();
        if (instance != null) {
            return instance;
        }
        synchronized (instanceLock) { // thread-safe
            // Callers that waited for the lock re-read the reference and reuse the instance the
            // first caller created. With every caller using the same lock, the supplier therefore
            // runs once; a null result leaves the reference empty, so the next call runs the
            // supplier again.
            instance = instanceRef.get();
            if (instance != null) {
                return instance;
            }
            instance = instanceSupplier.get();
            instanceRef.set(instance);
            return instance;
        }
    }
}
