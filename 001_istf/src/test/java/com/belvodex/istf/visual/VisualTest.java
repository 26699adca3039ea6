/*
 * Drives the snapshot collector against the served form page and checks what each sample records,
 * both on disk and in its result. sampleForm names the method "VisualTest.form", types a text,
 * samples the name field and expects exactly one result. The first test calls it three times, so
 * the first run writes a reference snapshot and the later runs are compared with it. The second
 * test samples on a fresh thread with no browser and expects the failure to come back as an error
 * message with empty paths.
 */
package com.belvodex.istf.visual;

import com.belvodex.istf.webdriver.WebPages;
import com.belvodex.istf.webdriver.controls.TextBox;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class VisualTest {

    static {
        // These are set in a static block so they exist before any test touches
        // SnapshotCollector.INSTANCE.
        System.setProperty("visualtest.enabled", "true");
        System.setProperty("visualtest.snapshotdir", "target/visual/snapshots");
        System.setProperty("visualtest.sampledir", "target/visual/samples");
    }

    private static SampleResult sampleForm(String text) {
        SnapshotCollector.INSTANCE.methodStarted("VisualTest.form");
        WebPages.open("form.html");
        new TextBox(By.id("name")).setValue(text);
        SnapshotCollector.INSTANCE.sample().locators(By.id("name")).withLabel("name").go();
        List<SampleResult> results = SnapshotCollector.INSTANCE.getResults();
        // Each methodStarted call precedes one sample, and getResults must then hold only that
        // sample's result.
        assertEquals(results.size(), 1);
        return results.get(0);
    }

    @Test
    public void referenceThenSameThenChangedSample() throws Exception {
        // Deleting target/visual first means the first sample finds no snapshot, so it reports
        // "not available" and writes 000.png and 000.json as the reference.
        FileUtils.deleteDirectory(new File("target/visual"));
        SampleResult reference = sampleForm("Ann");
        assertEquals(reference.getErrorMessage(), Optional.of("Snapshot was not available for comparison"));
        assertTrue(new File("target/visual/snapshots/VisualTest/form/000.png").isFile());
        assertTrue(new File("target/visual/snapshots/VisualTest/form/000.json").isFile());

        SampleResult same = sampleForm("Ann");
        assertEquals(same.getErrorMessage(), Optional.empty());
        assertFalse(same.isHasDiff());
        assertTrue(same.getSnapshotMetaInfoPath().isPresent());

        // "Bob" differs from the reference text, so the sample must report a diff and write a
        // sample file.
        SampleResult changed = sampleForm("Bob");
        assertTrue(changed.isHasDiff());
        assertTrue(new File(changed.getSamplePath().get()).isFile());
    }

    @Test
    public void sampleWithoutBrowserFailsWithEmptyPaths() throws Exception {
        // The new thread opens no page, so the collector finds no browser. Assertion failures
        // inside the thread reach only the uncaught-exception handler, and the test checks
        // afterwards that it collected nothing.
        Thread thread = new Thread(() -> {
            SnapshotCollector.INSTANCE.methodStarted("VisualTest.noBrowser");
            SnapshotCollector.INSTANCE.sample().go();
            SampleResult failed = SnapshotCollector.INSTANCE.getResults().get(0);
            assertEquals(failed.getErrorMessage(), Optional.of("Browser was not initialized"));
            assertEquals(failed.getSamplePath().orElse("none"), "none");
            assertEquals(failed.getSnapshotPath(), Optional.empty());
        });
        List<Throwable> errors = new java.util.ArrayList<>();
        thread.setUncaughtExceptionHandler((t, e) -> errors.add(e));
        thread.start();
        thread.join();
        assertEquals(errors, List.of());
    }
}
