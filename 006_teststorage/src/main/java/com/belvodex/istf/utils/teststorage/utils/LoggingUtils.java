/*
 * Frames log messages with ruler lines sized to the message text. A ruler goes before a header,
 * after a footer, or above and below a highlighted message.
 */
package com.belvodex.istf.utils.teststorage.utils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class LoggingUtils {
    public static void logInfoWithPrefix(Logger logger, String header) {
        String prefix = StringUtils.repeat(">", 5);
        // The ruler is five '>' marks, one '=' per header character, then five '>' again. A
        // 4-character header gives >>>>>====>>>>>. A null header throws on length().
        logger.info(prefix + StringUtils.repeat("=", header.length()) + prefix);
        logger.info(header);
    }

    public static void logInfoWithPostfix(Logger logger, String footer) {
        String postfix = StringUtils.repeat("<", 5);
        logger.info(footer);
        logger.info(postfix + StringUtils.repeat("=", footer.length()) + postfix);
    }

    public static void logErrorWithPostfix(Logger logger, String footer) {
        String postfix = StringUtils.repeat("<", 5);
        logger.error(footer);
        // The footer goes out at error level, but the ruler under it stays at info level.
        logger.info(postfix + StringUtils.repeat("=", footer.length()) + postfix);
    }

    public static void logInfoWithHighlight(Logger logger, String message) {
        // The border has the same length as the message, so an empty message logs two empty
        // borders around it.
        String border = StringUtils.repeat("-", message.length());
        logger.info(border);
        logger.info(message);
        logger.info(border);
    }
}
