/*
 * Captures the whole page rather than one viewport, using AShot's viewport-pasting strategy, which
 * scrolls the page and stitches the views with a 100 ms pause between scrolls. The stitched image
 * is written as PNG. When no browser is initialized it returns false and writes nothing.
 */
package com.belvodex.istf.utils.screenshots.impl;

import com.belvodex.istf.utils.screenshots.ScreenshotMaker;
import com.belvodex.istf.webdriver.BrowserController;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

public class ScrollingScreenshotMaker implements ScreenshotMaker {
	@Override
	public boolean capture(File file) throws IOException {
		if (BrowserController.isInitialized()) {
			Screenshot screenshot = new AShot()
					.shootingStrategy(ShootingStrategies.viewportPasting(100))
					.takeScreenshot(BrowserController.get().driver());
			ImageIO.write(screenshot.getImage(), "png", file);
			return true;
		}
		return false;
	}
}
