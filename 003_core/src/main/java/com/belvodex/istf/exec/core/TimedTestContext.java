/*
 * Adds time to the keyed value store: a start time, a current time and numbered phases, plus hooks
 * to run jobs and schedule work. The nested TimeShiftPoint, obtained through to(), turns calendar
 * requests into a target date-time and advances the context by passing that target to nextPhase.
 * Each target is computed from getPhaseStartTime rather than getCurrentTime. The DateTimeTestUtil
 * constants supply default times of day, and HolidayHelper moves dates onto work days or holidays.
 */
package com.belvodex.istf.exec.core;

import com.belvodex.istf.exec.commons.util.DateCmpOperation;
import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.core.e2e.HolidayHelper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.Callable;

public interface TimedTestContext extends TestContext {

    LocalDateTime getStartTime();

    LocalDateTime getPhaseStartTime();

    LocalDateTime getCurrentTime();

    int getLocalPhaseNumber();

    int getGlobalPhaseNumber();

    void nextPhase(LocalDateTime phaseDateTime);

    void nextPhaseAfterStart(final Duration duration);

    void nextPhaseAfterPhaseStart(final Duration duration);

    boolean executeJob(String name, Callable<Boolean> job);

    boolean executeJob(String name, Callable<Boolean> job, boolean forceExecution);

    boolean executeJob(String name, Callable<Boolean> job, boolean forceExecution, Integer jobPriority);

    boolean moveThreadToWaitingQueue();

    void schedule(LocalDateTime dateTime, Runnable job);

    TimeShiftPoint to();

    /**
     * Every method reads the phase start once, builds one LocalDateTime and hands it to nextPhase.
     * The overloads only fill in the defaults: day 1, 10:00 and isAfter true.
     */
    final class TimeShiftPoint {

        private final TimedTestContext context;

        public TimeShiftPoint(TimedTestContext context) {
            this.context = context;
        }

        public void nextMonth() {
            nextMonth(1);
        }

        public void nextMonth(int dayOfMonth) {
            skipMonths(1, dayOfMonth);
        }

        public void skipMonths(int months) {
            skipMonths(months, 1);
        }

        public void skipMonths(int months, int dayOfMonth) {
            skipMonths(months, dayOfMonth, DateTimeTestUtil.MORNING);
        }

        /**
         * The month is reached through beginOfMonth, which rejects months below 1 with
         * IllegalArgumentException. withDayOfMonth then throws DateTimeException if the day does
         * not exist in that month. For example, skipMonths(2, 5) from a phase start on the 20th
         * gives the 5th of the month two months later at 10:00.
         */
        public void skipMonths(int months, int dayOfMonth, LocalTime time) {
            LocalDateTime currentPhaseDateTime = context.getPhaseStartTime();
            LocalDateTime nextDateTime = DateTimeTestUtil.beginOfMonth(currentPhaseDateTime, months);
            nextDateTime = nextDateTime.withDayOfMonth(dayOfMonth).with(time);
            context.nextPhase(nextDateTime);
        }

        public void  nextDay(LocalTime time) {
            skipDays(1, time);
        }

        public void  nextDay() {
            nextDay(DateTimeTestUtil.MORNING);
        }

        public void skipDays(int days) {
            skipDays(days, DateTimeTestUtil.MORNING);
        }

        /**
         * Adds days to the phase start's date and replaces its time of day. days=0 stays on the
         * same date, and negative values are not checked here.
         */
        public void skipDays(int days, LocalTime time) {
            LocalDateTime currentPhaseDateTime = context.getPhaseStartTime();
            LocalDateTime nextDateTime = currentPhaseDateTime.plusDays(days).with(time);
            context.nextPhase(nextDateTime);
        }

        public void skipToWorkday(int days) {
            skipToWorkday(days, true);
        }

        public void skipToWorkday(int days, boolean isAfter) {
            skipToWorkday(days, DateTimeTestUtil.MORNING, isAfter);
        }

        /**
         * Shifts the date by days first, then passes it to HolidayHelper.getWorkDay with isAfter.
         * with(workDate) swaps in the returned date while keeping the chosen time.
         */
        public void skipToWorkday(int days, LocalTime time, boolean isAfter) {
            LocalDateTime currentPhaseDateTime = context.getPhaseStartTime();
            LocalDateTime nextDateTime = currentPhaseDateTime.plusDays(days).with(time);
            LocalDate workDate = HolidayHelper.getWorkDay(nextDateTime.toLocalDate(), isAfter);
            nextDateTime = nextDateTime.with(workDate);
            context.nextPhase(nextDateTime);
        }

        public void date(LocalDate date) {
            date(date, DateTimeTestUtil.MORNING);
        }

        /**
         * Replaces both date and time, so the phase start contributes nothing to the result. No
         * ordering check is made against the current phase.
         */
        public void date(LocalDate date, LocalTime time) {
            LocalDateTime currentPhaseDateTime = context.getPhaseStartTime();
            LocalDateTime nextDateTime = currentPhaseDateTime.with(date).with(time);
            context.nextPhase(nextDateTime);
        }

        /**
         * Stays in the phase start's year and month. A day beyond that month's length throws
         * DateTimeException, and nothing keeps the target after the phase start.
         */
        public void day(int dayOfMonth, LocalTime time) {
            LocalDateTime currentPhaseDateTime = context.getPhaseStartTime();
            LocalDateTime nextDateTime = currentPhaseDateTime.withDayOfMonth(dayOfMonth).with(time);
            context.nextPhase(nextDateTime);
        }

        public void day(int dayOfMonth) {
            day(dayOfMonth, DateTimeTestUtil.MORNING);
        }

        /**
         * Starts from the given day in the phase start's month, lets HolidayHelper move it to a
         * work day in the requested direction, and only then checks the outcome.
         */
        public void workDay(int dayOfMonth, LocalTime time, boolean isAfter) {
            LocalDateTime currentPhaseDateTime = context.getPhaseStartTime();
            LocalDateTime nextDateTime = currentPhaseDateTime.withDayOfMonth(dayOfMonth).with(time);
            LocalDate workDate = HolidayHelper.getWorkDay(nextDateTime.toLocalDate(), isAfter);
            nextDateTime = nextDateTime.with(workDate);
            // The target is accepted only when the DateUtils comparison with BEFORE_OR_EQUAL
            // against the phase start is false and getMonthValue matches. Only month numbers are
            // compared, not years. Otherwise IllegalArgumentException reports the direction, the
            // day and both times.
            if (!DateUtils.compareDates(nextDateTime, currentPhaseDateTime, DateCmpOperation.BEFORE_OR_EQUAL)
                    && nextDateTime.getMonthValue() == currentPhaseDateTime.getMonthValue()) {
                context.nextPhase(nextDateTime);
            } else {
                throw new IllegalArgumentException(String.format("The work day %s %d (dayOfMonth) = %s has not been found at phase %s",
                        isAfter ? "after" : "before", dayOfMonth, nextDateTime, currentPhaseDateTime));
            }
        }

        public void workDay(int dayOfMonth, boolean isAfter) {
            workDay(dayOfMonth, DateTimeTestUtil.MORNING, isAfter);
        }

        public void workDay(int dayOfMonth) {
            workDay(dayOfMonth, true);
        }

        /**
         * Mirrors workDay but asks HolidayHelper.getHoliday for the date. It applies the same
         * acceptance rule, requiring the same month and a time after the phase start, before
         * calling nextPhase.
         */
        public void holiday(int dayOfMonth, LocalTime time, boolean isAfter) {
            LocalDateTime currentPhaseDateTime = context.getPhaseStartTime();
            LocalDateTime nextDateTime = currentPhaseDateTime.withDayOfMonth(dayOfMonth).with(time);
            LocalDate holidayDate = HolidayHelper.getHoliday(nextDateTime.toLocalDate(), isAfter);
            nextDateTime = nextDateTime.with(holidayDate);
            if (!DateUtils.compareDates(nextDateTime, currentPhaseDateTime, DateCmpOperation.BEFORE_OR_EQUAL)
                    && nextDateTime.getMonthValue() == currentPhaseDateTime.getMonthValue()) {
                context.nextPhase(nextDateTime);
            } else {
                throw new IllegalArgumentException(String.format("The holiday %s %d (dayOfMonth) = %s has not been found at phase %s",
                        isAfter ? "after" : "before", dayOfMonth, nextDateTime, currentPhaseDateTime));
            }
        }
        
        public void holiday(int dayOfMonth, boolean isAfter) {
            holiday(dayOfMonth, DateTimeTestUtil.MORNING, isAfter);
        }

        public void holiday(int dayOfMonth) {
            holiday(dayOfMonth, true);
        }
    }
}
