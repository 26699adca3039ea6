/*
 * Exercises the hard, soft and timed assertions and the screenshot makers against the served form
 * page. Each test starts from a freshly opened form.html with the manager's stored screenshots
 * purged. Hard assertions throw AssertionError on the first mismatch. assertSoftly gathers soft
 * failures into one CustomSoftAssertionError. TimedOps returns the call's value, or fails when the
 * call overran its limit.
 */
package com.belvodex.istf.webdriver;

import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.utils.screenshots.ScreenshotManager;
import com.belvodex.istf.utils.screenshots.impl.ScrollingScreenshotMaker;
import com.belvodex.istf.verification.CustomSoftAssertionError;
import com.belvodex.istf.verification.CustomSoftAssertions;
import com.belvodex.istf.verification.TimedOps;
import com.belvodex.istf.webdriver.controls.ComboBox;
import com.belvodex.istf.webdriver.controls.StaticElement;
import com.belvodex.istf.webdriver.controls.TextBox;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.openqa.selenium.By;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static com.belvodex.istf.verification.CustomAssertions.assertThat;
import static org.testng.Assert.*;

public class VerificationTest {

    private final TextBox name = new TextBox(By.id("name"));
    private final ComboBox color = new ComboBox(By.id("color"));

    @BeforeMethod
    public void openPage() {
        WebPages.open("form.html");
        // Purging here drops screenshots left by a previous test, because the soft-assertion test
        // counts exactly two.
        ScreenshotManager.getInstance().getAndPurgeStoredScreenshots();
    }

    @Test
    public void controlAndDataAssertionsPassAndFail() {
        name.setValue("Ann");
        assertThat(name).hasValue("Ann").valueContains("An").isPresent().isEnabled();
        assertThat(color).hasOptions("Red", "Green", "Blue").hasValue("Red");
        assertThat(new StaticElement(By.id("missing"))).isAbsent();
        AssertionError e = expectThrows(AssertionError.class, () -> assertThat(name).hasValue("Bob"));
        assertTrue(e.getMessage().contains("Bob"), e.getMessage());
        // The string "1" and the integer 1 under the same key must count as the same data, while 2
        // must not.
        assertThat(new SimpleDataProvider(Map.of("a", "1"))).hasKeys("a").isSameAs(new SimpleDataProvider(Map.of("a", 1)));
        expectThrows(AssertionError.class, () -> assertThat(new SimpleDataProvider(Map.of("a", "1"))).isSameAs(new SimpleDataProvider(Map.of("a", 2))));
    }

    @Test
    public void softAssertionsCollectFailuresWithAScreenshotEach() {
        // Three soft checks run. The untouched name box fails "x", color defaults to Red so that
        // check passes, and "y" fails, which gives two errors.
        CustomSoftAssertionError e = expectThrows(CustomSoftAssertionError.class, () -> CustomSoftAssertions.assertSoftly(softly -> {
            softly.assertThat(name).hasValue("x");
            softly.assertThat(color).hasValue("Red");
            softly.assertThat(color).hasValue("y");
        }));
        assertEquals(e.getErrors().size(), 2);
        assertTrue(e.getMessage().startsWith("The following 2 soft assertions failed:"), e.getMessage());
        // Stored screenshots are keyed by the failing throwable, one entry per failed soft check,
        // and the first path of each entry must exist.
        Map<Throwable, List<String>> screenshots = ScreenshotManager.getInstance().getAndPurgeStoredScreenshots();
        assertEquals(screenshots.size(), 2);
        screenshots.values().forEach(files -> assertTrue(new File(files.get(0)).isFile(), files.toString()));
    }

    @Test
    public void timedOperationsFailWhenTooSlow() {
        // The supplier's result passes through unchanged: the untouched name box reads as an empty
        // string.
        assertEquals(TimedOps.shouldCompleteIn(Duration.ofSeconds(5), () -> name.getValue()), "");
        AssertionError e = expectThrows(AssertionError.class,
                () -> TimedOps.shouldCompleteIn(Duration.ofMillis(50), "sleeping", () -> Thread.sleep(200)));
        // The message shows the 50 ms limit padded to three digits, followed by the given
        // description.
        assertTrue(e.getMessage().startsWith("Expected sleeping to complete in 050 ms"), e.getMessage());
    }

    @Test
    public void screenshotMakersWritePngFiles() throws Exception {
        ScreenshotManager.getInstance().makeScreenshot("basic");
        // A screenshot made outside any failure is stored under a null key.
        File basic = new File(ScreenshotManager.getInstance().getAndPurgeStoredScreenshots().get(null).get(0));
        BufferedImage viewport = ImageIO.read(basic);
        assertTrue(basic.getPath().startsWith(new File("target/LOG").getAbsolutePath()), basic.getPath());

        File scrolled = new File("target/LOG/scrolling.png");
        assertTrue(new ScrollingScreenshotMaker().capture(scrolled));
        BufferedImage page = ImageIO.read(scrolled);
        assertEquals(page.getWidth(), viewport.getWidth());
        // The scrolling capture keeps the viewport's width but must be taller than the viewport,
        // so it covers more than one screen.
        assertTrue(page.getHeight() > viewport.getHeight(), page.getHeight() + " <= " + viewport.getHeight());
    }
}
