/*
 * Gathers the run's settings once per instance: environment, branch, build URL, tags, merge run
 * id, sandbox flag and group id. Each value comes from an environment variable first; when that is
 * unset, it comes from a named property with a default. The static block applies class
 * configuration before any instance exists, so the configurable variable names are settled by the
 * time the instance fields initialise.
 */
package com.belvodex.istf.utils.teststorage.utils;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.PropertyProvider;

public final class RunProperties {

    /**
     * Environment variable names that initProperty looks up. They are marked for
     * ClassConfigurator, which the static block below runs.
     */
    @ClassConfigurator.Configurable
    private static String testEnvironmentVariableName = "TEST_ENVIRONMENT";

    @ClassConfigurator.Configurable
    private static String testBranchVariableName = "TEST_BRANCH";

    @ClassConfigurator.Configurable
    private static String ciBuildUrlVariableName = "BUILD_URL";

    @ClassConfigurator.Configurable
    private static String runTagsVariableName = "RUN_TAGS";

    @ClassConfigurator.Configurable
    private static String mergeRunIdVariableName = "MERGE_RUN_ID";

    @ClassConfigurator.Configurable
    private static String sandboxVariableName = "IS_SANDBOX";

    @ClassConfigurator.Configurable
    private static String runGroupIdVariableName = "RUN_GROUP_ID";


    /**
     * Property keys used as the fallback when the matching environment variable is unset.
     */
    public static final String TEST_ENVIRONMENT = "storage.runProperties.testEnvironment";
    public static final String TEST_BRANCH = "storage.runProperties.testBranch";
    public static final String BUILD_URL = "storage.runProperties.buildURL";
    public static final String RUN_TAGS = "storage.runProperties.runTags";
    public static final String MERGE_RUN_ID = "storage.runProperties.mergeRunId";
    public static final String IS_SANDBOX = "storage.runProperties.isSandbox";
    public static final String RUN_GROUP_ID = "storage.runProperties.groupId";

    static {
        new ClassConfigurator(RunProperties.class).applyConfiguration();
    }

    private final String testEnvironment = initProperty(testEnvironmentVariableName, TEST_ENVIRONMENT, null);
    private final String testBranch = initProperty(testBranchVariableName, TEST_BRANCH, null);
    private final String buildURL = initProperty(ciBuildUrlVariableName, BUILD_URL, null);
    private final String runTags = initProperty(runTagsVariableName, RUN_TAGS, null);
    private final String mergeRunId = initProperty(mergeRunIdVariableName, MERGE_RUN_ID, null);
    /**
     * Only the sandbox flag has a non-null default, "false", so with neither source set it is
     * FALSE. Boolean.parseBoolean also turns any text other than a case-insensitive "true" into
     * FALSE.
     */
    private final Boolean isSandbox = Boolean.parseBoolean(initProperty(sandboxVariableName, IS_SANDBOX, "false"));
    private final String runGroupId = initProperty(runGroupIdVariableName, RUN_GROUP_ID, null);

    private static String initProperty(String variableName, String propertyName, String defaultValue) {
        String value = System.getenv(variableName);
        // Only an unset (null) variable falls through to the property. A variable set to empty
        // text is returned as it is.
        if (value == null) {
            value = PropertyProvider.getProperty(propertyName, defaultValue);
        }
        return value;
    }

    public String getTestEnvironment() {
        return testEnvironment;
    }

    public String getTestBranch() {
        return testBranch;
    }

    public String getBuildURL() {
        return buildURL;
    }

    public String getRunTags() {
        return runTags;
    }

    public String getMergeRunId() {
        return mergeRunId;
    }

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public String getRunGroupId() {
        return runGroupId;
    }

}
