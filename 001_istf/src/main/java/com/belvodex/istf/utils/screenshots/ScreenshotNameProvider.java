/*
 * Builds relative screenshot file names, either from test class, method and suffix or from a base
 * name.
 */
package com.belvodex.istf.utils.screenshots;

public interface ScreenshotNameProvider {
	String get(String testClassName, String testMethodName, String postfix);

	String get(String baseScreenshotName);
}
