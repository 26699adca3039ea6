/*
 * Adds a soft-assertion collector hook that, when enabled, screenshots each collected failure and
 * names it after the test method found in its stack trace.
 */
package com.belvodex.istf.verification;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.utils.screenshots.ScreenshotManager;

import org.assertj.core.api.AssertionErrorCollector;

interface ScreenCapturingErrorCollector extends AssertionErrorCollector {
	/**
	 * Interface fields are static and final, so the property is read once, when the interface is
	 * initialized.
	 */
	boolean softScreenshotsEnabled = PropertyProvider.getProperty("storage.softmode.screenshots.enabled", false);

	default void onAssertionErrorCollected(AssertionError ae) {
		if(softScreenshotsEnabled) {
			// Falls back to the top stack frame when no test method frame is found.
			StackTraceElement ste = StackTraceUtils.findTestMethod(ae.getStackTrace())
					.orElse(ae.getStackTrace()[0]);
			ScreenshotManager.getInstance().makeScreenshot(ste.getClassName(),
					ste.getMethodName(), "_soft_assert_" + this.assertionErrorsCollected().size(),
					ae);
		}
	}
}
