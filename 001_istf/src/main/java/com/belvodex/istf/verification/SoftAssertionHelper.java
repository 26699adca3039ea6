/*
 * Creates a soft-assertion object by reflection, sets its dependent flag, runs the caller's
 * assertions on it, then closes it so collected failures surface as one error.
 */
package com.belvodex.istf.verification;

import com.belvodex.istf.exceptions.IstfException;

import java.util.function.Consumer;

public class SoftAssertionHelper {
	/**
	 * Requires an accessible no-argument constructor; reflection failures are wrapped in
	 * IstfException.
	 */
	protected static <A extends ETCSCoreSoftAssertions> A build(Class<A> assertionClass) {
		try {
			return assertionClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IstfException("Failed to instantiate " + assertionClass, e);
		}
	}

	public static <A extends ETCSCoreSoftAssertions> void assertSoftly(Class<A> assertionClass, boolean isDependent, Consumer<A> softly) {
		// closing the assertions reports all collected errors
		try (A assertions = build(assertionClass)) {
			// If softly throws, close still runs, and any error thrown by close is added as
			// suppressed to the consumer's exception.
			assertions.setDependent(isDependent);
			softly.accept(assertions);
		}
	}
}
