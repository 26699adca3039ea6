/*
 * Unchecked exception built from a message, a cause, or both; as a RuntimeException it needs no
 * throws declaration.
 */
package com.belvodex.istf.exec.core;

public class TestCoordinatorException extends RuntimeException {

    private static final long serialVersionUID = -6357894365886324212L;

    public TestCoordinatorException(String message) {
        super(message);
    }

    public TestCoordinatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public TestCoordinatorException(Throwable cause) {
        super(cause);
    }
}
