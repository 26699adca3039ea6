/*
 * Treats a container as a run of sections that share one asset layout and loops over their indexes
 * from zero. Subclasses say how to select a section, whether one exists and how to read or fill
 * it. The value holds one TestData per section, in index order.
 */
package com.belvodex.istf.webdriver.controls.composite.assets;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.NormalizeValueHelpers;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;

/**
 * A container of repeated sections of the same assets; its value is one test data per section.
 */
public abstract class AbstractMultiContainer extends AbstractContainer<List<TestData>, List<TestData>> {

    protected AbstractMultiContainer(BaseElement<?, ?> parent, By locator, Class<? extends MetaData> metaDataClass) {
        super(parent, locator, metaDataClass);
    }

    protected abstract void setSectionValue(int sectionIndex, TestData value);

    protected abstract TestData getSectionValue(int sectionIndex);

    protected abstract void selectSection(int sectionIndex);

    protected abstract boolean sectionExists(int sectionIndex);

    @Override
    protected void setRawValue(List<TestData> value) {
        // Fills sections 0 to size-1 in order, selecting each before filling it; sections past the
        // list are left as they are, and an empty list changes nothing.
        for (int i = 0; i < value.size(); i++) {
            selectSection(i);
            setSectionValue(i, value.get(i));
        }
    }

    @Override
    protected List<TestData> getRawValue() {
        List<TestData> value = new ArrayList<>();
        // Reads until the first index where sectionExists is false, so sections must be numbered
        // without gaps; three sections give indexes 0, 1 and 2.
        for (int i = 0; sectionExists(i); i++) {
            selectSection(i);
            value.add(getSectionValue(i));
        }
        return value;
    }

    @Override
    protected List<TestData> normalize(Object value) {
        // Accepts a collection of maps or TestData; any other non-null value throws
        // TestDataException.
        return NormalizeValueHelpers.testDataListValue(value);
    }

    @Override
    public TestData.Type testDataType() {
        return TestData.Type.LIST_TESTDATA;
    }

    @Override
    public AbstractMultiContainer applyConfiguration(String configurationName) {
        super.applyConfiguration(configurationName);
        return this;
    }
}
