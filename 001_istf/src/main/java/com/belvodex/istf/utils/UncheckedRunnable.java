package com.belvodex.istf.utils;

/**
 * A theoretic {@link Runnable} (function: {@link Runnable#run()}) that CAN throw an exception; if it throws, it is an unchecked exception
 *
 */
public interface UncheckedRunnable extends ThrowingRunnable<RuntimeException> { }
