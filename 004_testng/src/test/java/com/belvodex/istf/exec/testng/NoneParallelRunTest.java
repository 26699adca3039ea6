package com.belvodex.istf.exec.testng;

import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.testng.scenario.CalendarScenario;
import com.belvodex.istf.exec.testng.scenario.ContextScenario;
import com.belvodex.istf.exec.testng.scenario.RecordingListener;

import java.time.LocalDateTime;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class NoneParallelRunTest {

    static {
        System.setProperty("initial-time.is-on", "true");
        System.setProperty("initial-time.datetime", "2030-01-07 09:00:00");
        System.setProperty("initial-time.datetime-pattern", "yyyy-MM-dd HH:mm:ss");
        System.setProperty("app.statisticsgatherer", "true");
        System.setProperty("holidays.list.dir", "src/test/resources/holidays.txt");
        System.setProperty("job.default-priority", "3");
        System.setProperty("job.failedjobs.retry_again", "true");
    }

    @Test
    public void sequentialSuitesShareOneContext() {
        SuiteRunner.run(6, "none.xml");
        assertEquals(ContextScenario.jobRuns.get(), 3);
        assertEquals(ContextScenario.failingRuns.get(), 2);
        assertEquals(ContextScenario.phaseAfter.toLocalDate(), ContextScenario.phaseBefore.toLocalDate().plusDays(1));

        assertEquals(ContextScenario.phaseBefore, LocalDateTime.of(2030, 1, 7, 9, 0));
        assertEquals(CalendarScenario.firstPhase, LocalDateTime.of(2030, 1, 8, 10, 0));
        assertEquals(CalendarScenario.billingRuns, java.util.List.of(LocalDateTime.of(2030, 2, 28, 22, 0)));

        assertEquals(RecordingListener.events.get(0), "started none-a");
        assertEquals(RecordingListener.events.get(RecordingListener.events.size() - 1), "suite finished");
        assertFalse(RecordingListener.startTimes.isEmpty());
        assertTrue(RecordingListener.startTimes.stream().allMatch(t -> t >= 0), RecordingListener.startTimes.toString());
    }

    @Test(dependsOnMethods = "sequentialSuitesShareOneContext")
    public void systemPropertiesWinOverPropertyFilesOverConfFile() {
        assertEquals(CoreConfig.getInstance().getJobDefaultPriority(), 3);
        assertEquals(CoreConfig.getInstance().getThreadLimiterDefaultPriority(), 2);
        assertTrue(CoreConfig.getInstance().isLockStackTraceEnabled());
    }
}
