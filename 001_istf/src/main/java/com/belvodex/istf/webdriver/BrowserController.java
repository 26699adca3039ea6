/*
 * Gives each thread one WebDriver, held in the ThreadLocal current. get creates it on first call,
 * timing only the creation under a registered meter. It also adds the controller to the shared
 * list all, which a shutdown hook walks to quit every browser, and records the new session id.
 * createDriver builds ChromeOptions from properties and starts either a local ChromeDriver or a
 * RemoteWebDriver at the hub. The stored session ids accumulate per thread until
 * resetSessionIdStorage.
 */
package com.belvodex.istf.webdriver;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.utils.meters.WaitMeters;
import com.belvodex.istf.webdriver.video.VideoService;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The browser of the current thread, started on first use and quit when the JVM ends.
 * <ul>
 * <li>webdriver.hub.url: blank for a local Chrome or Chromium, else the remote hub (e.g. Selenoid)</li>
 * <li>webdriver.chrome.binary, webdriver.chrome.driver: the local browser and its driver</li>
 * <li>webdriver.headless (true), webdriver.pageloadtimeout (ms, 60000)</li>
 * <li>test.downloadfiles.location: the browser's download folder</li>
 * </ul>
 */
public final class BrowserController {

    private static final Logger log = LoggerFactory.getLogger(BrowserController.class);
    /**
     * Registered in the static block, because WaitMeters ignores names that were never registered.
     */
    private static final String GET_BROWSER_METER = "PEF.GET_BROWSER";
    private static final ThreadLocal<BrowserController> current = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> storedSessionIds = ThreadLocal.withInitial(ArrayList::new);
    /**
     * A copy-on-write list lets threads add controllers while the shutdown hook iterates.
     */
    private static final List<BrowserController> all = new CopyOnWriteArrayList<>();

    static {
        WaitMeters.register(GET_BROWSER_METER);
        // Quits each browser created by any thread, whether or not that thread still uses it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> all.forEach(bc -> bc.driver.quit())));
    }

    private final WebDriver driver;

    private BrowserController(WebDriver driver) {
        this.driver = driver;
    }

    public static BrowserController get() {
        BrowserController controller = current.get();
        if (controller == null) {
            WaitMeters.activate(GET_BROWSER_METER);
            controller = new BrowserController(createDriver());
            WaitMeters.capture(GET_BROWSER_METER);
            current.set(controller);
            all.add(controller);
            // The new browser's session id is added to this thread's list of started sessions.
            getSessionId().ifPresent(storedSessionIds.get()::add);
        }
        return controller;
    }

    public static boolean isInitialized() {
        return current.get() != null;
    }

    public static Optional<String> getSessionId() {
        BrowserController controller = current.get();
        // The cast holds for both kinds of driver, since ChromeDriver is itself a RemoteWebDriver.
        // A session id of null gives an empty result.
        return controller == null ? Optional.empty()
                : Optional.ofNullable(((RemoteWebDriver) controller.driver).getSessionId()).map(Object::toString);
    }

    /**
     * @return the ids of the sessions the thread has started since the last reset
     */
    public static List<String> getStoredSessionIds() {
        // A copy, so callers cannot change the thread's stored list.
        return new ArrayList<>(storedSessionIds.get());
    }

    public static void resetSessionIdStorage() {
        storedSessionIds.get().clear();
        // After the clear, the open browser's id is put back so it stays listed. No browser is
        // started when none is open.
        getSessionId().ifPresent(storedSessionIds.get()::add);
    }

    public WebDriver driver() {
        return driver;
    }

    public Actions getActions() {
        // A new Actions each call, so no pending action chain is shared between callers.
        return new Actions(driver);
    }

    public Object executeScript(String script, Object... args) {
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }

    private static WebDriver createDriver() {
        ChromeOptions options = new ChromeOptions();
        // Headless unless webdriver.headless is set to false.
        if (PropertyProvider.getProperty("webdriver.headless", true)) {
            options.addArguments("--headless");
        }
        options.addArguments("--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--remote-allow-origins=*",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");
        String binary = PropertyProvider.getProperty("webdriver.chrome.binary");
        if (StringUtils.isNotBlank(binary)) {
            options.setBinary(binary);
        }
        String downloads = PropertyProvider.getProperty("test.downloadfiles.location");
        if (StringUtils.isNotBlank(downloads)) {
            Map<String, Object> prefs = new HashMap<>();
            // Resolved against the JVM working directory, so a relative property value still gives
            // Chrome a full path.
            prefs.put("download.default_directory", new File(downloads).getAbsolutePath());
            prefs.put("download.prompt_for_download", false);
            options.setExperimentalOption("prefs", prefs);
        }
        String hub = PropertyProvider.getProperty("webdriver.hub.url");
        WebDriver driver;
        try {
            if (StringUtils.isBlank(hub)) {
                String chromeDriver = PropertyProvider.getProperty("webdriver.chrome.driver");
                if (StringUtils.isNotBlank(chromeDriver)) {
                    // The system property tells the local ChromeDriver service where the driver
                    // executable is.
                    System.setProperty("webdriver.chrome.driver", chromeDriver);
                }
                driver = new ChromeDriver(options);
            } else {
                Map<String, Object> selenoid = new HashMap<>();
                // Video recording on the hub follows VideoService.isVideoRecordingEnabled().
                selenoid.put("enableVideo", VideoService.isVideoRecordingEnabled());
                options.setCapability("selenoid:options", selenoid);
                driver = new RemoteWebDriver(new URL(hub), options);
            }
        } catch (Exception e) {
            // Any start failure, including a malformed hub URL, is wrapped; the hub is named only
            // for remote starts.
            throw new IstfException("Cannot start the browser" + (StringUtils.isBlank(hub) ? "" : " at " + hub), e);
        }
        // The page load timeout comes from webdriver.pageloadtimeout in milliseconds, 60000 by
        // default.
        driver.manage().timeouts().pageLoadTimeout(Duration.ofMillis(PropertyProvider.getProperty("webdriver.pageloadtimeout", 60000L)));
        log.info("Browser session {} started", ((RemoteWebDriver) driver).getSessionId());
        return driver;
    }
}
