/*
 * Runs a supplier or runnable, measures its elapsed time with System.nanoTime and fails through
 * AssertJ if it took longer than the expected Duration. The four overloads differ only in
 * returning a value or not and in taking a description. Each calls doAssertion from a finally
 * block, so timing is checked even when the action throws. If both the action and the timing check
 * fail, the timing AssertionError replaces the action's exception.
 */
package com.belvodex.istf.verification;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.utils.ThrowingRunnable;
import com.belvodex.istf.utils.ThrowingSupplier;

import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.assertj.core.api.Assertions;

public final class TimedOps {
	private TimedOps() {}

	@ClassConfigurator.Configurable
	private static String durationFormat = "SSS 'ms'";
	static {
		ClassConfigurator configurator = new ClassConfigurator(TimedOps.class);
		configurator.applyConfiguration();
	}

	private static String format(Duration duration) {
		return DurationFormatUtils.formatDuration(duration.toMillis(), durationFormat);
	}

	/**
	 * Passes when actual is at most expected, so an equal duration passes. Example failure:
	 * "Expected login to complete in 500 ms. Actual duration: 731 ms"; without a description
	 * "operation" is used.
	 */
	private static void doAssertion(Duration expectedDuration, Duration actualDuration, Optional<String> descOpt) {
		Assertions.assertThat(actualDuration).withFailMessage("Expected %1$s to complete in %2$s. Actual duration: %3$s",
				descOpt.orElse("operation"), format(expectedDuration), format(actualDuration))
				.isLessThanOrEqualTo(expectedDuration);
	}

	public static <T, E extends Throwable> T shouldCompleteIn(Duration expectedDuration, ThrowingSupplier<T, E> supplier) throws E {
		// nanoTime is monotonic, so wall-clock adjustments during the call do not distort the
		// measured time.
		final long start = System.nanoTime();
		try {
			return supplier.get();
		}finally {
			doAssertion(expectedDuration, Duration.ofNanos(System.nanoTime() - start), Optional.empty());
		}
	}

	public static <T, E extends Throwable> T shouldCompleteIn(Duration expectedDuration, String description,
				ThrowingSupplier<T, E> supplier) throws E {
		final long start = System.nanoTime();
		try {
			return supplier.get();
		}finally {
			doAssertion(expectedDuration, Duration.ofNanos(System.nanoTime() - start), Optional.of(description));
		}
	}

	public static <E extends Throwable> void shouldCompleteIn(Duration expectedDuration, ThrowingRunnable<E> runnable) throws E {
		final long start = System.nanoTime();
		try {
			runnable.run();
		}finally {
			doAssertion(expectedDuration, Duration.ofNanos(System.nanoTime() - start), Optional.empty());
		}
	}

	public static <E extends Throwable> void shouldCompleteIn(Duration expectedDuration, String description,
				ThrowingRunnable<E> runnable) throws E {
		final long start = System.nanoTime();
		try {
			runnable.run();
		}finally {
			doAssertion(expectedDuration, Duration.ofNanos(System.nanoTime() - start), Optional.of(description));
		}
	}
}
