package com.belvodex.istf.utils;

/**
 * A theoretic {@link java.util.function.Supplier} (function: {@link java.util.function.Supplier#get()}) that CAN throw an exception; if it throws, it is unchecked.
 * @see java.util.function.Supplier
 *
 * @param <T>
 */
@FunctionalInterface
public interface UncheckedSupplier<T> extends ThrowingSupplier<T, RuntimeException> { }
