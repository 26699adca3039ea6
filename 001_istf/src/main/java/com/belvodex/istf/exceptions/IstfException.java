/*
 * Unchecked exception for framework errors, so callers need no throws clause; the static format
 * factories build the message with String.format, for example format(cause, "Missing %s", key),
 * and return the exception for the caller to throw.
 */
package com.belvodex.istf.exceptions;

public class IstfException extends RuntimeException {

    private static final long serialVersionUID = 7485221613062008869L;

    public static IstfException format(String format, Object... args) {
        return new IstfException(String.format(format, args));
    }

    public static IstfException format(Throwable cause, String format, Object... args) {
        return new IstfException(String.format(format, args), cause);
    }

    public IstfException(String message) {
        super(message);
    }

    public IstfException(String message, Throwable cause) {
        super(message, cause);
    }

    public IstfException(Throwable cause) {
        super(cause);
    }
}
