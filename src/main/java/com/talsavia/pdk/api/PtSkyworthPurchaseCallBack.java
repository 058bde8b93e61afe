/*
 * Turns the coocaa payment result into the purchase listener's callbacks. Any failure passes
 * coocaa's code and message through unchanged.
 */
package com.talsavia.pdk.api;

import com.coocaa.ccapi.CcApi;

/**
 * Hears the coocaa purchase's result. A paid order is confirmed with the server through
 * requestReceipts; any other result is reported as a failure.
 */
public class PtSkyworthPurchaseCallBack implements CcApi.PurchaseCallBack {
	private final String app;
	private final String order;
	private final String version;
	private final PtPurchaseListener<PtReceipt> listener;

	public PtSkyworthPurchaseCallBack(String app, String order, String version,
			PtPurchaseListener<PtReceipt> listener) {
		this.app = app;
		this.order = order;
		this.version = version;
		this.listener = listener;
	}

	@Override
	public void onPurchaseResult(int resultCode, String message) {
		Logger.log("PtFacade PtSkyworthPurchaseCallBack order:" + order + " result:"
				+ resultCode + " " + message);
		// A paid result does not report success directly. The receipt query answers the same
		// listener, so success carries the server's receipt; the test sees status 2. Any other
		// code, such as 1 with "not paid ...", becomes onFailure.
		if (resultCode == CcApi.RESULT_PAID) {
			PtFacade.getInstance().requestReceipts(app, order, version, listener);
		} else if (listener != null) {
			listener.onFailure(resultCode, message);
		}
	}
}
