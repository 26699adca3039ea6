/*
 * A Waiter with a zero timeout whose wait returns at once, doing nothing.
 */
package com.belvodex.istf.webdriver.controls.waiters;

public class NullWaiter extends Waiter {

	public NullWaiter() {
		super(0L);
	}

	@Override
	protected Waiter spawn() {
		return new NullWaiter();
	}

	@Override
	protected void doWait() {

	}

}
