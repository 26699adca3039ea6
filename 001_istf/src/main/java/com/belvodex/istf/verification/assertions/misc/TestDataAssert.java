/*
 * Asserts on a test data object: that it holds a set of keys, a typed value under a key, or the
 * same content as another object. Each failure message names the offending keys or values.
 */
package com.belvodex.istf.verification.assertions.misc;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.verification.assertions.AbstractGenericAssert;
import com.google.common.collect.MapDifference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class TestDataAssert extends AbstractGenericAssert<TestDataAssert, TestData> {

	public TestDataAssert(TestData actual) {
		super(actual, TestDataAssert.class);
	}
	
	public TestDataAssert hasKeys(String... expectedKeys) {
		return hasKeys(new HashSet<>(Arrays.asList(expectedKeys)));
	}
	
	/**
	 * Extra keys in the data are allowed, and an empty expected set always passes. Duplicate names
	 * given to the varargs form collapse into one entry in the set.
	 */
	public TestDataAssert hasKeys(Set<String> expectedKeys) {
		Set<String> actualKeys = actual.getKeys();
		if (!actualKeys.containsAll(expectedKeys)) {
			failWithMessage("Expected test data object to contain all of %1$s keys. Available keys: %2$s", expectedKeys, actualKeys);
		}
		return getSelf();
	}
	
	public TestDataAssert hasValue(TestData.Type type, String key, Object expectedValue) {
		Object actualValue = actual.getValue(type, key);
		if (!Objects.equals(expectedValue, actualValue)) {
			failWithMessage("Expected test data to contain value <%1$s> of type %2$s by key <%3$s> but found <%4$s>", expectedValue, type, key, actualValue);
		}
		return getSelf();
	}
	
	public TestDataAssert isSameAs(TestData other) {
		// Differences come from a Guava map comparison, so the message lists entries found on only
		// one side and entries whose values differ.
		MapDifference<String, Object> diff = actual.diff(other);
		if (!diff.areEqual()) {
			failWithMessage("Expected test data objects to be the same but found differences: %s", diff);
		}
		return getSelf();
	}
}
