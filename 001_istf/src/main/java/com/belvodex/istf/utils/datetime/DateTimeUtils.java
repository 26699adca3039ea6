package com.belvodex.istf.utils.datetime;

import java.time.format.DateTimeFormatter;

/**
 * Date and time formats shared by the framework.
 */
public final class DateTimeUtils {

    public static final DateTimeFormatter MM_DD_YYYY = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /**
     * Safe for file names.
     */
    public static final DateTimeFormatter TIME_STAMP_WITH_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");

    private DateTimeUtils() {
    }
}
