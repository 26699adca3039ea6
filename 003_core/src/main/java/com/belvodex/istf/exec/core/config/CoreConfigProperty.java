package com.belvodex.istf.exec.core.config;

import com.belvodex.istf.exec.commons.config.PefConfigProperty;
import com.belvodex.istf.exec.commons.config.PefConfigSupport;

import java.util.Map;

/**
 * Catalogue of every key CoreConfig reads. Each constant carries the config key, an optional
 * default given as a string, and whether the key is mandatory.
 */
public enum CoreConfigProperty implements PefConfigProperty {

    /**
     * Names the configuration file to load. It has a default, so the file name may be overridden
     * by configuration like any other optional key.
     */
    CORE_CONFIG_FILE("core.conf.file", "istf-exec-core.conf"),

    /**
     * If true then it means that in logger system properties are shown.
     */
    LOGGER_SHOW_SYSTEM_PROPERTIES("core.logger.show.system-properties", Boolean.FALSE.toString()),

    /**
     * Uses the one-argument constructor, so the key is mandatory and has no default value.
     */
    TIME_SERVICE_CLASS("time.service.class"),

    /**
     * Specified properties will be used for timeservice object creating.
     */
    TIME_SERVICE_PROPERTIES_FILE("time.service.file", null),

    TIME_SERVICE_ADJUST_TIME_AT_START_TESTS("time.service.adjust_time.at_start_tests", Boolean.FALSE.toString()),

    TIME_SERVICE_ADJUST_TIME_AT_FINISH_TESTS("time.service.adjust_time.at_finish_tests", Boolean.FALSE.toString()),

    /**
     * Mandatory like TIME_SERVICE_CLASS; both controller and service classes must be configured.
     */
    TIMESHIFT_CONTROLLER_CLASS("timeshift.controller.class"),

    /**
     * Paired with TIME_SERVICE_USE_LOCAL_2. CoreConfig ORs them, so setting either one enables
     * local time.
     */
    TIME_SERVICE_USE_LOCAL_1("time.uselocal", Boolean.FALSE.toString()),

    TIME_SERVICE_USE_LOCAL_2("timesetter.client.use-local-time", Boolean.FALSE.toString()),

    INITIAL_TIME_DISABLE_WHEN_USING_LOCALLY("initial-time.disable-when-using-locally", Boolean.FALSE.toString()),

    /**
     * If true then initial time functionality is enabled.
     */
    INITIAL_TIME_IS_ON("initial-time.is-on", Boolean.FALSE.toString()),

    /**
     * Initial date time, represented as a string in {@code initialTimeDateTimePattern} pattern.
     */
    INITIAL_TIME_DATETIME("initial-time.datetime", null),

    /**
     * Specified {@code initialTimeDateTime} property represent a string in this pattern.
     */
    INITIAL_TIME_DATETIME_PATTERN("initial-time.datetime-pattern", null),

    /**
     * Unit which rounds {@code initialTimeDateTime} property value.
     */
    INITIAL_TIME_ROUNDING_UNIT("initial-time.rounding-unit", null),

    /**
     * Timeshift of the initial time.
     */
    INITIAL_TIME_TIMESHIFT("initial-time.timeshift", null),

    /**
     * If true then current application time during test execution should be verified against actual time.
     */
    INITIAL_TIME_ACTUAL_TIME_VERIFICATION("initial-time.actual-time.verification", Boolean.FALSE.toString()),

    /**
     * If true then a failed verification of application time against actual time throws an error.
     */
    INITIAL_TIME_ACTUAL_TIME_THROW_ERROR("initial-time.actual-time.throw-error", Boolean.FALSE.toString()),

    /**
     * If true then back timeshift verification of application time is enabled.
     */
    TIMEPHASE_BACK_TIMESHIFT_VERIFICATION("timephase.back-timeshift.verification", Boolean.FALSE.toString()),

    /**
     * If true and {@code timephaseBackTimeshiftVerification} is also true then a back timeshift of application time
     * throws an error (see {@code timephaseBackTimeshiftAllowableTime} property).
     */
    TIMEPHASE_BACK_TIMESHIFT_THROW_ERROR("timephase.back-timeshift.throw-error", Boolean.FALSE.toString()),

    /**
     * Time period in which a back timeshift of application time is acceptable
     * ({@code timephaseBackTimeshiftVerification} property should be true).
     * Default value is 0.
     */
    TIMEPHASE_BACK_TIMESHIFT_ALLOWABLE_TIME("timephase.back-timeshift.allowable-time", String.valueOf(0)),

    /**
     * If true then actual time verification will be done for each time phase.
     */
    TIMEPHASE_ACTUAL_TIME_VERIFICATION("timephase.actual-time.verification", Boolean.FALSE.toString()),

    /**
     * If false and {@code timephaseActualTimeVerification} is true then actual time verification at current TimePhase won't throw error.
     */
    TIMEPHASE_ACTUAL_TIME_THROW_ERROR("timephase.actual-time.throw-error", Boolean.FALSE.toString()),

    /**
     * If true then ability to force a job from client is enabled.
     */
    JOB_ALLOW_FORCE_FROM_CLIENT("job.allow_force_from_client", Boolean.TRUE.toString()),

    /**
     * If true then all jobs will be forced always.
     */
    JOB_ALWAYS_FORCE("job.always_force", Boolean.FALSE.toString()),

    /**
     * If true then failed jobs are retried again.
     */
    JOB_FAILEDJOBS_RETRY_AGAIN("job.failedjobs.retry_again", Boolean.FALSE.toString()),

    /**
     * Default "false", written as a string like every other default so that all defaults share one
     * type.
     */
    JOB_CONSIDERATION_OF_TESTS("job.consideration-of-tests", Boolean.FALSE.toString()),

    /**
     * Shows that job priorities enabled.
     */
    JOB_ENABLE_PRIORITIES("job.enable-priorities", Boolean.FALSE.toString()),

    /**
     * Default priority for the defined job.
     */
    JOB_DEFAULT_PRIORITY("job.default-priority", String.valueOf(0)),

    /**
     * Keeps the list of the jobs with its custom priorities.
     */
    JOB_PRIORITIES_FILE("job.priorities-file", null),

    /**
     * If its value is true then lock-monitor should be enabled.
     */
    LOCK_MONITOR_IS_ON("lock.monitor.is-on", Boolean.FALSE.toString()),

    /**
     * Refresh timeout of lock-monitor information for all nodes.
     */
    LOCK_MONITOR_REFRESH_TIMEOUT("lock.monitor.refresh-timeout", String.valueOf(0)),

    /**
     * Timeout for keeping a lock.
     */
    LOCK_MONITOR_LOCKING_TIMEOUT("lock.monitor.locking-timeout", String.valueOf(0)),

    /**
     * If true then stack traces of node threads are written.
     */
    LOCK_STACK_TRACE_ENABLED("lock.stack-trace.enabled", Boolean.FALSE.toString()),

    /**
     * If its value is true then after lock wait timed-out all test threads should be interrupted.
     */
    LOCK_INTERRUPTION_ALL_TEST_THREADS("lock.interruption.all-test-threads", Boolean.FALSE.toString()),

    /**
     * Enables or disables a thread limiter.
     */
    THREAD_LIMITER_IS_ON("thread-limiter.is-on", Boolean.FALSE.toString()),

    /**
     * The max value of threads in the system.
     * In the other words, max number of tests that my be executed in JVM simultaneously.
     */
    THREAD_LIMITER_MAX("thread-limiter.max", String.valueOf(0)),

    /**
     * If this value is set, method-mode is enabled.
     */
    THREAD_LIMITER_METHOD_MODE("thread-limiter.method-mode", Boolean.FALSE.toString()),

    /**
     * To enable the priority mode set it true.
     */
    THREAD_LIMITER_ENABLE_PRIORITIES("thread-limiter.enable-priorities", Boolean.FALSE.toString()),

    /**
     * Default priority for the test.
     */
    THREAD_LIMITER_DEFAULT_PRIORITY("thread-limiter.default-priority", String.valueOf(0)),

    /**
     * If true then wait meters report creation is on.
     */
    REPORT_WAIT_METERS_IS_ON("report.wait-meters.is-on", Boolean.TRUE.toString()),

    /**
     * If true then influx-db report creation is on.
     */
    REPORT_INFLUXDB_IS_ON("report.influxdb.is-on", Boolean.TRUE.toString()),

    /**
     * Directory with holidays lists.
     */
    HOLIDAYS_LIST_DIR("holidays.list.dir", null),

    /**
     * If true it means all istf-exec jobs will be managed by statistics gatherer.
     */
    IS_APP_STATISTICSGATHERER("app.statisticsgatherer", Boolean.FALSE.toString()),

    /**
     * Optional directory with no default; the value may be null.
     */
    TIMESHIFT_REPORT_DIR("timeshift.report.dir", null),

    /**
     * Job name which requires to run.
     */
    ISTF_JOB_NAME("istf.job.name", null),
    /**
     * Terminates the constant list. Everything below is the shared per-constant state and the
     * lookup map.
     */
    ;


    private final String propertyName;
    private final String defaultValue;
    private final boolean isMandatory;


    /**
     * One-argument form: the key must be supplied by configuration. Its default is always null and
     * it is always mandatory.
     */
    CoreConfigProperty(final String propertyName) {
        this.propertyName = propertyName;
        this.defaultValue = null;
        this.isMandatory = true;
    }

    /**
     * Two-argument form: the key is optional even when the given default is null.
     */
    CoreConfigProperty(final String propertyName, final String defaultValue) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
        this.isMandatory = false;
    }


    /**
     * Returns a map built once from all constants. It is null if called from within a constant's
     * constructor, since the map field is initialised after the constants.
     */
    public static Map<String, PefConfigProperty> getValuesMap() {
        return VALUES_MAP;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isMandatory() {
        return isMandatory;
    }


    // -----------------------------------------------
    private static final Map<String, PefConfigProperty> VALUES_MAP = PefConfigSupport.createConfigPropertiesMap(CoreConfigProperty.class, values());
    // -----------------------------------------------

}
