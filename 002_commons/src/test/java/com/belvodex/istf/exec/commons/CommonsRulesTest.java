/*
 * Checks helpers of the commons module: parsing signed duration strings, adjusters that truncate
 * date-times, date parsing and comparison, the priority of configuration sources, and joining a
 * worker thread when the caller is already interrupted. Only the configuration test changes global
 * state; it sets a system property and then clears it.
 */
package com.belvodex.istf.exec.commons;

import com.belvodex.istf.exec.commons.config.SystemConfigWrapper;
import com.belvodex.istf.exec.commons.time.DurationTemporalAmount;
import com.belvodex.istf.exec.commons.time.RoundingTemporalAdjusters;
import com.belvodex.istf.exec.commons.util.DateCmpOperation;
import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.commons.util.ThreadUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class CommonsRulesTest {

    @Test
    public void durationSumsMixedSignedPartsAndPrintsThem() {
        // Parts are summed with their signs: 1H-30m 4ms is 60 minutes minus 30 minutes plus 4 ms,
        // which is 1,800,004 ms. toString prints the normalized parts, 30m and 4ms, joined by a
        // comma.
        DurationTemporalAmount duration = DurationTemporalAmount.parse("1H-30m 4ms");
        assertEquals(duration.getTotalMillis(), 30 * 60_000 + 4);
        assertEquals(duration.toString(), "30m,4ms");
        assertEquals(DurationTemporalAmount.parse("1H30m").getTotalMillis(), 90 * 60_000);
        // A negative amount subtracts, and here the result crosses back into the previous year.
        assertEquals(LocalDateTime.of(2020, 1, 1, 0, 0).plus(DurationTemporalAmount.parse("-2H")), LocalDateTime.of(2019, 12, 31, 22, 0));
        assertThrows(IllegalArgumentException.class, () -> DurationTemporalAmount.parse("0y"));
    }

    @Test
    public void roundingAdjustersCutLowerFields() {
        // Each adjuster zeroes every field below its unit. The day adjuster drops the hours
        // through nanoseconds, the month adjuster also sets the day to 1, and the minute adjuster
        // drops the seconds and nanoseconds.
        LocalDateTime time = LocalDateTime.of(2021, 5, 17, 13, 45, 30, 123_456_789);
        assertEquals(time.with(RoundingTemporalAdjusters.DAY_ADJUSTER), LocalDateTime.of(2021, 5, 17, 0, 0));
        assertEquals(time.with(RoundingTemporalAdjusters.MONTH_ADJUSTER), LocalDateTime.of(2021, 5, 1, 0, 0));
        assertEquals(time.with(RoundingTemporalAdjusters.MINUTE_ADJUSTER), LocalDateTime.of(2021, 5, 17, 13, 45));
    }

    @Test
    public void dateUtilsParseFormatAndCompare() {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        LocalDateTime time = DateUtils.parseLocalDateTime("2022-03-04 05:06", format);
        assertEquals(DateUtils.formatLocalDateTime(time, format), "2022-03-04 05:06");
        assertTrue(DateUtils.compareDates(time, time.plusDays(1), DateCmpOperation.BEFORE));
        assertFalse(DateUtils.compareDates(time, time.plusDays(1), DateCmpOperation.AFTER_OR_EQUAL));
        // Two nulls count as equal.
        assertTrue(DateUtils.equal((LocalDateTime) null, null));
    }

    @Test
    public void systemPropertiesWinOverPropertyFiles() {
        // The file value is read before the system property is set, so it is the baseline.
        assertEquals(PefPropertyProvider.getProperty("commons.test.priority"), "from-file");
        System.setProperty("commons.test.priority", "from-system");
        // The wrapper with its first flag true sees the system property, which wins over the file.
        // A key that exists only in the file still resolves. filesOnly, with its first two flags
        // false, sees only the file value.
        SystemConfigWrapper wrapper = new SystemConfigWrapper(true, true, true, false);
        assertEquals(wrapper.getConfigValue("commons.test.priority").unwrapped(), "from-system");
        assertEquals(wrapper.getConfigValue("commons.test.file-only").unwrapped(), "file");
        SystemConfigWrapper filesOnly = new SystemConfigWrapper(false, false, true, false);
        assertEquals(filesOnly.getConfigValue("commons.test.priority").unwrapped(), "from-file");
        // Clearing the property keeps it from leaking into other tests.
        System.clearProperty("commons.test.priority");
        // mergeToConfig resolves substitutions, so max takes the value of limit, 3.
        Config file = ConfigFactory.parseString("limit = 3\nmax = ${limit}");
        assertEquals(wrapper.mergeToConfig(file).getInt("max"), 3);
    }

    @Test
    public void anInterruptedJoinKeepsTheCallersFlagAndLeavesTheWorker() throws Exception {
        AtomicBoolean workerInterrupted = new AtomicBoolean();
        CountDownLatch workerDone = new CountDownLatch(1);
        // The caller is marked interrupted before the helper joins its worker.
        Thread.currentThread().interrupt();
        ThreadUtils.executeCallbackInNewThread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                workerInterrupted.set(true);
            }
            workerDone.countDown();
        }, "worker", false, true, false);
        // Thread.interrupted checks the flag and also clears it, so this proves the helper kept
        // the caller's interrupt. The worker finishes its 500 ms sleep and is never interrupted.
        assertTrue(Thread.interrupted());
        workerDone.await();
        assertFalse(workerInterrupted.get());
    }
}
