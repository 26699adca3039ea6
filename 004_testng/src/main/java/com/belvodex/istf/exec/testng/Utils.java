package com.belvodex.istf.exec.testng;

/**
 * Helpers of the TestNG binding.
 */
public final class Utils {

    private Utils() {
    }

    public static long getCurrentThreadId() {
        return com.belvodex.istf.exec.core.Utils.getCurrentThreadId();
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. "6.10" &gt; "6.9.12"; a missing part
     * counts as 0 and a part's non-digit tail ("7.3.0-beta") is ignored.
     *
     * @return a negative number, zero or a positive number as v1 is lower than, equal to or higher
     *         than v2
     */
    public static int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int cmp = Integer.compare(part(parts1, i), part(parts2, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
