/*
 * Dark, full-text overlay whose dots tick advances; tick may be called from any thread.
 */
package com.talsavia.pdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown while an order is made: "Loading" and a row of dots that grows with each tick.
 */
public class LoadingView extends TextView {
	public LoadingView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextSize(28);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xCC000000);
		setText("Loading");
	}

	void tick(final int count) {
		post(new Runnable() {
			@Override
			public void run() {
				// count % 4 picks 0 to 3 dots: count 5 shows "Loading." and count 4 shows
				// "Loading" again. post runs the update on the view's own thread, because ticks
				// come from a timer thread.
				setText("Loading" + "...".substring(0, count % 4));
			}
		});
	}
}
