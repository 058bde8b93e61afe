/*
 * The tests see ready before the pay dialog appears, and cancel after the back key.
 */
package com.talsavia.pdk.api;

/**
 * A purchase also reports that its pay screen is ready and that the user cancelled it.
 */
public interface PtPurchaseListener<T> extends PtResponseListener<T> {
	void onCancel();

	void onReady();
}
