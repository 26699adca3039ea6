/*
 * Per-thread manager that names, captures and records screenshot files for tests. The public
 * makeScreenshot overloads build a relative file name through the configurable name provider and
 * pass it to the private overload. That overload acts only when the storage.screenshot.enabled
 * property is true: it writes the file under screenshotsPath through the configurable maker,
 * records its path keyed by the throwable (null for plain screenshots) and reports it to the
 * optional binary logger. Callers later drain the recorded paths with
 * getAndPurgeStoredScreenshots.
 */
package com.belvodex.istf.utils.screenshots;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.utils.screenshots.impl.BasicScreenshotMaker;
import com.belvodex.istf.utils.screenshots.impl.DefaultScreenshotNameProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScreenshotManager {
	private static final Logger log = LoggerFactory.getLogger(ScreenshotManager.class);
	/**
	 * The logger is looked up only when test.binaryloggername is set; otherwise the Optional is
	 * empty and capture results are not reported to it.
	 */
	private static final Optional<Logger> BINARY_LOGGER_OPT = Optional
			.ofNullable(PropertyProvider.getProperty("test.binaryloggername", null))
			.map(LoggerFactory::getLogger);
	/**
	 * The static block below runs after these field defaults are assigned, so configured values
	 * replace them.
	 */
	@ClassConfigurator.Configurable(byClassName = true)
	public static ScreenshotMaker screenshotMaker = new BasicScreenshotMaker();
	@ClassConfigurator.Configurable (byClassName = true)
	public static ScreenshotNameProvider screenshotNameProvider = new DefaultScreenshotNameProvider();
	/**
	 * Package prefix stripped from test class names before naming; blank disables stripping.
	 */
	@ClassConfigurator.Configurable
	private static String dropPackageName = "";

	private ScreenshotManager() {
	}

	/**
	 * Each thread gets its own manager, so the path and screenshot map are not shared between
	 * threads.
	 */
	private static ThreadLocal<ScreenshotManager> instance = new ThreadLocal<ScreenshotManager>() {
		@Override
		protected ScreenshotManager initialValue() {
			return new ScreenshotManager();
		}
	};

	public static ScreenshotManager getInstance() {
		return instance.get();
	}

	/**
	 * Default folder is the working directory, then test.output with separators converted to the
	 * platform's, then test.screenshots or "LOG".
	 */
	private String screenshotsPath = System.getProperty("user.dir") + File.separator
			+ FilenameUtils.separatorsToSystem(PropertyProvider.getProperty("test.output")) + File.separator
			+ PropertyProvider.getProperty("test.screenshots", "LOG");
	/**
	 * Insertion order keeps throwables in the order of their first screenshot; a null key collects
	 * screenshots taken without a throwable.
	 */
	private Map<Throwable, List<String>> screenshots = new LinkedHashMap<>();

	static {
		ClassConfigurator configurator = new ClassConfigurator(ScreenshotManager.class);
		configurator.applyConfiguration();
	}

	public void setScreenshotsPath(String screenshotsPath) {
		this.screenshotsPath = screenshotsPath;
	}

	public void makeScreenshot(String testClassName, String testMethodName, String postfix, Throwable throwable) {
		// Example: with dropPackageName "com.acme." the class "com.acme.LoginTest" becomes
		// "LoginTest" before naming.
		if (!StringUtils.isBlank(dropPackageName) && testClassName.startsWith(dropPackageName)) {
			testClassName = testClassName.substring(dropPackageName.length());
		}
		String screenshotFileName = screenshotNameProvider.get(testClassName, testMethodName, postfix);
		this.makeScreenshot(screenshotFileName, throwable);
	}

	public void makeScreenshot(String baseScreenshotName) {
		makeScreenshot(screenshotNameProvider.get(baseScreenshotName), null);
	}

	private void makeScreenshot(String screenshotFileName, Throwable throwable) {
		// When the property is false, nothing is captured or recorded.
		if (PropertyProvider.getProperty("storage.screenshot.enabled", false)) {
			File screenshotFile = new File(screenshotsPath, screenshotFileName);
			try {
				// Creates missing directories so the maker can open the file.
				if (!screenshotFile.getParentFile().getAbsoluteFile().exists()) {
					screenshotFile.getParentFile().mkdirs();
				}
				// The path is recorded and logged only when the maker reports a capture. Any
				// exception is logged at info level and swallowed, so a failed screenshot does not
				// fail the test.
				if (screenshotMaker.capture(screenshotFile)) {
					addScreenshot(throwable, screenshotFile.getPath());
					String msg;
					if (throwable == null) {
						msg = "Screenshot";
					}else {
						msg = "Screenshot for: " + StringUtils.abbreviate(throwable.getMessage() == null
								? "<no message>"
								: throwable.getMessage(), 100);
					}
					BINARY_LOGGER_OPT.ifPresent(l -> l.info("RP_MESSAGE#FILE#{}#{}", screenshotFile.getPath(), msg));
				}
			} catch (Exception e) {
				log.info("Unable to make screenshot", e);
			}
		}
	}

	private void addScreenshot(Throwable throwable, String filePath) {
		List<String> paths;
		// Repeated screenshots for the same throwable are appended to one list.
		if (screenshots.containsKey(throwable)) {
			paths = screenshots.get(throwable);
		}else {
			paths = new ArrayList<>();
			screenshots.put(throwable, paths);
		}
		paths.add(filePath);
	}

	public Map<Throwable, List<String>> getAndPurgeStoredScreenshots() {
		// Returns a copy, then clears the live map, so each recorded path is handed out once per
		// call.
		Map<Throwable, List<String>> retMap = new LinkedHashMap<>(screenshots);
		screenshots.clear();
		return retMap;
	}

	public boolean hasScreenshots() {
		return !screenshots.isEmpty();
	}
}
