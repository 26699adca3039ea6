package com.belvodex.istf.exec.testng.config;

import com.belvodex.istf.exec.commons.config.PefConfigProperty;
import com.belvodex.istf.exec.commons.config.PefConfigSupport;

import java.util.Map;

/**
 * Catalogue of every key TestNgConfig reads, with its default.
 */
public enum TestNgConfigProperty implements PefConfigProperty {

    /**
     * Names the configuration file to load; a missing file is an empty configuration.
     */
    TESTNG_CONFIG_FILE("testng.conf.file", "istf-exec-testng.conf"),

    /**
     * If true the PEF tests start with the first suite instead of with the TestNG execution.
     */
    PEF_STARTS_WITH_ON_SUITE_START("pef.starts-with-on-suite-start", Boolean.FALSE.toString()),

    /**
     * The same key as the core's, so that both sides agree on priorities.
     */
    THREAD_LIMITER_ENABLE_PRIORITIES("thread-limiter.enable-priorities", Boolean.FALSE.toString()),

    /**
     * none, suite(s), test(s) or method(s); the suite parameter of the same name wins.
     */
    TIMESHIFT_SCENARIO_MODE("timeshift-scenario-mode", null),
    ;

    private final String propertyName;
    private final String defaultValue;

    TestNgConfigProperty(final String propertyName, final String defaultValue) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    public static Map<String, PefConfigProperty> getValuesMap() {
        return VALUES_MAP;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    private static final Map<String, PefConfigProperty> VALUES_MAP = PefConfigSupport.createConfigPropertiesMap(TestNgConfigProperty.class, values());
}
