/*
 * Creates the loading view on a new looper thread and adds it through the window manager. It
 * stores the manager and the view in the facade's fields, where others find them; PollTimerTask
 * ticks loadingView.
 */
package com.talsavia.pdk.api;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

/**
 * Shows the loading view from its own thread, the way PayViewThread shows the pay view.
 */
class PollStartRunnable implements Runnable {
	private final PtFacade facade;

	PollStartRunnable(PtFacade facade) {
		this.facade = facade;
	}

	@Override
	public void run() {
		// prepare gives this thread a message queue, so the view's posted updates run here. loop
		// then blocks this thread until the looper quits.
		Looper.prepare();
		facade.windowManager = (WindowManager) facade.activity
				.getSystemService(Context.WINDOW_SERVICE);
		LoadingView view = new LoadingView(facade.activity);
		facade.loadingView = view;
		facade.windowManager.addView(view, new WindowManager.LayoutParams());
		Looper.loop();
	}
}
