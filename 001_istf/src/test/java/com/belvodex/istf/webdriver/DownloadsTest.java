/*
 * Checks that a file downloaded from the served form page is found by a name pattern, copied into
 * a target directory and read back as the expected CSV text. RemoteDownloadsTest runs the same
 * check through a hub.
 */
package com.belvodex.istf.webdriver;

import com.belvodex.istf.webdriver.controls.Link;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class DownloadsTest {

    /**
     * Clicks the page's download link and takes the file the browser saved.
     */
    static void downloadsTheReport() throws Exception {
        // Clearing target/downloads first keeps a report left by an earlier run from matching
        // "report*.csv".
        FileUtils.deleteDirectory(new File("target/downloads"));
        WebPages.open("form.html");
        new Link(By.id("report")).click();
        Optional<File> file = Downloads.getFile("report*.csv", "target/received");
        assertTrue(file.isPresent());
        assertEquals(FileUtils.readFileToString(file.get(), StandardCharsets.UTF_8), "id,total\n1,10\n");
        assertTrue(Downloads.listFiles().contains("report.csv"), Downloads.listFiles().toString());
    }

    @Test
    public void fileDownloadedByTheLocalBrowserIsTaken() throws Exception {
        downloadsTheReport();
    }
}
