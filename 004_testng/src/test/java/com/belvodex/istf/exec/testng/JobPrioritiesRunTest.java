package com.belvodex.istf.exec.testng;

import com.belvodex.istf.exec.testng.scenario.JobsScenario;

import java.util.List;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class JobPrioritiesRunTest {

    static {
        System.setProperty("job.enable-priorities", "true");
        System.setProperty("job.consideration-of-tests", "true");
        System.setProperty("job.priorities-file", "src/test/resources/job-priorities.conf");
    }

    @Test
    public void jobsRequestedTogetherRunByPriority() {
        SuiteRunner.run(3, "jobs.xml");
        assertEquals(JobsScenario.executed, List.of("billing", "report", "cleanup"));
    }
}
