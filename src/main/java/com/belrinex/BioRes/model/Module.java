package com.belrinex.BioRes.model;

import java.util.Date;

/**
 * A bookable feature. Every module starts unpaid; its state comes only through setState.
 */
public abstract class Module {
	private static final long SEVEN_DAYS = 7L * 24 * 3600 * 1000;
	private boolean activated = false;
	private boolean supported = true;
	private boolean useCredits = false;
	private long expiry = 0; // ms, 0 = none

	/**
	 * Hook that runs when the activation changes.
	 */
	protected abstract void doStuff(boolean activate);

	public void setState(boolean activated, boolean supported, boolean useCredits, long expiry) {
		boolean changed = this.activated != activated;
		this.activated = activated;
		this.supported = supported;
		this.useCredits = useCredits;
		this.expiry = expiry;
		if (changed) {
			doStuff(activated);
		}
	}

	/**
	 * False once the expiry has passed.
	 */
	public boolean isActivated() {
		return activated && (expiry == 0 || expiry > new Date().getTime());
	}

	public boolean isSupported() {
		return supported;
	}

	public boolean useCredits() {
		return useCredits;
	}

	public long getExpiry() {
		return expiry;
	}

	/**
	 * True when the activation ends within the next 7 days.
	 */
	public boolean runsOutSoon() {
		return activated && expiry > 0 && expiry - new Date().getTime() < SEVEN_DAYS;
	}
}
