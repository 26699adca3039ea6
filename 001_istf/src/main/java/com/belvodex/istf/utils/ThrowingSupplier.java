package com.belvodex.istf.utils;

/**
 * Supplier counterpart of ThrowingRunnable whose get may throw E.
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Throwable> {

    /**
     * Gets some value that you want as T.
     * @return whatever it is you want T to be
     * @throws E whatever the checked exception may be
     */
    public T get() throws E;
}
