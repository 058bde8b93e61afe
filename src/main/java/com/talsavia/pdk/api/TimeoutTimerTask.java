/*
 * Runs on a timer and sets the purchase's timedOut flag once its start time is older than
 * pollTimeout.
 */
package com.talsavia.pdk.api;

import java.util.TimerTask;

/**
 * Marks a purchase as timed out once pollTimeout has passed since it started.
 */
class TimeoutTimerTask extends TimerTask {
	private final PtFacade.PurchaseTask task;

	TimeoutTimerTask(PtFacade.PurchaseTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// pollTimeout is read from the facade on every run, so a changed value applies to the
		// checks that follow.
		if (System.currentTimeMillis() - task.startTime > PtFacade.getInstance().pollTimeout) {
			task.timedOut = true;
		}
	}
}
