/*
 * Exposes the individual errors behind a combined failure and whether they came from dependent
 * assertions.
 */
package com.belvodex.istf.verification;

import java.util.List;

public interface IMultiError {
	List<Throwable> getErrors();
	boolean isDependentAssertions();
}
