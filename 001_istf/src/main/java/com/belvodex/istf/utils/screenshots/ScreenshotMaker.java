/*
 * Contract for writing one screenshot to a file; shown implementations return false when nothing
 * was captured.
 */
package com.belvodex.istf.utils.screenshots;

import java.io.File;
import java.io.IOException;

public interface ScreenshotMaker {
	boolean capture(File file) throws IOException;
}
