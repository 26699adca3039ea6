package com.belvodex.istf.webdriver.controls.composite.assets.metadata;

import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

/**
 * An asset of a {@link MetaData} class: the label that names it on the page and the control it is.
 *
 * @param <C> the control class
 */
public class AssetDescriptor<C extends BaseElement<?, ?>> {

    private final String label;
    private final Class<C> controlClass;
    private final Waiter waiter;
    private final Class<? extends MetaData> metaClass;
    private final boolean hasParent;
    private final By locator;
    private final boolean isChained;

    /**
     * An asset found by its label inside the container.
     */
    public AssetDescriptor(String label, Class<C> controlClass) {
        this(label, controlClass, Waiters.DEFAULT, null, true, null, false);
    }

    /**
     * @param metaClass the assets of a control that is an asset list itself
     * @param hasParent the control is looked for inside the container, else in the whole page
     * @param locator   the control's own locator instead of the one made from the label
     * @param isChained the locator is looked for inside the asset found by the label
     */
    public AssetDescriptor(String label, Class<C> controlClass, Waiter waiter, Class<? extends MetaData> metaClass,
            boolean hasParent, By locator, boolean isChained) {
        this.label = label;
        this.controlClass = controlClass;
        this.waiter = waiter;
        this.metaClass = metaClass;
        this.hasParent = hasParent;
        this.locator = locator;
        this.isChained = isChained;
    }

    public String getLabel() {
        return label;
    }

    public Class<C> getControlClass() {
        return controlClass;
    }

    public Waiter getWaiter() {
        return waiter;
    }

    public Class<? extends MetaData> getMetaClass() {
        return metaClass;
    }

    public boolean hasParent() {
        return hasParent;
    }

    public By getLocator() {
        return locator;
    }

    public boolean isChained() {
        return isChained;
    }
}
