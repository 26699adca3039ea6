package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.e2e.MonthlyService;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

/**
 * Scheduled activities, a monthly service and the holiday calendar (holidays.txt).
 */
public class CalendarScenario {

    public static final List<LocalDateTime> scheduledRuns = new CopyOnWriteArrayList<>();
    public static final List<LocalDateTime> billingRuns = new CopyOnWriteArrayList<>();
    public static volatile LocalDateTime firstPhase;

    public static class Billing extends MonthlyService {
        @Override
        protected void run(TimedTestContext context) {
            billingRuns.add(context.getPhaseStartTime());
        }
    }

    @Test
    public void scheduledActivitiesRunWhenTheirTimeIsPassed() {
        TimedTestContext ctx = TestNgCoordinator.get().getContext();
        firstPhase = ctx.getPhaseStartTime();
        ctx.schedule(firstPhase.plusHours(2), () -> scheduledRuns.add(ctx.getPhaseStartTime()));
        MonthlyService.get(ctx, Billing.class);
        ctx.to().nextDay();
        assertEquals(scheduledRuns, List.of(firstPhase.plusHours(2)));
        ctx.to().skipMonths(2);
        assertEquals(billingRuns.size(), 1);
    }

    @Test(dependsOnMethods = "scheduledActivitiesRunWhenTheirTimeIsPassed")
    public void workDaysSkipHolidaysAndWeekends() {
        TimedTestContext ctx = TestNgCoordinator.get().getContext();
        ctx.to().workDay(4);
        assertEquals(ctx.getPhaseStartTime().toLocalDate(), LocalDate.of(2030, 3, 5));
        ctx.to().skipToWorkday(4);
        assertEquals(ctx.getPhaseStartTime().toLocalDate(), LocalDate.of(2030, 3, 9));
    }
}
