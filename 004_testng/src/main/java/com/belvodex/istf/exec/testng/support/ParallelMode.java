/*
 * Maps the textual parallel-mode values to four modes, each weighted from NONE (0) up to METHOD
 * (3). of() trims and lowercases the input, then returns the first mode whose accepted spellings
 * contain it, and throws for anything else.
 */
package com.belvodex.istf.exec.testng.support;

import com.belvodex.istf.exec.commons.util.GenUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public enum ParallelMode {

	/**
	 * NONE also accepts "false"; the other modes accept both singular and plural spellings.
	 */
	NONE(0, "none", "false"),
	SUITE(1, "suite", "suites"),
	TEST(2, "test", "tests"),
	METHOD(3, "method", "methods");
	
	private final int weight;
	private final Set<String> modeValues;
	
	ParallelMode(int weight, String... modeValues) {
		this.weight = weight;
		this.modeValues = new LinkedHashSet<>(Arrays.asList(modeValues));
	}

	public int getWeight() {
		return weight;
	}
	
	public boolean isMode(String modeValue) {
		// The match is exact and case-sensitive, so a direct caller must pass a lowercase, trimmed
		// value; of() does that normalising first.
		return modeValue != null && modeValues.contains(modeValue);
	}
	
	public static ParallelMode of(String modeValue) {
		String modifiedModeValue = GenUtils.trimAndToLowerCase(modeValue);

		if (!GenUtils.isEmpty(modifiedModeValue)) {
			for (ParallelMode mode : values()) {
				if (mode.isMode(modifiedModeValue)) {
					return mode;
				}
			}
		}

		// Both blank input and values no mode accepts end here.
		throw new IllegalArgumentException(String.format("Unknown ParallelMode '%s'", modifiedModeValue));
	}
}
