package com.belvodex.istf.utils.teststorage.scenario;

import com.belvodex.istf.webdriver.BrowserController;

import org.testng.annotations.Test;

/**
 * A test class whose @Test sits on the class, using a browser of a recording hub.
 */
@Test
public class MergedScenario {

    public void usesTheBrowser() {
        BrowserController.get().driver().get("data:text/html,<h1>Recorded</h1>");
    }
}
