package com.belvodex.istf.data;

import com.belvodex.istf.exceptions.IstfException;

/**
 * Test data cannot be read, converted or written.
 */
public class TestDataException extends IstfException {

    public TestDataException(String message) {
        super(message);
    }

    public TestDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
