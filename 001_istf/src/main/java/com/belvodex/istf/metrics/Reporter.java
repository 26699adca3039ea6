/*
 * Contract for metric sinks: a global point carries one duration, a test point a start and finish,
 * and the run id comes through resetRunId and methodFinished; being AutoCloseable, it works with
 * try-with-resources.
 */
package com.belvodex.istf.metrics;

import com.belvodex.istf.metrics.names.DurationType;
import com.belvodex.istf.metrics.names.Measurement;

import java.util.UUID;

import org.testng.ITestResult;

public interface Reporter extends AutoCloseable {
    void addGlobalPoint(Measurement measurement, String name, String qualifier, long duration);

    void addTestPoint(Measurement measurement, DurationType type, String name, long start, long finish);

    void methodFinished(UUID runId, ITestResult testResult);

    void resetRunId(UUID runId);
}
