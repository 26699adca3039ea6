/*
 * Writes the browser's screenshot bytes from Selenium's TakesScreenshot straight to the file. When
 * no browser is initialized it returns false and does not touch the file; a driver lacking
 * TakesScreenshot fails the cast instead.
 */
package com.belvodex.istf.utils.screenshots.impl;

import com.belvodex.istf.utils.screenshots.ScreenshotMaker;
import com.belvodex.istf.webdriver.BrowserController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;

public class BasicScreenshotMaker implements ScreenshotMaker {
	@Override
	public boolean capture(File file) throws IOException {
		if (BrowserController.isInitialized()) {
			byte[] bytes = ((TakesScreenshot) BrowserController.get().driver()).getScreenshotAs(OutputType.BYTES);
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(bytes);
			}
			return true;
		}
		return false;
	}
}
