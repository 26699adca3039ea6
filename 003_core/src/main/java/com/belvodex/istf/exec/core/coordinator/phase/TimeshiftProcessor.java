/*
 * Runs one timeshift for the calling thread and reports the result as a TimeshiftingOutcome.
 * performProcessingTimeshift can check that the new time is not too far behind the server clock,
 * then sends the request and waits for the answer, then can compare the server clock with the new
 * time. The answer comes through receiveTimeshiftReady, which checks it against
 * expectedTimeshiftTime, may record a failure and calls releaseTimeshiftLock. Failures are stored
 * in timeshiftingException rather than thrown. This one field is shared by every caller of the
 * instance, and processTimeshift decides which failures stay recorded.
 */
package com.belvodex.istf.exec.core.coordinator.phase;

import com.belvodex.istf.exec.commons.time.DurationTemporalAmount;
import com.belvodex.istf.exec.commons.timeshift.Timeshift;
import com.belvodex.istf.exec.commons.util.DateCmpOperation;
import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.coordinator.thread.TestThreadState;

import java.time.LocalDateTime;
import java.time.temporal.TemporalAmount;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeshiftProcessor {

	private static final Logger log = LoggerFactory.getLogger(TimeshiftProcessor.class);

	/**
	 * Tolerance for verifyActualServerTime: its getTotalMillis is compared with the absolute gap,
	 * in milliseconds, between the expected and actual server time.
	 */
	private static final DurationTemporalAmount ACTUAL_TIME_ALLOWABLE_TIME_DIFF_DURATION = new DurationTemporalAmount(60_000);

	private final PhaseCoordinatorExternalSupport externalSupport;

	/**
	 * How far the new time may fall before the current server time before verifyBackTimeshift
	 * rejects it.
	 */
	private final DurationTemporalAmount backTimeshiftAllowableTimeDiffDuration;

	/**
	 * True only between setTimeshifting and clearTimeshifting; releaseTimeshiftLock does nothing
	 * while it is false.
	 */
	private final AtomicBoolean timeshiftProcessing = new AtomicBoolean();
	/**
	 * The time requested by executeTimeshift, which receiveTimeshiftReady checks the incoming
	 * timeshift against; null outside a timeshift.
	 */
	private final AtomicReference<LocalDateTime> expectedTimeshiftTime = new AtomicReference<>();

	/**
	 * Failure of the latest processTimeshift, read by callers through getTimeshiftingException and
	 * isEmptyTimeshiftingException.
	 */
	private final AtomicReference<TestCoordinatorException> timeshiftingException = new AtomicReference<>();

	public TimeshiftProcessor(
			PhaseCoordinatorExternalSupport externalSupport,
			long backTimeshiftAllowableTime) {
		this.externalSupport = externalSupport;
		this.backTimeshiftAllowableTimeDiffDuration = new DurationTemporalAmount(backTimeshiftAllowableTime);
	}

	/**
	 * Обработка таймшифта.
	 *
	 * @param newPhaseTime           timestamp новой фазы (TimeShift)
	 * @param oldPhaseTime           timestamp прежней фазы, - если null, то прежний таймшифт не освобождается
	 * @param testThreadStateSetting флаг о необходимости установки состояния треда теста
	 * @param backTimeshiftVerification флаг о необходимости проверки на обратный таймшифт
	 * @param throwBackTimeshiftError флаг: сохранять ли ошибку обратного таймшифта (иначе она только логируется как предупреждение)
	 * @param actualTimeVerification    флаг о необходимости проверки актуального серверного времени
	 * @param throwActualTimeError флаг: сохранять ли ошибку проверки фактического серверного времени (иначе она только логируется как предупреждение)
	 * @return результат таймшифта
	 */
	public TimeshiftingOutcome processTimeshift(
			LocalDateTime newPhaseTime,
			LocalDateTime oldPhaseTime,
			boolean testThreadStateSetting,
			boolean backTimeshiftVerification,
			boolean throwBackTimeshiftError,
			boolean actualTimeVerification,
			boolean throwActualTimeError) {
		Long threadId = Utils.getCurrentThreadId();

		// Cleared first so that a failure left by an earlier call is not taken as this one's; the
		// check after executeTimeshift depends on this.
		clearTimeshiftingException();

		TestThreadState oldState = null;
		// The previous state is saved so the finally block can put it back even if processing
		// throws.
		if (testThreadStateSetting) {
			oldState = externalSupport.getTestThreadState(threadId);
			externalSupport.setTestThreadState(threadId, TestThreadState.BLOCKED_BY_TIMESHIFT);
		}

		TimeshiftingOutcome timeshiftingOutcome;
		try {
			timeshiftingOutcome = performProcessingTimeshift(newPhaseTime, oldPhaseTime, backTimeshiftVerification, actualTimeVerification);
		} finally {
			if (testThreadStateSetting) {
				//Восстанавливаем старое состояние треда теста
				externalSupport.setTestThreadState(threadId, oldState);
			}
		}

		TestCoordinatorException failure = getTimeshiftingException();
		// Back-timeshift and actual-time failures can be downgraded: with the matching flag false
		// they are only warned and cleared, so getTimeshiftingException then returns null while
		// the error outcome is still returned; e.g. BACK_TIMESHIFT_ERROR with
		// throwBackTimeshiftError false gives a warning and an empty exception. Other outcomes
		// always keep the failure.
		if (failure != null) {
			if (timeshiftingOutcome == TimeshiftingOutcome.BACK_TIMESHIFT_ERROR) {
				if (throwBackTimeshiftError) {
					log.error(failure.getMessage(), failure);
				} else {
					log.warn(failure.getMessage());
					clearTimeshiftingException();
				}
			} else if (timeshiftingOutcome == TimeshiftingOutcome.NOT_ACTUAL_TIME_ERROR) {
				if (throwActualTimeError) {
					log.error(failure.getMessage(), failure);
				} else {
					log.warn(failure.getMessage());
					clearTimeshiftingException();
				}
			} else {
				log.error("Timeshift setting fail. {}", failure.toString(), failure);
			}
		}
		return timeshiftingOutcome;
	}

	/**
	 * Steps run in a fixed order and stop at the first failure, which is stored and mapped to its
	 * outcome; a failed back-timeshift check means no request is sent at all. The outer catch
	 * turns anything else thrown into FATAL_ERROR.
	 */
	private TimeshiftingOutcome performProcessingTimeshift(
			LocalDateTime newPhaseTime,
			LocalDateTime oldPhaseTime,
			boolean backTimeshiftVerification,
			boolean actualTimeVerification) {
		try {
			if (backTimeshiftVerification) {
				try {
					verifyBackTimeshift(newPhaseTime);
				} catch (TestCoordinatorException e) {
					setTimeshiftingException(e);
					return TimeshiftingOutcome.BACK_TIMESHIFT_ERROR;
				}
			}

			//Посылаем команду установки таймшифта
			try {
				executeTimeshift(newPhaseTime, oldPhaseTime);
			} catch (TestCoordinatorException e) {
				setTimeshiftingException(e);
				return TimeshiftingOutcome.TIMESHIFT_SETTING_ERROR;
			}
			// receiveTimeshiftReady may have recorded a failure during the wait while
			// executeTimeshift still returned normally; this turns that into
			// TIMESHIFT_SETTING_ERROR.
			if (!isEmptyTimeshiftingException()) {
				//Ошибка, полученная вместе с ответом о таймшифте
				return TimeshiftingOutcome.TIMESHIFT_SETTING_ERROR;
			}

			// The server clock is compared only after the timeshift has succeeded.
			if (actualTimeVerification) {
				try {
					verifyActualServerTime(newPhaseTime);
				} catch (TestCoordinatorException e) {
					setTimeshiftingException(e);
					return TimeshiftingOutcome.NOT_ACTUAL_TIME_ERROR;
				}
			}
		} catch (Throwable t) {
			//Непредвиденная ошибка
			setTimeshiftingException(new TestCoordinatorException(t));
			return TimeshiftingOutcome.FATAL_ERROR;
		}

		return TimeshiftingOutcome.SUCCESS;
	}

	/**
	 * Example: with current server time 12:00:00 and an allowance of five minutes, the limit is
	 * 11:55:00; a new time of 11:50:00 is rejected and 11:57:00 passes.
	 */
	private void verifyBackTimeshift(LocalDateTime newServerTime) {
		LocalDateTime currentServerTime = externalSupport.executeGetCurrentTime();

		//Ошибка, если newServerTime раньше currentServerTime за вычетом допустимой разницы
		LocalDateTime serverTimeWithBackTimeshift = currentServerTime.minus(backTimeshiftAllowableTimeDiffDuration);
		if (DateUtils.compareDates(newServerTime, serverTimeWithBackTimeshift, DateCmpOperation.BEFORE)) {
			String errMsg = String.format("TimeShift is skipped. TimeShifting isn't needed, since newPhaseTime is in the past for current serverTime" +
					" (threadId=%d, newPhaseTime: '%s', currentServerTime: '%s', allowableBackDiff: '%s')",
					Utils.getCurrentThreadId(), newServerTime, currentServerTime, backTimeshiftAllowableTimeDiffDuration);
			throw new TestCoordinatorException(errMsg);
		}
	}

	/**
	 * Uses the absolute difference, so a server clock that is ahead fails just like one that is
	 * behind. Example: expected 10:00:00 and actual 10:01:30 differ by 90000 ms, which fails if
	 * the tolerance's getTotalMillis is 60000.
	 */
	public void verifyActualServerTime(LocalDateTime expectedServerTime) {
		LocalDateTime actualServerTime = externalSupport.executeGetCurrentTime();
		long expectedTime = DateUtils.convertLocalDateTimeToMillis(expectedServerTime, null);
		long actualTime = DateUtils.convertLocalDateTimeToMillis(actualServerTime, null);
		long actualDiff = Math.abs(expectedTime - actualTime);
		if (actualDiff > ACTUAL_TIME_ALLOWABLE_TIME_DIFF_DURATION.getTotalMillis()) {
			TemporalAmount actualDiffDuration = new DurationTemporalAmount(actualDiff);
			String errMsg = String.format("Expected server time is not equal to actual server time" +
					" (threadId=%d, expectedServerTime: '%s', actualServerTime: '%s', actualDiff: '%s', allowableDiff: '%s')",
					Utils.getCurrentThreadId(), expectedServerTime, actualServerTime, actualDiffDuration, ACTUAL_TIME_ALLOWABLE_TIME_DIFF_DURATION);
			throw new TestCoordinatorException(errMsg);
		}
	}

	private void executeTimeshift(LocalDateTime newRequestTime, LocalDateTime oldRequestTime) {
		long threadId = Utils.getCurrentThreadId();
		log.debug("PhaseCoordinator.executeTimeshift BEGIN (threadId={}, newRequestTime='{}')", threadId, newRequestTime);

		//Ставим состояния о таймшифте, - регистрируем локер на время таймшифта
		setTimeshifting(newRequestTime);

		boolean isTimeshiftSent;
		// With an old time, the previous timeshift is released and the new one requested in a
		// single call; otherwise only the new one is requested. A failing call undoes
		// setTimeshifting too.
		try {
			if (oldRequestTime != null) {
				isTimeshiftSent = externalSupport.executeReleaseTimeshiftAndRequestTimeshift(oldRequestTime, newRequestTime);
			} else {
				isTimeshiftSent = externalSupport.executeRequestTimeshift(newRequestTime);
			}
		} catch (RuntimeException e) {
			clearTimeshifting();
			throw e;
		}
		// A false result means the request was not accepted; the state is cleared and the thrown
		// exception becomes TIMESHIFT_SETTING_ERROR.
		if (!isTimeshiftSent) {
			String errorMsg = String.format("The TimeShifting: '%s'. It is a bad request", newRequestTime);
			log.error(errorMsg);
			clearTimeshifting();
			throw new TestCoordinatorException(errorMsg);
		}
		// Any exception during the wait is wrapped in a TestCoordinatorException. The finally
		// block clears the state however the wait ends.
		try {
			externalSupport.lockThreadForTimeshift(newRequestTime); //Ожидание ответа о таймшифте
		} catch (Exception e) {
			String errorMsg = String.format("The TimeShifting '%s' had been interrupted before the next phase started", newRequestTime);
			log.warn(errorMsg, e);
			throw new TestCoordinatorException(errorMsg, e);
		} finally {
			clearTimeshifting(); //Убираем инфу о таймшифте
		}
		log.debug("PhaseCoordinator.executeTimeshift END (threadId={}, newRequestTime='{}')", threadId, newRequestTime);
	}

	private void setTimeshifting(LocalDateTime timeshiftTime) {
		timeshiftProcessing.set(true);
		expectedTimeshiftTime.set(timeshiftTime);
		externalSupport.registerTimeshiftLock();
	}

	private void clearTimeshifting() {
		externalSupport.unregisterTimeshiftLock();
		expectedTimeshiftTime.set(null);
		timeshiftProcessing.set(false);
	}

	/**
	 * The result is false when success is false, when timeshift is null, or when it does not fit
	 * the expected time. A false result records a failure naming the expected time.
	 * releaseTimeshiftLock is called in every case.
	 */
	public boolean receiveTimeshiftReady(Timeshift timeshift, boolean success) {
		boolean result = success;

		if (timeshift == null || !timeshift.isTimestampConvenient(expectedTimeshiftTime.get())) {
			log.warn("Unexpected timeshift: '{}'", timeshift);
			result = false;
		}

		if (!result) {
			String errMsg = String.format("Timeshift fail (%s)", expectedTimeshiftTime.get());
			setTimeshiftingException(new TestCoordinatorException(errMsg));
		}

		releaseTimeshiftLock();
		return result;
	}

	/**
	 * Освобождает лок
	 */
	public void releaseTimeshiftLock() {
		// Outside a timeshift, awakeThreadForTimeshift is not called.
		if (!timeshiftProcessing.get()) {
			//В механизме таймшифта ничего не происходит
			return;
		}

		externalSupport.awakeThreadForTimeshift();
	}

	public LocalDateTime executeRegisterInCurrentTimephase() {
		return externalSupport.executeRegisterInCurrentTimephase();
	}

	public void executeReleaseTimeshift(LocalDateTime releaseTime) {
		externalSupport.executeReleaseTimeshift(releaseTime);
	}

	public TestCoordinatorException getTimeshiftingException() {
		return timeshiftingException.get();
	}

	public boolean isEmptyTimeshiftingException() {
		return timeshiftingException.get() == null;
	}

	private void setTimeshiftingException(TestCoordinatorException failure) {
		timeshiftingException.set(failure);
	}

	private void clearTimeshiftingException() {
		timeshiftingException.set(null);
	}

}
