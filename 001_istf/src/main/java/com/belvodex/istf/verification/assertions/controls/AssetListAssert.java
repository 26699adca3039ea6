/*
 * Checks an asset list against TestData, either as one partial value covering the expected keys or
 * one asset at a time, with the expected value looked up by descriptor label.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.composite.assets.AssetList;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.AssetDescriptor;
import com.google.common.collect.MapDifference;

import java.util.Objects;

public class AssetListAssert extends AbstractBaseElementAssert<AssetListAssert, TestData, AssetList> {

    /**
     * The public constructor fixes the self type; the protected one lets subclasses pass theirs.
     */
    public AssetListAssert(AssetList actual) {
        super(actual, AssetListAssert.class);
    }

    protected AssetListAssert(AssetList actual, Class<?> selfType) {
        super(actual, selfType);
    }

    public AssetListAssert hasPartialValue(TestData expectedValue) {
        // Only the entries named by expectedValue are read from the list, and then diffed; any
        // missing, extra or changed entry fails, and the MapDifference is shown.
        TestData actualValue = getActual().getPartialValue(expectedValue);
        MapDifference<String, Object> diff = expectedValue.diff(actualValue);
        if (!diff.areEqual()) {
            failWithMessage("Checked partial value of asset list %1$s; found differences: <%2$s>", getActual(), diff);
        }
        return getSelf();
    }

    public <C extends BaseElement<?, ?>> AssetListAssert hasAssetWithValueFrom(AssetDescriptor<C> ad, TestData td) {
        C asset = getActual().getAsset(ad);
        // The expected value is looked up by the asset's test data type and the descriptor label;
        // Objects.equals lets two nulls pass.
        Object expectedValue = td.getValue(asset.testDataType(), ad.getLabel());
        Object actualValue = asset.getValue();
        if (!Objects.equals(expectedValue, actualValue)) {
            failWithMessage("Checked value of asset %1$s; expected: <%2$s>, actual: <%3$s>", ad.getLabel(), expectedValue, actualValue);
        }
        return getSelf();
    }

}
