/*
 * Contract for reading, counting, comparing and temporarily editing a parsed response body by path
 * expressions, with a way to undo the edits.
 */
package com.belvodex.istf.verification.assertions.rest;

import com.belvodex.istf.data.TestData;

public interface IDocumentProcessor {
	String getValueAsString(String pathExpression);

	int count(String pathExpression);

	String pathName();

	String getDiff(String expected);

	void mask(String path);

	void adjust(String path, Object value);

	void adjust(String path, String key, Object value);

	void purgeAdjustments();

	TestData getData();

}
