/*
 * Holds the names of the system properties that configure visual testing, all under the
 * "visualtest." prefix, as string constants.
 */
package com.belvodex.istf.visual;

public final class VisualTestProperties {
    /**
     * The private constructor stops instances from being made, since the class only carries
     * constants.
     */
    private VisualTestProperties() {
    }

    public static final String ENABLED = "visualtest.enabled";
    public static final String FAIL_ON_NO_SNAPSHOT = "visualtest.failonnosnapshot";
    public static final String CLEAN_SNAPSHOTS = "visualtest.cleansnapshots";

    public static final String MASK_IGNORED_AREAS = "visualtest.maskignoredareas";
    public static final String FILTER_INDENTED_AREAS = "visualtest.filterindentedareas";

    public static final String SNAPSHOT_DIR = "visualtest.snapshotdir";
    public static final String SAMPLE_DIR = "visualtest.sampledir";
}
