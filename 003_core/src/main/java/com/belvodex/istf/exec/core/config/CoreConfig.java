package com.belvodex.istf.exec.core.config;

import com.belvodex.istf.exec.commons.config.PefConfig;
import com.belvodex.istf.exec.commons.config.PefConfigProperty;
import com.belvodex.istf.exec.commons.config.PefConfigSupport;
import com.belvodex.istf.exec.commons.config.TypesafeConfigSupport;
import com.belvodex.istf.exec.commons.util.FileUtils;
import com.typesafe.config.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurations needed for istf-exec-core.
 *
 */
public final class CoreConfig implements PefConfig {

    /**
     * Declared before the instance field so it is already set when the constructor logs. Static
     * fields initialise in textual order, so moving this below the instance field would leave it
     * null during construction.
     */
    private static final Logger log = LoggerFactory.getLogger(CoreConfig.class);

    /**
     * Classpath resource read once, at class load, only to report the core version in the log.
     */
    private static final String CORE_PROPERTIES_RESOURCE_NAME = "/istf-exec-core.properties";
    private static final String CORE_VERSION_PROPERTY = "istf.exec.core.version";
    /**
     * Initialised before the instance field because the constructor logs it. If it were declared
     * after the instance field, the constructor would see null.
     */
    private static final String CORE_VERSION = FileUtils.loadPropertyFromResource(CORE_VERSION_PROPERTY, CORE_PROPERTIES_RESOURCE_NAME);

    /**
     * The single shared instance, built during class initialisation after the logger and version
     * fields above. Anything that reads configuration later through getInstance sees values fixed
     * at that moment. Changes to the file or system properties after class load are not picked up.
     */
    private static final CoreConfig instance = PefConfigSupport.createConfig(CoreConfig.class);

    /**
     * Merged configuration kept after construction. All public getters return copies taken in the
     * constructor, so this object is only read by the private typed accessors.
     */
    private final Config config;

    // Constructed value fields
    // -----------------------------------------------
    private final boolean loggerShowSystemProperties;
    /**
     * Every field below is final and filled exactly once in the constructor. Adding a property
     * means adding a CoreConfigProperty constant, a field, an assignment in the constructor and a
     * getter.
     */
    private final String timeServiceClass;
    private final String timeServicePropertiesFile;
    private final boolean timeServiceAdjustTimeAtStartTests;
    private final boolean timeServiceAdjustTimeAtFinishTests;
    private final String timeshiftControllerClass;
    private final boolean timeServiceUseLocal;
    private final boolean initialTimeDisableWhenUsingLocally;
    private final boolean initialTimeIsOn;
    private final String initialTimeDateTime;
    private final String initialTimeDateTimePattern;
    private final String initialTimeRoundingUnit;
    private final String initialTimeTimeshift;
    private final boolean initialTimeActualTimeVerification;
    private final boolean initialTimeActualTimeThrowError;
    private final boolean timephaseBackTimeshiftVerification;
    private final boolean timephaseBackTimeshiftThrowError;
    private final long timephaseBackTimeshiftAllowableTime;
    private final boolean timephaseActualTimeVerification;
    private final boolean timephaseActualTimeThrowError;
    private final boolean jobAllowForceFromClient;
    private final boolean jobAlwaysForce;
    private final boolean jobFailedjobsRetryAgain;
    private final boolean jobConsiderationOfTests;
    private final boolean jobEnablePriorities;
    private final int jobDefaultPriority;
    private final String jobPrioritiesFile;
    private final boolean lockMonitorIsOn;
    private final long lockMonitorRefreshTimeout;
    private final long lockMonitorLockingTimeout;
    private final boolean lockStackTraceEnabled;
    private final boolean lockInterruptionAllTestThreads;
    private final boolean threadLimiterIsOn;
    private final int threadLimiterMax;
    private final boolean threadLimiterMethodMode;
    private final boolean threadLimiterEnablePriorities;
    private final int threadLimiterDefaultPriority;
    private final boolean reportWaitMetersIsOn;
    private final boolean reportInfluxDbIsOn;
    private final String holidaysListDir;
    private final boolean isAppStatisticsGatherer;
    private final String timeshiftReportDir;
    private final String istfJobName;

    /**
     * Reads every property in one fixed pass. Any missing mandatory key or badly typed value
     * surfaces here, during class initialisation of CoreConfig, not when a getter is first called.
     */
    @SuppressWarnings("PMD.ExcessiveMethodLength")
    private CoreConfig() {
        log.debug("--- 'istf-exec-core.configuration' BEGIN ---");
        log.debug("istf-exec-core version: {}", CORE_VERSION);

        // The file name comes from the CORE_CONFIG_FILE property itself, and the full set of
        // property descriptors is passed along. This lets the loader see every key's default and
        // mandatory flag at once. It must run before any field assignment below, since they all
        // read from this config.
        config = PefConfigSupport.loadAndModifyConfig(CoreConfigProperty.CORE_CONFIG_FILE, CoreConfigProperty.getValuesMap().values());
        // Logs only the keys known to CoreConfigProperty, so unrelated entries in the merged
        // config are not dumped.
        TypesafeConfigSupport.logConfig(config, "istf-exec-core.configuration properties", CoreConfigProperty.getValuesMap().keySet());

        loggerShowSystemProperties = getBoolean(CoreConfigProperty.LOGGER_SHOW_SYSTEM_PROPERTIES);
        timeServiceClass = getString(CoreConfigProperty.TIME_SERVICE_CLASS);
        timeServicePropertiesFile = getString(CoreConfigProperty.TIME_SERVICE_PROPERTIES_FILE);
        timeServiceAdjustTimeAtStartTests = getBoolean(CoreConfigProperty.TIME_SERVICE_ADJUST_TIME_AT_START_TESTS);
        timeServiceAdjustTimeAtFinishTests = getBoolean(CoreConfigProperty.TIME_SERVICE_ADJUST_TIME_AT_FINISH_TESTS);
        timeshiftControllerClass = getString(CoreConfigProperty.TIMESHIFT_CONTROLLER_CLASS);
        // Two independent keys switch local time on. Either one being true is enough, and both
        // default to false. getBoolean is called on both keys unless the first is already true,
        // because || short-circuits.
        timeServiceUseLocal = getBoolean(CoreConfigProperty.TIME_SERVICE_USE_LOCAL_1) || getBoolean(CoreConfigProperty.TIME_SERVICE_USE_LOCAL_2);
        initialTimeDisableWhenUsingLocally = getBoolean(CoreConfigProperty.INITIAL_TIME_DISABLE_WHEN_USING_LOCALLY);
        initialTimeIsOn = getBoolean(CoreConfigProperty.INITIAL_TIME_IS_ON);
        initialTimeDateTime = getString(CoreConfigProperty.INITIAL_TIME_DATETIME);
        initialTimeDateTimePattern = getString(CoreConfigProperty.INITIAL_TIME_DATETIME_PATTERN);
        initialTimeRoundingUnit = getString(CoreConfigProperty.INITIAL_TIME_ROUNDING_UNIT);
        initialTimeTimeshift = getString(CoreConfigProperty.INITIAL_TIME_TIMESHIFT);
        initialTimeActualTimeVerification = getBoolean(CoreConfigProperty.INITIAL_TIME_ACTUAL_TIME_VERIFICATION);
        initialTimeActualTimeThrowError = getBoolean(CoreConfigProperty.INITIAL_TIME_ACTUAL_TIME_THROW_ERROR);
        timephaseBackTimeshiftVerification = getBoolean(CoreConfigProperty.TIMEPHASE_BACK_TIMESHIFT_VERIFICATION);
        timephaseBackTimeshiftThrowError = getBoolean(CoreConfigProperty.TIMEPHASE_BACK_TIMESHIFT_THROW_ERROR);
        // Read as a long; the declared default is "0", so an unset value yields 0.
        timephaseBackTimeshiftAllowableTime = getLong(CoreConfigProperty.TIMEPHASE_BACK_TIMESHIFT_ALLOWABLE_TIME);
        timephaseActualTimeVerification = getBoolean(CoreConfigProperty.TIMEPHASE_ACTUAL_TIME_VERIFICATION);
        timephaseActualTimeThrowError = getBoolean(CoreConfigProperty.TIMEPHASE_ACTUAL_TIME_THROW_ERROR);
        jobAllowForceFromClient = getBoolean(CoreConfigProperty.JOB_ALLOW_FORCE_FROM_CLIENT);
        jobAlwaysForce = getBoolean(CoreConfigProperty.JOB_ALWAYS_FORCE);
        jobFailedjobsRetryAgain = getBoolean(CoreConfigProperty.JOB_FAILEDJOBS_RETRY_AGAIN);
        jobConsiderationOfTests = getBoolean(CoreConfigProperty.JOB_CONSIDERATION_OF_TESTS);
        jobEnablePriorities = getBoolean(CoreConfigProperty.JOB_ENABLE_PRIORITIES);
        // Integer priority with a declared default of "0"; a value outside int range fails here,
        // not at use.
        jobDefaultPriority = getInt(CoreConfigProperty.JOB_DEFAULT_PRIORITY);
        jobPrioritiesFile = getString(CoreConfigProperty.JOB_PRIORITIES_FILE);
        lockMonitorIsOn = getBoolean(CoreConfigProperty.LOCK_MONITOR_IS_ON);
        // Both lock timeouts default to "0" when not configured; their unit is whatever the
        // consumers assume.
        lockMonitorRefreshTimeout = getLong(CoreConfigProperty.LOCK_MONITOR_REFRESH_TIMEOUT);
        lockMonitorLockingTimeout = getLong(CoreConfigProperty.LOCK_MONITOR_LOCKING_TIMEOUT);
        lockStackTraceEnabled = getBoolean(CoreConfigProperty.LOCK_STACK_TRACE_ENABLED);
        lockInterruptionAllTestThreads = getBoolean(CoreConfigProperty.LOCK_INTERRUPTION_ALL_TEST_THREADS);
        threadLimiterIsOn = getBoolean(CoreConfigProperty.THREAD_LIMITER_IS_ON);
        // Defaults to 0 when not configured; what 0 means to the limiter is decided by its user,
        // not here.
        threadLimiterMax = getInt(CoreConfigProperty.THREAD_LIMITER_MAX);
        threadLimiterMethodMode = getBoolean(CoreConfigProperty.THREAD_LIMITER_METHOD_MODE);
        threadLimiterEnablePriorities = getBoolean(CoreConfigProperty.THREAD_LIMITER_ENABLE_PRIORITIES);
        threadLimiterDefaultPriority = getInt(CoreConfigProperty.THREAD_LIMITER_DEFAULT_PRIORITY);
        reportWaitMetersIsOn = getBoolean(CoreConfigProperty.REPORT_WAIT_METERS_IS_ON);
        reportInfluxDbIsOn = getBoolean(CoreConfigProperty.REPORT_INFLUXDB_IS_ON);
        holidaysListDir = getString(CoreConfigProperty.HOLIDAYS_LIST_DIR);
        isAppStatisticsGatherer = getBoolean(CoreConfigProperty.IS_APP_STATISTICSGATHERER);
        timeshiftReportDir = getString(CoreConfigProperty.TIMESHIFT_REPORT_DIR);
        istfJobName = getString(CoreConfigProperty.ISTF_JOB_NAME);

        log.debug("--- 'istf.exec.core.configuration' END ---");
    }

    /**
     * Returns the instance created during class initialisation, so the first call may trigger the
     * full configuration load and its failures.
     */
    public static CoreConfig getInstance() {
        return instance;
    }

    /**
     * Exposes only the key name, not the value, so callers can refer to the same key without
     * touching the instance. This avoids forcing configuration loading.
     */
    public static String getTimeServiceClassProperty() {
        return CoreConfigProperty.TIME_SERVICE_CLASS.getPropertyName();
    }

    /**
     * Typed lookups all go by the property's name in the merged config. A key absent from both
     * file and defaults is handled by TypesafeConfigSupport, not here.
     */
    private String getString(PefConfigProperty property) {
        return TypesafeConfigSupport.getString(config, property.getPropertyName());
    }

    private boolean getBoolean(PefConfigProperty property) {
        return TypesafeConfigSupport.getBoolean(config, property.getPropertyName());
    }

    private long getLong(PefConfigProperty property) {
        return TypesafeConfigSupport.getLong(config, property.getPropertyName());
    }

    private int getInt(PefConfigProperty property) {
        return TypesafeConfigSupport.getInt(config, property.getPropertyName());
    }

    // Getters
    // -----------------------------------------------

    /**
     * If true then it means that in logger system properties are shown.
     */
    public boolean isLoggerShowSystemProperties() {
        return loggerShowSystemProperties;
    }

    public String getTimeServiceClass() {
        return timeServiceClass;
    }

    /**
     * Specified properties will be used for timeservice object creating.
     */
    public String getTimeServicePropertiesFile() {
        return timeServicePropertiesFile;
    }

    public boolean isTimeServiceAdjustTimeAtStartTests() {
        return timeServiceAdjustTimeAtStartTests;
    }

    public boolean isTimeServiceAdjustTimeAtFinishTests() {
        return timeServiceAdjustTimeAtFinishTests;
    }

    public String getTimeshiftControllerClass() {
        return timeshiftControllerClass;
    }

    public boolean isTimeServiceUseLocal() {
        return timeServiceUseLocal;
    }

    public boolean isInitialTimeDisableWhenUsingLocally() {
        return initialTimeDisableWhenUsingLocally;
    }

    /**
     * If true then initial time functionality is enabled.
     */
    public boolean isInitialTimeIsOn() {
        return initialTimeIsOn;
    }

    /**
     * Initial date time, represented as a string in {@code initialTimeDateTimePattern} pattern.
     */
    public String getInitialTimeDateTime() {
        return initialTimeDateTime;
    }

    /**
     * Specified {@code initialTimeDateTime} property represent a string in this pattern.
     */
    public String getInitialTimeDateTimePattern() {
        return initialTimeDateTimePattern;
    }

    /**
     * Unit which rounds {@code initialTimeDateTime} property value.
     */
    public String getInitialTimeRoundingUnit() {
        return initialTimeRoundingUnit;
    }

    /**
     * Timeshift of the initial time.
     */
    public String getInitialTimeTimeshift() {
        return initialTimeTimeshift;
    }

    /**
     * If true then current application time during test execution should be verified against actual time.
     */
    public boolean isInitialTimeActualTimeVerification() {
        return initialTimeActualTimeVerification;
    }

    /**
     * If true then a failed verification of application time against actual time throws an error.
     */
    public boolean isInitialTimeActualTimeThrowError() {
        return initialTimeActualTimeThrowError;
    }

    /**
     * If true then back timeshift verification of application time is enabled.
     */
    public boolean isTimephaseBackTimeshiftVerification() {
        return timephaseBackTimeshiftVerification;
    }

    /**
     * If true and {@code timephaseBackTimeshiftVerification} is also true then a back timeshift of application time
     * throws an error (see {@code timephaseBackTimeshiftAllowableTime} property).
     */
    public boolean isTimephaseBackTimeshiftThrowError() {
        return timephaseBackTimeshiftThrowError;
    }

    /**
     * Time period in which a back timeshift of application time is acceptable
     * ({@code timephaseBackTimeshiftVerification} property should be true).
     * Default value is 0.
     */
    public long getTimephaseBackTimeshiftAllowableTime() {
        // Stays 0 unless configured, so by default no back timeshift is tolerated.
        return timephaseBackTimeshiftAllowableTime;
    }

    /**
     * If true then actual time verification will be done for each time phase.
     */
    public boolean isTimephaseActualTimeVerification() {
        return timephaseActualTimeVerification;
    }

    /**
     * If false and {@code timephaseActualTimeVerification} is true then actual time verification at current TimePhase won't throw error.
     */
    public boolean isTimephaseActualTimeThrowError() {
        return timephaseActualTimeThrowError;
    }

    /**
     * If true then ability to force a job from client is enabled.
     */
    public boolean isJobAllowForceFromClient() {
        return jobAllowForceFromClient;
    }

    /**
     * If true then all jobs will be forced always.
     */
    public boolean isJobAlwaysForce() {
        return jobAlwaysForce;
    }

    /**
     * If true then failed jobs are retried again.
     */
    public boolean isJobFailedjobsRetryAgain() {
        return jobFailedjobsRetryAgain;
    }

    public boolean isJobConsiderationOfTests() {
        return jobConsiderationOfTests;
    }

    /**
     * Shows that job priorities enabled.
     */
    public boolean isJobEnablePriorities() {
        return jobEnablePriorities;
    }

    /**
     * Default priority for the defined job.
     */
    public int getJobDefaultPriority() {
        return jobDefaultPriority;
    }

    /**
     * Keeps the list of the jobs with its custom priorities.
     */
    public String getJobPrioritiesFile() {
        return jobPrioritiesFile;
    }

    /**
     * If its value is true then lock-monitor should be enabled.
     */
    public boolean isLockMonitorIsOn() {
        return lockMonitorIsOn;
    }

    /**
     * Refresh timeout of lock-monitor information for all nodes.
     */
    public long getLockMonitorRefreshTimeout() {
        return lockMonitorRefreshTimeout;
    }

    /**
     * Timeout for keeping a lock.
     */
    public long getLockMonitorLockingTimeout() {
        return lockMonitorLockingTimeout;
    }

    /**
     * If true then stack traces of node threads are written.
     */
    public boolean isLockStackTraceEnabled() {
        return lockStackTraceEnabled;
    }

    /**
     * If its value is true then after lock wait timed-out all test threads should be interrupted.
     */
    public boolean isLockInterruptionAllTestThreads() {
        return lockInterruptionAllTestThreads;
    }

    /**
     * Enables or disables a thread limiter.
     */
    public boolean isThreadLimiterIsOn() {
        return threadLimiterIsOn;
    }

    /**
     * The max value of threads in the system.
     * In the other words, max number of tests that my be executed in JVM simultaneously.
     */
    public int getThreadLimiterMax() {
        return threadLimiterMax;
    }

    /**
     * If this value is set, method-mode is enabled.
     */
    public boolean isThreadLimiterMethodMode() {
        return threadLimiterMethodMode;
    }

    /**
     * To enable the priority mode set it true.
     */
    public boolean isThreadLimiterEnablePriorities() {
        return threadLimiterEnablePriorities;
    }

    /**
     * Default priority for the test.
     */
    public int getThreadLimiterDefaultPriority() {
        return threadLimiterDefaultPriority;
    }

    /**
     * If true then wait meters report creation is on.
     */
    public boolean isReportWaitMetersIsOn() {
        return reportWaitMetersIsOn;
    }

    /**
     * If true then influx-db report creation is on.
     */
    public boolean isReportInfluxDbIsOn() {
        return reportInfluxDbIsOn;
    }

    /**
     * Directory with holidays lists.
     */
    public String getHolidaysListDir() {
        return holidaysListDir;
    }

    /**
     * If true it means all istf-exec jobs will be managed by statistics gatherer.
     */
    public boolean isAppStatisticsGatherer() {
        return isAppStatisticsGatherer;
    }

    /**
     * Directory for timeshift report.
     */
    public String getTimeshiftReportDir() {
        return timeshiftReportDir;
    }

    /**
     * Job name which requires to run.
     */
    public String getIstfJobName() {
        return istfJobName;
    }

}
