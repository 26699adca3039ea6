/*
 * Error raised when a bug list can't be loaded or a field is missing or has the wrong type. It is
 * thrown from methods without a throws clause, so it is unchecked.
 */
package com.belvodex.istf.utils.buglist;

import com.belvodex.istf.exceptions.IstfException;

public class BugListParsingException extends IstfException {

    private static final long serialVersionUID = -2817050472495601926L;

    public BugListParsingException(String message) {
        super(message);
    }
    
    public BugListParsingException(String message, Throwable throwable) {
        super(message, throwable);
    }    
    
}
