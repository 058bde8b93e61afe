/*
 * Runs repeatedly on a timer. Each run advances the loading dots, then checks the elapsed time
 * against the facade's pollTimeout. Once the time has passed, it removes the loading view and
 * reports the time-out to the listener.
 */
package com.talsavia.pdk.api;

import java.util.TimerTask;

import org.apache.http.HttpStatus;

/**
 * Ticks the loading view. Once pollTimeout has passed since the polling began, it ends the loading
 * and reports the time-out; dismissLoading cancels it before then.
 */
class PollTimerTask extends TimerTask {
	private final PtFacade facade;
	private final PtPurchaseListener<PtReceipt> listener;

	PollTimerTask(PtFacade facade, PtPurchaseListener<PtReceipt> listener) {
		this.facade = facade;
		this.listener = listener;
		// The clock starts when the task is built, not at its first run, so any scheduling delay
		// counts toward pollTimeout.
		facade.lastPollTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		// loadingCount lives in the facade and grows on every run. The view shows count % 4 dots.
		facade.loadingCount++;
		LoadingView view = facade.loadingView;
		if (view != null) {
			view.tick(facade.loadingCount);
		}
		// Example: with pollTimeout at 500, as a test sets it, the first run more than 500 ms
		// after construction ends the loading and reports 408.
		if (System.currentTimeMillis() - facade.lastPollTime > facade.pollTimeout) {
			Logger.log("PtFacade PollTimerTask loading timed out");
			facade.dismissLoading();
			if (listener != null) {
				listener.onFailure(HttpStatus.SC_REQUEST_TIMEOUT, " net connect time out ");
			}
		}
	}
}
