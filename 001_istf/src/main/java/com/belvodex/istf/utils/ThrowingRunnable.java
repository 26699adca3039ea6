package com.belvodex.istf.utils;

/**
 * Lets lambdas throw a checked exception of type E.
 */
@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable> {

    /**
     * Whatever you want this executed as.
     * @throws E whatever the checked exception may be
     */
    public void run() throws E;
}
