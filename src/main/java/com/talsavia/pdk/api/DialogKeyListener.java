/*
 * Handles keys for the pay dialog, acting only on the back key's key-down. It sets the facade's
 * stopped flag, then removes the pay view and the loading view, and returns true to consume the
 * event. Any other key or action returns false, so the caller handles it.
 */
package com.talsavia.pdk.api;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The pay dialog's keys. Back ends the receipt polling and removes the pay and loading views.
 */
class DialogKeyListener implements DialogInterface.OnKeyListener {
	private final PtFacade facade;

	DialogKeyListener(PtFacade facade) {
		this.facade = facade;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		Logger.log("PtFacade DialogKeyListener back key closes the pay dialog");
		facade.setStopped(true);
		facade.dismissPayView();
		facade.dismissLoading();
		return true;
	}
}
