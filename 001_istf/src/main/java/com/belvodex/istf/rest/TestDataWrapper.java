package com.belvodex.istf.rest;

import com.belvodex.istf.data.TestData;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.Version;

/**
 * Lets FreeMarker templates read test data: its keys become variables, its lists sequences and its
 * nested data hashes, e.g. {@code ${order.id}} or {@code <#list items as item>}.
 */
public class TestDataWrapper extends DefaultObjectWrapper {

    public TestDataWrapper(Version incompatibleImprovements) {
        super(incompatibleImprovements);
    }

    @Override
    protected TemplateModel handleUnknownType(Object obj) throws TemplateModelException {
        return obj instanceof TestData ? wrap(((TestData) obj).asMap()) : super.handleUnknownType(obj);
    }
}
