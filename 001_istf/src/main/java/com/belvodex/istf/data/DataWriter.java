/*
 * Groups test data by group path and hands each group, a map from collection name to that
 * collection's values, to the subclass's writeGroup, with start called once before the first group
 * and finish once after the last. The two hooks do nothing unless a subclass overrides them. An
 * IOException from a group stops the write as a TestDataException naming the group and targetPath.
 */
package com.belvodex.istf.data;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes test data to files: one group per group path, holding the data of each collection by its
 * collection name.
 */
public abstract class DataWriter {

    protected String targetPath;
    protected final boolean farrs;

    protected DataWriter(String targetPath, boolean farrs) {
        this.targetPath = targetPath;
        this.farrs = farrs;
    }

    public void write(Collection<? extends TestData> data) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (TestData td : data) {
            // LinkedHashMap keeps groups and collections in input order; two data with the same
            // group and collection leave only the later one's values.
            groups.computeIfAbsent(td.groupPath, g -> new LinkedHashMap<>()).put(td.collectionName, td.internalData);
        }
        start();
        for (Map.Entry<String, Map<String, Object>> group : groups.entrySet()) {
            try {
                writeGroup(group.getKey(), group.getValue());
            } catch (IOException e) {
                throw new TestDataException("Failed to write group " + group.getKey() + " to " + targetPath, e);
            }
        }
        finish();
    }

    protected void start() {
    }

    protected void finish() {
    }

    protected abstract void writeGroup(String groupName, Map<String, Object> group) throws IOException;

    /**
     * Throws TestDataException rather than ClassCastException; a null value fails too, since
     * isInstance is false for null.
     */
    protected static <T> T safeCast(Object value, Class<T> cls) {
        if (!cls.isInstance(value)) {
            throw new TestDataException(String.format("%s is not a %s", value, cls.getSimpleName()));
        }
        return cls.cast(value);
    }
}
