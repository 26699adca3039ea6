package com.belvodex.istf.verification;

import java.util.function.Consumer;

/**
 * Static entry points that run a block of soft assertions and fail once at the end.
 */
public final class CustomSoftAssertions {
	private CustomSoftAssertions() {}

	/**
	 * Each failing check is collected; one combined error is thrown after the block finishes.
	 */
	public static void assertSoftly(Consumer<ETCSCoreSoftAssertions> softly) {
		SoftAssertionHelper.assertSoftly(ETCSCoreSoftAssertions.class, false, softly);
	}

	/**
	 * Collates all exceptions thrown by softly into a *single* exception,
	 * marked as coming from dependent assertions.
	 */
	@Deprecated
	public static void assertAsOne(Consumer<ETCSCoreSoftAssertions> softly) {
		SoftAssertionHelper.assertSoftly(ETCSCoreSoftAssertions.class, true, softly);
	}
}
