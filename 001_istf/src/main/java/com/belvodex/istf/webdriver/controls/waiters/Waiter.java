package com.belvodex.istf.webdriver.controls.waiters;

/**
 * Waits for a page or element state after an action; the timeout is in milliseconds.
 */
public abstract class Waiter {

    protected long timeout;

    protected Waiter(long timeout) {
        this.timeout = timeout;
    }

    /**
     * @return a new waiter of the same kind, timeout and condition
     */
    protected abstract Waiter spawn();

    protected abstract void doWait();

    public void go() {
        doWait();
    }
}
