/*
 * Holds the shared waiters and creates sleeping ones. DEFAULT polls a script until the document is
 * complete and no jQuery request is active, where jQuery is present. SLEEP pauses the thread for a
 * fixed time. Timeouts are in milliseconds, and pollingInterval is a mutable static read each time
 * a page wait starts.
 */
package com.belvodex.istf.webdriver.controls.waiters;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.BrowserController;

import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The common waiters.
 */
public final class Waiters {

    /**
     * Poll interval of the waits, in milliseconds.
     */
    public static long pollingInterval = 100L;

    /**
     * Waits until the page is loaded and no jQuery request runs, at most webdriver.ajaxtimeout ms
     * (5000).
     */
    public static final Waiter DEFAULT = new PageUpdateWaiter(PropertyProvider.getProperty("webdriver.ajaxtimeout", 5000L));

    public static final Waiter NONE = new NullWaiter();

    private Waiters() {
    }

    /**
     * Returns a new waiter on each call, unlike DEFAULT and NONE, which are shared instances.
     */
    public static Waiter SLEEP(long millis) {
        return new SleepWaiter(millis);
    }

    private static final class PageUpdateWaiter extends Waiter {
        private static final String IS_UPDATED = "return document.readyState == 'complete'"
                + " && (typeof jQuery == 'undefined' || jQuery.active == 0);";

        private PageUpdateWaiter(long timeout) {
            super(timeout);
        }

        @Override
        protected Waiter spawn() {
            return new PageUpdateWaiter(timeout);
        }

        @Override
        protected void doWait() {
            // WebDriverWait takes seconds here, so the millisecond timeout goes through integer
            // division: 5000 gives 5 seconds, and any timeout under 1000 gives 0.
            new WebDriverWait(BrowserController.get().driver(), timeout / 1000L, pollingInterval)
                    .until(driver -> Boolean.TRUE.equals(BrowserController.get().executeScript(IS_UPDATED)));
        }
    }

    private static final class SleepWaiter extends Waiter {
        private SleepWaiter(long timeout) {
            super(timeout);
        }

        @Override
        protected Waiter spawn() {
            return new SleepWaiter(timeout);
        }

        @Override
        protected void doWait() {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before throwing, so code up the stack can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new IstfException("Interrupted while sleeping", e);
            }
        }
    }
}
