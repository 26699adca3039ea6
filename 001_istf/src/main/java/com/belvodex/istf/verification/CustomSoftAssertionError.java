/*
 * AssertionError that merges soft-assertion failures into one: a numbered message, the filtered
 * stack traces of all errors joined together, and the original errors plus a dependent flag
 * exposed through IMultiError.
 */
package com.belvodex.istf.verification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CustomSoftAssertionError extends AssertionError implements IMultiError {
	private static final long serialVersionUID = 2252270651063921586L;
	private List<? extends Throwable> errors;
	private final boolean isDependentAssertions;

	public CustomSoftAssertionError(boolean isDependentAssertions, List<? extends Throwable> errors) {
		super(buildMessage(errors));
		setStackTrace(buildStackTrace(errors));
		this.isDependentAssertions = isDependentAssertions;
		this.errors = errors;
	}

	private static String buildMessage(List<? extends Throwable> errors) {
		// Example: two errors with messages "a" and "b" give "The following 2 soft assertions
		// failed:\n1) a\n2) b"; one error drops the plural "s".
		String prefix = String.format("The following %1$s soft assertion%2$s failed:\n", errors.size(),
				errors.size() == 1 ? "" : "s");
		return IntStream.range(0, errors.size()).mapToObj(i -> String.format("%d) %s", i + 1, errors.get(i).getMessage()))
				.collect(Collectors.joining("\n", prefix, ""));
	}

	private static StackTraceElement[] buildStackTrace(List<? extends Throwable> errors) {
		// Each error's trace is filtered by StackTraceUtils, and the results are concatenated in
		// list order to replace this error's own trace.
		return errors.stream().flatMap(e -> Arrays.stream(StackTraceUtils.filterStackTrace(e.getStackTrace(), e.getMessage())))
				.collect(Collectors.toList()).toArray(new StackTraceElement[0]);
	}

	@Override
	public List<Throwable> getErrors() {
		// Returns a new list so callers cannot change the stored errors.
		return new ArrayList<>(errors);
	}

	@Override
	public boolean isDependentAssertions() {
		return this.isDependentAssertions;
	}
}
