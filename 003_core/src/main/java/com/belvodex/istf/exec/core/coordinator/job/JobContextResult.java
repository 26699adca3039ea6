/*
 * Pairs another JobContext with its client job, as returned by jobCoordinator.getAltJobContext and
 * weighed in requestJob.
 */
package com.belvodex.istf.exec.core.coordinator.job;

public class JobContextResult {
    private final JobContext jobContext;
    private final ClientJob clientJob;

    public JobContextResult(JobContext jobContext, ClientJob clientJob) {
        this.jobContext = jobContext;
        this.clientJob = clientJob;
    }

    public JobContext getJobContext() {
        return jobContext;
    }

    public ClientJob getClientJob() {
        return clientJob;
    }
}
