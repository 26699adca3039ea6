/*
 * Lists the test data file formats, each with the file extension that getExtension returns.
 */
package com.belvodex.istf.data;

/**
 * File formats of test data.
 */
public enum DataFormat {
    JSON("json"), YAML("yaml"), XLS("xls");

    private final String extension;

    DataFormat(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
