/*
 * Lists the states a test outcome can take, each with a readable name returned by getName.
 */
package com.belvodex.istf.exec.core.context;

public enum TestOutcome {
    EMPTY("Empty"),
    RUNNING("Running"),
    SUCCESS("Success"),
    FAILED("Failed"),
    ERROR("Error"),
    SKIPPED("Skipped");

    private final String name;

    TestOutcome(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
