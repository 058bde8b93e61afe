/*
 * Receives a request's result, or a code and a message on failure.
 */
package com.talsavia.pdk.api;

public interface PtResponseListener<T> {
	void onSuccess(T result);

	void onFailure(int code, String message);
}
