/*
 * Stand-in for the coocaa TV pay API (com.coocaa.ccapi), which can't be had here: only the members
 * that the SDK calls. A purchase answers unpaid unless a test's own call has set payer.
 */
package com.coocaa.ccapi;

import android.content.Context;

import java.util.function.Predicate;

public class CcApi {
	public static final int RESULT_PAID = 0;
	public static final int RESULT_UNPAID = 1;

	/**
	 * Set by a test only: it pays the order and says whether it did.
	 */
	public static Predicate<OrderData> payer = null;

	public interface PurchaseCallBack {
		void onPurchaseResult(int resultCode, String message);
	}

	public CcApi(Context context) {
	}

	public void purchase(OrderData order, PurchaseCallBack callBack) {
		boolean paid = payer != null && payer.test(order);
		callBack.onPurchaseResult(paid ? RESULT_PAID : RESULT_UNPAID,
				(paid ? "paid " : "not paid ") + order.getAmount() + " for " + order.getProductName());
	}
}
