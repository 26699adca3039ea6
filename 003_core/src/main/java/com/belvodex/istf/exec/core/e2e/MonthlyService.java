/*
 * Runs a subclass task once per month on a TimedTestContext schedule. get fetches the instance
 * stored under a class-name key and registers it, which schedules doRun at nextTime of the phase
 * start time; each successful doRun schedules the next one. Outcomes of run are kept per phase
 * start time, so run executes once per phase and a stored failure is rethrown on later calls in
 * that phase. Subclasses override the getters to pick end or start of month, day offsets, workday
 * adjustment and time of day.
 */
package com.belvodex.istf.exec.core.e2e;

import com.belvodex.istf.exec.core.DateTimeTestUtil;
import com.belvodex.istf.exec.core.TestContext;
import com.belvodex.istf.exec.core.TimedTestContext;

import java.lang.reflect.UndeclaredThrowableException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Service to be run monthly
 */
public abstract class MonthlyService {

	/**
	 * A null value records a successful run, so containsKey, not get, tells a success apart from a
	 * phase that has not run yet.
	 */
	private final Map<LocalDateTime, Throwable> serviceExecutionThrowables = new HashMap<>();
	private final Object throwablesLock = new Object();

	public static <T extends MonthlyService> T get(TimedTestContext context, Class<T> type) {
		TestContext.Key<T> key = new TestContext.Key<>("MonthlyService#" + type.getName());
		T value = context.getValue(key, type);
		// Register runs on every get, so each call schedules one more run.
		value.register(context);
		return value;
	}

	public void register(TimedTestContext context) {
		reschedule(context);
	}

	private void reschedule(TimedTestContext context) {
		LocalDateTime dateTime = nextTime(context.getPhaseStartTime());
		Runnable runnable = () -> doRun(context);
		context.schedule(dateTime, runnable);
	}

	private LocalDateTime nextTime(LocalDateTime dateTime) {
		LocalDate date;
		if (isEndOfMonth()) {
			// A negative offset moves the date later. With workdays only, the date moves backward
			// to a workday, so a target falling on a weekend becomes the preceding Friday unless
			// the file lists it.
			date = DateTimeTestUtil.endOfMonth(dateTime, 1).minusDays(getDaysBeforeMothEnd()).toLocalDate(); // 'minusDays' can be negative
			if (isWorkDayOnly())
				date = HolidayHelper.getWorkDay(date, false);
		} else {
			// With workdays only, the adjustment moves forward, toward later in the month.
			date = DateTimeTestUtil.beginOfMonth(dateTime, 1).plusDays(getDaysAfterMonthStart()).toLocalDate(); // 'plusDays' can be negative
			if (isWorkDayOnly())
				date = HolidayHelper.getWorkDay(date, true);
		}

		// Only the date and the time of day are replaced in the phase start time.
		return dateTime.with(date).with(getLocalTime());
	}

	private void doRun(TimedTestContext context) {
		LocalDateTime phaseDateTime = context.getPhaseStartTime();
		synchronized (throwablesLock) {
			// The lock makes concurrent calls for the same phase wait, so run executes at most
			// once per phase.
			if (serviceExecutionThrowables.containsKey(phaseDateTime)) {
				Throwable throwable = serviceExecutionThrowables.get(phaseDateTime);
				if (throwable != null)
					rethrow(throwable);

			} else {
				try {
					run(context);
					serviceExecutionThrowables.put(phaseDateTime, null);

				} catch (Throwable exception) {
					serviceExecutionThrowables.put(phaseDateTime, exception);
					rethrow(exception);
				}
			}
		}

		// Runs outside the lock on every call whose phase has no stored failure, including
		// repeated calls in one phase.
		runForTest(context);

		// Not reached when run fails, because rethrow exits first.
		reschedule(context);
	}

	/**
	 * Unchecked throwables are rethrown unchanged; a checked one is wrapped in
	 * UndeclaredThrowableException, since doRun declares no checked exceptions.
	 */
	private void rethrow(Throwable exception) {
		if (exception instanceof Error)
			throw (Error) exception;

		if (exception instanceof RuntimeException)
			throw (RuntimeException) exception;

		throw new UndeclaredThrowableException(exception);
	}

	public boolean isWorkDayOnly() {
		return false;
	}

	public boolean isEndOfMonth() {
		return true;
	}

	public int getDaysAfterMonthStart() {
		return 0;
	}

	public int getDaysBeforeMothEnd() {
		return 0;
	}

	public LocalTime getLocalTime() {
		// End-of-month runs default to LATE_EVENING, start-of-month runs to NIGHT.
		return isEndOfMonth() ? DateTimeTestUtil.LATE_EVENING : DateTimeTestUtil.NIGHT;
	}

	protected abstract void run(TimedTestContext context);

	protected void runForTest(TimedTestContext context) {
		// to be overridden if needed
	}
}
