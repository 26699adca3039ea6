/*
 * Request processor for jobs: it tags the current report with the job counter and job name, then
 * returns the job's own execute result as the outcome.
 */
package com.belvodex.istf.sync.processor;

import com.belvodex.istf.metrics.ReportingContext;
import com.belvodex.istf.sync.Job;
import com.belvodex.istf.sync.RequestProcessor;
import com.belvodex.istf.sync.queue.DemandQueue;
import com.belvodex.istf.sync.queue.SortedQueue;

import java.util.Objects;
import java.util.concurrent.locks.Condition;

public class JobProcessor extends RequestProcessor<Job, Boolean> {
	
	public JobProcessor(Condition condition) {
		// The global priority switch picks the queue: a sorted queue when priorities are on, or
		// else a demand queue that serves the most often offered job first. Jobs count as equal
		// when their names match.
		super("job", Job.PRIORITIES_ENABLED ? new SortedQueue<Job>() : new DemandQueue<Job>(), Job.EMPTY, condition, (a, b) -> Objects.equals(a.getName(), b.getName()));
	}
	
	@Override
	protected Boolean process(Job job) {
		ReportingContext.get().addTag("execute_job", String.format("Job #%d: %s", performanceCounter, job.getName()));
		return job.execute();
	}

}
