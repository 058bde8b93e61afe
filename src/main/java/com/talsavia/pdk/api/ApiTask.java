/*
 * Base for one server call run as a Runnable: run logs the request's class name, then calls the
 * subclass's execute on the same thread.
 */
package com.talsavia.pdk.api;

/**
 * One request to the server and the listener that hears its answer, run on a background thread.
 */
abstract class ApiTask implements Runnable {
	private final Object request;

	ApiTask(Object request, PtResponseListener<?> listener) {
		this.request = request;
	}

	@Override
	public void run() {
		Logger.log("ApiTask run " + request.getClass().getSimpleName());
		execute();
	}

	abstract void execute();
}
