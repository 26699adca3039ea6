/*
 * Holds test data taken from an in-memory map, with empty group path and collection name passed to
 * TestData; copies made by spawn() keep this provider's groupPath and collectionName.
 */
package com.belvodex.istf.data.impl;

import com.belvodex.istf.data.TestData;

import java.util.Map;

/**
 * Simple data provider implementation
 */
public class SimpleDataProvider extends TestData {

    public SimpleDataProvider() {
        super("", "");
    }

    @SuppressWarnings("unchecked")
    public SimpleDataProvider(Map<String, ? extends Object> rawData) {
        this();
        internalData = (Map) stringify(rawData);
    }

    @Override
    protected TestData spawn(String groupPath, String collectionName) {
        // Any request for linked data from another group or collection fails here with
        // UnsupportedOperationException naming the subclass.
        throw new UnsupportedOperationException("Linked data is not allowed in " + getClass().getSimpleName());
    }

    @Override
    protected TestData spawn() {
        SimpleDataProvider td = new SimpleDataProvider();
        td.groupPath = groupPath;
        td.collectionName = collectionName;
        return td;
    }
}
