/*
 * Drives a file input element. It is set by typing the absolute path of an existing file, then
 * waiting for the page to update. It is read back from the value attribute as a string. Test data
 * supplies the path as text.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.io.File;

import org.openqa.selenium.By;

public class FileUpload extends BaseElement<File, String> implements HighlightableElement {

    public FileUpload(By locator) {
        super(locator, Waiters.DEFAULT);
    }

    public FileUpload(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    public FileUpload(BaseElement<?, ?> parent, By locator) {
        super(parent, locator, Waiters.DEFAULT);
    }

    public FileUpload(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    @Override
    public TestData.Type testDataType() {
        return TestData.Type.STRING;
    }

    @Override
    protected String normalize(Object rawValue) {
        return NormalizeValueHelpers.stringValue(rawValue);
    }

    @Override
    protected void setRawValue(File value) {
        // A missing file raises an exception before the page is touched.
        if (value.exists()) {
            // WebDriver fills a file input by sending the path as keystrokes.
            getWebElement().sendKeys(value.getAbsolutePath());
            waitForPageUpdate();
        } else {
            throw new RuntimeException("File " + value + " does not exist!");
        }
    }

    @Override
    protected String getRawValue() {
        return getWebElement().getAttribute("value");
    }

    @Override
    public void fill(TestData td) {
        if (td.containsKey(name)) {
            // A relative path in test data is resolved against the working directory when
            // getAbsolutePath is called.
            setValue(new File(td.getValue(name)));
        }
    }
}
