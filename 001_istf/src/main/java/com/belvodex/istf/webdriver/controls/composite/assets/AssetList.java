/*
 * A single form whose value is a TestData keyed by asset label. Getting reads every asset in
 * registration order into a SimpleDataProvider; setting passes the whole TestData to each asset's
 * fill. getPartialValue reads only the labels that the expected data contains.
 */
package com.belvodex.istf.webdriver.controls.composite.assets;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.NormalizeValueHelpers;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.MetaData;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.By;

/**
 * A form: its value is a test data of each asset's value by the asset's label; setting it fills
 * each asset whose label the test data holds.
 */
public class AssetList extends AbstractContainer<TestData, TestData> {

    public AssetList(By locator, Class<? extends MetaData> metaDataClass) {
        this(null, locator, metaDataClass);
    }

    public AssetList(BaseElement<?, ?> parent, By locator, Class<? extends MetaData> metaDataClass) {
        super(parent, locator, metaDataClass);
    }

    @Override
    protected void setRawValue(TestData value) {
        // Each asset receives the whole TestData rather than its own entry and fills itself from
        // it.
        getAssets().values().forEach(asset -> asset.fill(value));
    }

    @Override
    protected TestData getRawValue() {
        Map<String, Object> values = new LinkedHashMap<>();
        // Reads every asset, read-only ones included, keyed by label in registration order.
        getAssets().forEach((label, asset) -> values.put(label, asset.getValue()));
        return new SimpleDataProvider(values);
    }

    /**
     * @return the values of the assets whose labels the expected data holds
     */
    public TestData getPartialValue(TestData expected) {
        Map<String, Object> values = new LinkedHashMap<>();
        getAssets().forEach((label, asset) -> {
            // Assets absent from expected are not read from the page; with assets Name and Age,
            // expected data holding only Name yields only Name's value.
            if (expected.containsKey(label)) {
                values.put(label, asset.getValue());
            }
        });
        return new SimpleDataProvider(values);
    }

    @Override
    protected TestData normalize(Object value) {
        // A Map becomes a SimpleDataProvider and a TestData passes through; null stays null.
        return NormalizeValueHelpers.testDataValue(value);
    }

    @Override
    public TestData.Type testDataType() {
        return TestData.Type.TESTDATA;
    }

    @Override
    public AssetList applyConfiguration(String configurationName) {
        super.applyConfiguration(configurationName);
        return this;
    }
}
