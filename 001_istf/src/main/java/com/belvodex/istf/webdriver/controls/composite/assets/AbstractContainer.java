/*
 * Builds a composite control from named child controls (assets) declared by a MetaData class,
 * creating them by reflection the first time any asset is requested. Each asset's locator comes
 * from an XPath template with the label inserted as an escaped literal, plus a suffix chosen by
 * control class. Each asset also gets a warning element and a required-label element built from
 * their own templates. Assets are kept in registration order, and a configuration name set on the
 * container reaches both existing and later assets.
 */
package com.belvodex.istf.webdriver.controls.composite.assets;

import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.Button;
import com.belvodex.istf.webdriver.controls.CheckBox;
import com.belvodex.istf.webdriver.controls.ComboBox;
import com.belvodex.istf.webdriver.controls.FileUpload;
import com.belvodex.istf.webdriver.controls.Link;
import com.belvodex.istf.webdriver.controls.ListBox;
import com.belvodex.istf.webdriver.controls.RadioButton;
import com.belvodex.istf.webdriver.controls.RadioGroup;
import com.belvodex.istf.webdriver.controls.StaticElement;
import com.belvodex.istf.webdriver.controls.TextBox;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.AssetDescriptor;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.MetaData;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.support.pagefactory.ByChained;
import org.openqa.selenium.support.ui.Quotes;

/**
 * A control made of controls (assets), each found by its label through the locator templates
 * below, where %1$s is the label as an XPath literal. By default an asset is the element that
 * holds a {@code <label>} of that text, and the control is found inside it by its class's suffix
 * in {@link #assetControls}.
 */
public abstract class AbstractContainer<I, O> extends BaseElement<I, O> {

    protected Class<? extends MetaData> metaDataClass;
    /**
     * Guards the lazy registration; it is set before the loop runs, so registration is attempted
     * at most once per container.
     */
    protected boolean metaDataRegistered;
    protected String assetLocator = "//*[label[normalize-space(.)=%1$s]]";
    protected String warningLocator = "//*[label[normalize-space(.)=%1$s]]//*[contains(@class,'warning')]";
    protected String requiredLabelLocator = "//label[normalize-space(.)=%1$s][contains(@class,'required')]";
    /**
     * Suffix appended to the asset template by control class; an empty or absent suffix locates
     * the labelled wrapper element itself.
     */
    protected Map<Class<? extends BaseElement<?, ?>>, String> assetControls = new HashMap<>();
    /**
     * Insertion order is registration order, which AssetList follows when filling and reading;
     * registering a label again replaces the earlier control.
     */
    private final Map<String, BaseElement<?, ?>> assets = new LinkedHashMap<>();
    private final Map<String, StaticElement> warnings = new HashMap<>();
    /**
     * Null until applyConfiguration is called; from then on addAsset applies it to each new asset.
     */
    private String configurationName;

    protected AbstractContainer(BaseElement<?, ?> parent, By locator, Class<? extends MetaData> metaDataClass) {
        // The container is given Waiters.NONE; each asset gets the waiter from its own descriptor
        // instead.
        super(parent, locator, Waiters.NONE);
        this.metaDataClass = metaDataClass;
        assetControls.put(TextBox.class, "//input");
        // ComboBox and ListBox share the //select suffix, so the control class, not the locator,
        // decides how the select is driven.
        assetControls.put(ComboBox.class, "//select");
        assetControls.put(ListBox.class, "//select");
        assetControls.put(CheckBox.class, "//input[@type='checkbox']");
        assetControls.put(RadioButton.class, "//input[@type='radio']");
        assetControls.put(FileUpload.class, "//input[@type='file']");
        // An empty suffix locates the whole labelled element, which holds every radio input of a
        // group or the text to read.
        assetControls.put(RadioGroup.class, "");
        assetControls.put(StaticElement.class, "");
        assetControls.put(Button.class, "//button");
        assetControls.put(Link.class, "//a");
    }

    /**
     * Registers the assets of the meta data class, once, when they are first needed.
     */
    protected void registerMetaData() {
        if (!metaDataRegistered) {
            metaDataRegistered = true;
            for (AssetDescriptor<?> ad : MetaData.getAssets(metaDataClass)) {
                registerAsset(ad.getLabel(), ad.getControlClass(), ad.getWaiter(), ad.getMetaClass(), ad.hasParent(), ad.getLocator(), ad.isChained());
            }
        }
    }

    protected void registerAsset(String assetName, Class<? extends BaseElement<?, ?>> controlClass, Waiter waiter,
            Class<? extends MetaData> metaClass, boolean hasParent, By assetLocator, boolean isChained) {
        // Three cases: without an own locator one is built from the label and class; a chained
        // locator is searched inside the labelled wrapper, found through StaticElement's empty
        // suffix; otherwise the own locator is used as given.
        By controlLocator = assetLocator == null ? buildControlLocator(assetName, controlClass, hasParent)
                : isChained ? new ByChained(buildControlLocator(assetName, StaticElement.class, hasParent), assetLocator) : assetLocator;
        // A null parent makes the control search from the page root, matching locators built
        // without the leading dot.
        BaseElement<?, ?> parentElement = hasParent ? this : null;
        BaseElement<?, ?> control;
        try {
            // The control class needs a public constructor taking (BaseElement, By, Waiter), or
            // (BaseElement, By, Class) when it has nested meta data, in which case the waiter is
            // not passed; a missing constructor becomes an IstfException.
            control = metaClass == null
                    ? controlClass.getConstructor(BaseElement.class, By.class, Waiter.class).newInstance(parentElement, controlLocator, waiter)
                    : controlClass.getConstructor(BaseElement.class, By.class, Class.class).newInstance(parentElement, controlLocator, metaClass);
        } catch (ReflectiveOperationException e) {
            throw new IstfException("Cannot create asset '" + assetName + "' of " + controlClass, e);
        }
        control.setName(assetName);
        String prefix = hasParent ? "." : "";
        StaticElement warning = new StaticElement(parentElement, By.xpath(prefix + String.format(warningLocator, Quotes.escape(assetName))));
        control.setWarningElement(warning);
        control.setRequiredLabel(new StaticElement(parentElement, By.xpath(prefix + String.format(requiredLabelLocator, Quotes.escape(assetName)))));
        // Kept by label so getWarning can return the warning without going through the control.
        warnings.put(assetName, warning);
        addAsset(control);
    }

    public void addAsset(BaseElement<?, ?> control) {
        // An asset added after applyConfiguration receives the same configuration name.
        if (configurationName != null) {
            control.applyConfiguration(configurationName);
        }
        assets.put(control.getName(), control);
    }

    protected By buildControlLocator(String assetName, Class<? extends BaseElement<?, ?>> controlClass, boolean hasParent) {
        return ByT.xpath((hasParent ? "." : "") + assetLocator + assetControls.getOrDefault(controlClass, ""))
                .format(Quotes.escape(assetName));
    }

    /**
     * Locators are built only when assets are registered, so this affects only assets registered
     * after the call.
     */
    public void overrideLocators(String assetLocator, String warningLocator, String requiredLabelLocator) {
        this.assetLocator = assetLocator;
        this.warningLocator = warningLocator;
        this.requiredLabelLocator = requiredLabelLocator;
    }

    protected Map<String, BaseElement<?, ?>> getAssets() {
        // Every asset accessor comes through here, so the first read triggers registration of the
        // meta data.
        registerMetaData();
        return assets;
    }

    public Set<String> getAssetNames() {
        return getAssets().keySet();
    }

    public BaseElement<?, ?> getAsset(String assetName) {
        BaseElement<?, ?> asset = getAssets().get(assetName);
        if (asset == null) {
            throw new IstfException(String.format("%1$s has no asset '%2$s'", this, assetName));
        }
        return asset;
    }

    public <C extends BaseElement<?, ?>> C getAsset(String assetName, Class<C> controlClass) {
        // Class.cast throws ClassCastException when the asset belongs to another control class.
        return controlClass.cast(getAsset(assetName));
    }

    public <C extends BaseElement<?, ?>> C getAsset(AssetDescriptor<C> assetDesc) {
        return getAsset(assetDesc.getLabel(), assetDesc.getControlClass());
    }

    public StaticElement getWarning(String assetName) {
        // Called only for its check: an unknown label throws here instead of returning a null
        // warning.
        getAsset(assetName);
        return warnings.get(assetName);
    }

    public StaticElement getWarning(AssetDescriptor<?> assetDesc) {
        return getWarning(assetDesc.getLabel());
    }

    /**
     * Applies the configuration to the container and to each asset, also to those registered
     * later.
     */
    @Override
    public AbstractContainer<I, O> applyConfiguration(String configurationName) {
        // Stored first so that assets registered later get the name through addAsset; the loop
        // covers only assets already registered.
        this.configurationName = configurationName;
        assets.values().forEach(asset -> asset.applyConfiguration(configurationName));
        return this;
    }
}
