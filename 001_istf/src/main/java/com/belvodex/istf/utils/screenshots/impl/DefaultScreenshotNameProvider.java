/*
 * Produces timestamp-prefixed PNG names; the class-based form also nests the file in folders made
 * from the class's package path.
 */
package com.belvodex.istf.utils.screenshots.impl;

import com.belvodex.istf.utils.datetime.DateTimeUtils;
import com.belvodex.istf.utils.screenshots.ScreenshotNameProvider;

import java.io.File;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

public class DefaultScreenshotNameProvider implements ScreenshotNameProvider{
	@Override
	public String get(String testClassName, String testMethodName, String postfix) {
		// Example: "com.acme.LoginTest", "login", "_soft_assert_2" gives
		// "com/acme/LoginTest/<timestamp>-login_soft_assert_2.png" on Unix; a null postfix adds
		// nothing.
		String path = testClassName.replace(".", File.separator);
		String fileName = getTimeStamp() + "-" + testMethodName
				+ StringUtils.defaultString(postfix) + ".png";
		return path + File.separator + fileName;
	}

	@Override
	public String get(String baseScreenshotName) {
		return getTimeStamp() + "-" + baseScreenshotName + ".png";
	}

	protected String getTimeStamp() {
		return LocalDateTime.now().format(DateTimeUtils.TIME_STAMP_WITH_MS);
	}
}
