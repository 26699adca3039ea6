/*
 * Copies what each thread logs into a file of its own, so tests running in parallel get separate
 * logs. The static block attaches one logback appender to the root logger. It writes each event to
 * the writer that setTestMethodName stored in the calling thread's ThreadLocal. A test is opened
 * with setTestMethodName(name) and closed with setTestMethodName(null). The cast assumes logback
 * is the SLF4J backend.
 */
package com.belvodex.istf.utils.logging;

import com.belvodex.istf.config.PropertyProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Copies what a thread logs while a test runs into a file of that test:
 * {@code <user.dir>/<test.output>/logs/<test method name>.log}.
 */
public final class CustomLogger {

    private static final ThreadLocal<String> currentLogFilePath = new ThreadLocal<>();
    private static final ThreadLocal<Writer> currentWriter = new ThreadLocal<>();
    /**
     * Computed once when the class loads, from the working directory and the test.output property.
     */
    private static final String logsPath = System.getProperty("user.dir") + File.separator
            + FilenameUtils.separatorsToSystem(PropertyProvider.getProperty("test.output")) + File.separator + "logs";

    static {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayout layout = new PatternLayout();
        layout.setContext(context);
        // The pattern gives the time, thread, level, logger name shortened to 36 characters,
        // message and exception.
        layout.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n%ex");
        // Both the layout and the appender must be started, because logback drops events sent to
        // an appender that is not started.
        layout.start();
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                // Events of threads without an open test log are skipped here but still reach the
                // other root appenders.
                Writer writer = currentWriter.get();
                if (writer != null) {
                    try {
                        writer.write(layout.doLayout(event));
                        // Each event is flushed, so the file is complete up to the last event even
                        // while the test still runs.
                        writer.flush();
                    } catch (IOException e) {
                        // The error goes to logback's status messages rather than to a logger,
                        // which would call this appender again.
                        addError("Cannot write the test log", e);
                    }
                }
            }
        };
        appender.setContext(context);
        appender.setName("TEST_LOG");
        appender.start();
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
    }

    private CustomLogger() {
    }

    /**
     * Closes the thread's current test log and, for a non-null name, starts a new one.
     */
    public static void setTestMethodName(String testMethodName) {
        Writer writer = currentWriter.get();
        // The ThreadLocals are cleared before closing, so the warning logged on a failed close is
        // not written to the writer being closed.
        currentWriter.remove();
        currentLogFilePath.remove();
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                LoggerFactory.getLogger(CustomLogger.class).warn("Cannot close the test log", e);
            }
        }
        if (testMethodName == null) {
            return;
        }
        // The test name becomes the file name as is; opening in append mode makes a rerun under
        // the same name add to the same file.
        File file = new File(logsPath, testMethodName + ".log");
        try {
            file.getParentFile().mkdirs();
            currentWriter.set(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
            // The path is stored only after the writer opens, so getCurrentLogFilePath stays null
            // when opening fails.
            currentLogFilePath.set(file.getPath());
        } catch (IOException e) {
            // A failure is logged and not thrown; the thread then runs without a test log.
            LoggerFactory.getLogger(CustomLogger.class).warn("Cannot open the test log " + file, e);
        }
    }

    /**
     * @return the path of the thread's current test log, null when none is open
     */
    public static String getCurrentLogFilePath() {
        return currentLogFilePath.get();
    }
}
