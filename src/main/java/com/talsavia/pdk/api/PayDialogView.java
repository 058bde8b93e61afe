/*
 * Lays out the dialog vertically and centred on white: one text line, then a horizontal row of the
 * two QR images. It watches every key event it gets, so the facade's back-key handling works even
 * though the view is not a real dialog.
 */
package com.talsavia.pdk.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The pay dialog: the product's name, price and count above its two QR images, each a quarter of
 * the display wide. It hands its keys to the facade's keyListener; when that closes the dialog,
 * the listener hears onCancel.
 */
public class PayDialogView extends LinearLayout {
	private final PtPurchaseListener<PtReceipt> listener;

	public PayDialogView(Activity activity, Bitmap leftBitmap, Bitmap rightBitmap,
			String name, String price, int count, Display display,
			PtPurchaseListener<PtReceipt> listener) {
		super(activity);
		this.listener = listener;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.WHITE);
		// Focusable, so the view receives the remote's key events in dispatchKeyEvent.
		setFocusable(true);
		TextView text = new TextView(activity);
		// Example: name "100 coins", price "6.00" and count 2 give "100 coins  6.00 x 2", as the
		// test expects.
		text.setText(name + "  " + price + " x " + count);
		text.setTextColor(Color.BLACK);
		text.setTextSize(24);
		addView(text);
		LinearLayout codes = new LinearLayout(activity);
		// Integer division: a display 1920 wide gives images of 480 by 480.
		int size = display.getWidth() / 4;
		for (Bitmap bitmap : new Bitmap[] { leftBitmap, rightBitmap }) {
			ImageView image = new ImageView(activity);
			image.setImageBitmap(bitmap);
			codes.addView(image, new LayoutParams(size, size));
		}
		addView(codes);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// onKey gets a null dialog, which DialogKeyListener never reads. It consumes only a back
		// key-down, so every other key falls through to super.
		if (PtFacade.getInstance().keyListener.onKey(null, event.getKeyCode(), event)) {
			if (listener != null) {
				// onCancel comes after the listener has already removed the views, and on the
				// thread that dispatched the key. A null listener is allowed.
				listener.onCancel();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
