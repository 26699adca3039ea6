package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.config.HasConfiguration;
import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.data.TestData;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.utils.meters.WaitMeters;
import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * A control on a page, found by its locator within its parent (or the page) each time it is used.
 *
 * @param <I> the type of the values it is set to
 * @param <O> the type of the values it gives
 */
public abstract class BaseElement<I, O> implements Named, HasConfiguration {

    /**
     * How long, in milliseconds, a control may take to become visible and enabled
     * (webdriver.timeout, 10000).
     */
    protected static final long WAIT_TIMEOUT = PropertyProvider.getProperty("webdriver.timeout", 10000L);
    private static final String PAGE_LOAD_METER = "PAGE_LOAD";

    static {
        WaitMeters.register(PAGE_LOAD_METER);
    }

    protected BaseElement<?, ?> parent;
    protected By locator;
    protected Waiter waiter;
    protected String name;
    private StaticElement warning;
    private BaseElement<?, ?> requiredLabel;

    protected BaseElement(By locator, Waiter waiter) {
        this(null, locator, waiter);
    }

    protected BaseElement(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        this.parent = parent;
        this.locator = locator;
        this.waiter = waiter;
        this.name = getClass().getSimpleName() + " " + locator;
    }

    protected abstract void setRawValue(I value);

    protected abstract O getRawValue();

    /**
     * Converts a loose value, e.g. a test data string, to the type of this control's values.
     */
    protected abstract O normalize(Object value);

    public abstract TestData.Type testDataType();

    public void setValue(I value) {
        try {
            ensureInteractive();
            setRawValue(value);
        } catch (Exception e) {
            throw new IstfException(buildSetValueErrorMessage(value, e), e);
        }
    }

    public O getValue() {
        ensureVisible();
        return getRawValue();
    }

    protected String buildSetValueErrorMessage(I value, Exception exception) {
        return String.format("Cannot set value of %1$s %2$s to '%3$s'", getTypeName(), this, value);
    }

    /**
     * Sets the value that the test data holds under this control's name, if it holds one.
     */
    @SuppressWarnings("unchecked")
    public void fill(TestData td) {
        if (td.containsKey(name)) {
            setValue((I) td.getValue(testDataType(), name));
        }
    }

    public WebElement getWebElement() {
        return parent == null ? BrowserController.get().driver().findElement(locator) : parent.getWebElement().findElement(locator);
    }

    public boolean isPresent() {
        try {
            getWebElement();
            return true;
        } catch (NoSuchElementException | StaleElementReferenceException e) {
            return false;
        }
    }

    public boolean isVisible() {
        try {
            return getWebElement().isDisplayed();
        } catch (NoSuchElementException | StaleElementReferenceException e) {
            return false;
        }
    }

    public boolean isEnabled() {
        return getWebElement().isEnabled();
    }

    /**
     * @return true when the container of this control shows it as required
     */
    public boolean isRequired() {
        return requiredLabel != null && requiredLabel.isPresent();
    }

    /**
     * @return the warning the container of this control shows for it
     */
    public Optional<String> getWarning() {
        return warning != null && warning.isPresent() ? Optional.of(warning.getValue()) : Optional.empty();
    }

    public void setWarningElement(StaticElement warning) {
        this.warning = warning;
    }

    public void setRequiredLabel(BaseElement<?, ?> requiredLabel) {
        this.requiredLabel = requiredLabel;
    }

    public BaseElement<?, ?> getParent() {
        return parent;
    }

    protected void click() {
        click(waiter);
    }

    protected void click(Waiter waiter) {
        ensureInteractive();
        getWebElement().click();
        waitForPageUpdate(waiter);
    }

    /**
     * Waits until the control is visible, at most {@link #WAIT_TIMEOUT} ms.
     */
    protected void ensureVisible() {
        waitUntil(this::isVisible, "visible");
    }

    /**
     * Waits until the control is visible and enabled.
     */
    protected void ensureInteractive() {
        ensureVisible();
        waitUntil(this::isEnabled, "enabled");
    }

    private void waitUntil(BooleanSupplier condition, String state) {
        try {
            new WebDriverWait(BrowserController.get().driver(), WAIT_TIMEOUT / 1000L, Waiters.pollingInterval).until(d -> condition.getAsBoolean());
        } catch (Exception e) {
            throw new IstfException(String.format("%1$s %2$s is not %3$s", getTypeName(), this, state), e);
        }
    }

    public void waitForPageUpdate() {
        waitForPageUpdate(waiter);
    }

    /**
     * Runs the waiter, measured as PAGE_LOAD.
     */
    private static void waitForPageUpdate(Waiter waiter) {
        WaitMeters.activate(PAGE_LOAD_METER);
        waiter.go();
        WaitMeters.capture(PAGE_LOAD_METER);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return getClass().getSimpleName();
    }

    @Override
    public BaseElement<I, O> applyConfiguration(String configurationName) {
        return this;
    }

    @Override
    public String toString() {
        return "'" + name + "'" + (parent == null ? "" : " in " + parent);
    }
}
