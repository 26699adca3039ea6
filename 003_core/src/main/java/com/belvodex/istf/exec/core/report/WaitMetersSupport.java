/*
 * Forwards activate and capture calls for WaitMeter values to WaitMeters while wait-meter
 * reporting is switched on in CoreConfig. The first activate registers every WaitMeter name once,
 * under a lock. An error in register, activate or capture clears a shared flag, which disables all
 * later calls. capture never registers, so it depends on an earlier activate.
 */
package com.belvodex.istf.exec.core.report;

import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.utils.meters.WaitMeters;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides support to WaitMeters report
 */
public final class WaitMetersSupport {

    private static final Logger log = LoggerFactory.getLogger(WaitMetersSupport.class);
    private static final AtomicBoolean isWaitMetersSupport = new AtomicBoolean(true);
    private static final AtomicBoolean isRegistered = new AtomicBoolean();
    private static final Object registeredLock = new Object();

    public static void activate(WaitMeter meter) {
        if (!isAllowed())
            return;

        // The flag avoids taking the lock after registration; the check inside the lock stops a
        // second waiting thread from registering again.
        if (!isRegistered.get()) {
            synchronized (registeredLock) {
                if (!isRegistered.get())
                    register();
            }

            // Checked again because a failed register clears the support flag.
            if (!isAllowed())
                return;
        }

        try {
            WaitMeters.activate(meter.getMeterName());

        } catch (Throwable t) {
            isWaitMetersSupport.set(false);
            log.warn(String.format("WaitMetersSupport.activate(%s). Error has occurred. %s", meter.getMeterName(), t), t);
        }
    }

    public static void capture(WaitMeter meter) {
        if (!isAllowed())
            return;

        try {
            WaitMeters.capture(meter.getMeterName());

        } catch (Throwable t) {
            isWaitMetersSupport.set(false);
            log.warn(String.format("WaitMetersSupport.capture(%s). Error has occurred. %s", meter.getMeterName(), t), t);
        }
    }

    private static void register() {
        try {
            Consumer<WaitMeter> consumer = meter -> WaitMeters.register(meter.getMeterName());
            Arrays.stream(WaitMeter.values()).forEach(consumer);

            // Set only after every name is registered. If one registration throws, this stays
            // false but support is disabled, so register is not retried.
            isRegistered.set(true);

        } catch (Throwable t) {
            isWaitMetersSupport.set(false);
            log.warn(String.format("WaitMetersSupport.register(). Error has occurred. %s", t), t);
        }
    }

    private static boolean isAllowed() {
        return CoreConfig.getInstance().isReportWaitMetersIsOn() && isWaitMetersSupport.get();
    }
}
