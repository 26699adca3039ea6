/*
 * Request processor for time-shift phases: queued LocalDateTime values are kept sorted by time,
 * and processing a phase only tags the current report with the phase counter and time, then
 * returns true.
 */
package com.belvodex.istf.sync.processor;

import com.belvodex.istf.metrics.ReportingContext;
import com.belvodex.istf.sync.RequestProcessor;
import com.belvodex.istf.sync.queue.SortedQueue;

import java.time.LocalDateTime;
import java.util.concurrent.locks.Condition;

public class DummyTimeShiftProcessor extends RequestProcessor<LocalDateTime, Boolean> {
	
	public DummyTimeShiftProcessor(Condition condition) {
		// LocalDateTime::isEqual compares the date and time values, so two phase times with the
		// same date and time count as the same request.
		super("timeshift", new SortedQueue<LocalDateTime>(), LocalDateTime.now(), condition, LocalDateTime::isEqual);
	}
	
	@Override
	protected Boolean process(LocalDateTime phaseDateTime) {
		ReportingContext.get().addTag("timeshift_phase", String.format("Phase #%d: %s", performanceCounter, phaseDateTime));
		return true;
	}

}
