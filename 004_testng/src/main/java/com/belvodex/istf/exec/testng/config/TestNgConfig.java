package com.belvodex.istf.exec.testng.config;

import com.belvodex.istf.exec.commons.config.PefConfig;
import com.belvodex.istf.exec.commons.config.PefConfigSupport;
import com.belvodex.istf.exec.commons.config.TypesafeConfigSupport;
import com.typesafe.config.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurations needed for istf-exec-testng, read as CoreConfig reads the core's.
 */
public final class TestNgConfig implements PefConfig {

    private static final Logger log = LoggerFactory.getLogger(TestNgConfig.class);

    private static final TestNgConfig instance = PefConfigSupport.createConfig(TestNgConfig.class);

    private final boolean pefStartsWithOnSuiteStart;
    private final boolean threadLimiterEnablePriorities;
    private final String timeshiftScenarioMode;

    private TestNgConfig() {
        log.debug("--- 'istf-exec-testng.configuration' BEGIN ---");
        Config config = PefConfigSupport.loadAndModifyConfig(TestNgConfigProperty.TESTNG_CONFIG_FILE, TestNgConfigProperty.getValuesMap().values());
        TypesafeConfigSupport.logConfig(config, "istf-exec-testng.configuration properties", TestNgConfigProperty.getValuesMap().keySet());

        pefStartsWithOnSuiteStart = TypesafeConfigSupport.getBoolean(config, TestNgConfigProperty.PEF_STARTS_WITH_ON_SUITE_START.getPropertyName());
        threadLimiterEnablePriorities = TypesafeConfigSupport.getBoolean(config, TestNgConfigProperty.THREAD_LIMITER_ENABLE_PRIORITIES.getPropertyName());
        timeshiftScenarioMode = TypesafeConfigSupport.getString(config, TestNgConfigProperty.TIMESHIFT_SCENARIO_MODE.getPropertyName());
        log.debug("--- 'istf-exec-testng.configuration' END ---");
    }

    public static TestNgConfig getInstance() {
        return instance;
    }

    public boolean isPefStartsWithOnSuiteStart() {
        return pefStartsWithOnSuiteStart;
    }

    public boolean isThreadLimiterEnablePriorities() {
        return threadLimiterEnablePriorities;
    }

    public String getTimeshiftScenarioMode() {
        return timeshiftScenarioMode;
    }
}
