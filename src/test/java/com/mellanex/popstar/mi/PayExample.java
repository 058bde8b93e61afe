/*
 * Walks a host app's whole flow against a local billing server under Robolectric: init with the
 * server's keys, fetch the user and the products, buy one, query that order and the order list,
 * then shut down. Each call gets its own Printer, which prints its callbacks and blocks for the
 * next one, so the calls run one after another. If -Dplatform names a package, it is installed
 * first so init sees it. For hiveview, the run plays the pay screen and returns a cancel.
 */
package com.mellanex.popstar.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.talsavia.pdk.api.PtFacade;
import com.talsavia.pdk.api.PtProduct;
import com.talsavia.pdk.api.PtPurchaseListener;
import com.talsavia.pdk.api.PtReceipt;
import com.talsavia.pdk.api.PtUser;

import gamestore.BillingServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The host app's part, against the billing stand-in: mvn -q test -Dtest=PayExample, with
 * -Dplatform=com.hiveview.user or com.coocaa.sky.ccapi (none by default), -Dproduct=ID (the first
 * by default) and -Dcount=N (1 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
	/** The game's screen. As the SDK asks, it hands the hiveview pay screen's result on. */
	public static class GameActivity extends Activity {
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// The facade reads the pay screen's request code, result and data from this call. The
			// hiveview purchase's cancel comes through here.
			PtFacade.getInstance().cancelCallBack(requestCode, resultCode, data);
		}
	}

	/** Prints each callback as it comes; await waits for the next one. */
	static class Printer<T> implements PtPurchaseListener<T> {
		private final String call;
		/**
		 * An unbounded queue. Callbacks from background threads add to it, and await takes the
		 * answers in arrival order.
		 */
		private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

		Printer(String call) {
			this.call = call;
		}

		public void onSuccess(T result) {
			answer("onSuccess " + describe(result), result);
		}

		public void onFailure(int code, String message) {
			// trim removes the spaces around messages such as the time-out's " net connect time
			// out ".
			answer("onFailure " + code + " " + message.trim(), message);
		}

		public void onCancel() {
			answer("onCancel", "cancel");
		}

		public void onReady() {
			answer("onReady: the pay dialog with its two QR codes is up", "ready");
		}

		private void answer(String line, Object value) {
			System.out.println(call + ": " + line);
			answers.add(value);
		}

		Object await(int seconds) throws InterruptedException {
			// poll returns null when nothing arrives in time. await prints that and passes the
			// null on to the caller.
			Object answer = answers.poll(seconds, TimeUnit.SECONDS);
			if (answer == null) {
				System.out.println(call + ": no answer in " + seconds + " s");
			}
			return answer;
		}
	}

	/**
	 * Recurses into lists, so a product list prints as [coins100 100 coins 6.00, ...]. Any other
	 * non-list result throws ClassCastException.
	 */
	static String describe(Object result) {
		if (result instanceof PtUser) {
			PtUser user = (PtUser) result;
			return user.getUserName() + " (" + user.getNickname() + ", " + user.getUuid() + ")";
		} else if (result instanceof PtProduct) {
			PtProduct product = (PtProduct) result;
			return product.getProductId() + " " + product.getName() + " " + product.getPrice();
		} else if (result instanceof PtReceipt) {
			PtReceipt receipt = (PtReceipt) result;
			return "order " + receipt.getOrderId() + " status " + receipt.getStatus();
		}
		List<String> items = new ArrayList<String>();
		for (Object item : (List<?>) result) {
			items.add(describe(item));
		}
		return items.toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		BillingServer server = BillingServer.start();
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		String platform = System.getProperty("platform", "");
		// When the property is empty, no platform package is installed and the purchase shows the
		// SDK's own QR dialog.
		if (!platform.isEmpty()) {
			PackageInfo app = new PackageInfo();
			app.packageName = platform;
			shadowOf(activity.getPackageManager()).installPackage(app);
		}
		PtFacade pdk = PtFacade.getInstance();
		pdk.init(activity, "popstar", server.appPrivateKey, server.serverPublicKey);
		System.out.println("init: initialized " + pdk.isInitialized() + ", platform app "
				+ (platform.isEmpty() ? "none" : platform));

		Printer<PtUser> user = new Printer<PtUser>("requestUserInfo");
		pdk.requestUserInfo(user);
		user.await(10);
		Printer<ArrayList<PtProduct>> products = new Printer<ArrayList<PtProduct>>("requestProductList");
		pdk.requestProductList("pdk", products);
		ArrayList<PtProduct> list = (ArrayList<PtProduct>) products.await(10);
		PtProduct product = list.get(0);
		for (PtProduct each : list) {
			// Keeps the last product whose id matches -Dproduct, otherwise the first. With the
			// property unset, equals(null) is false for every product, so list.get(0) stays.
			product = each.getProductId().equals(System.getProperty("product")) ? each : product;
		}

		Printer<PtReceipt> purchase = new Printer<PtReceipt>("requestPurchase "
				+ product.getProductId());
		// Integer.getInteger reads -Dcount, and gives 1 when it is unset or not a number.
		pdk.requestPurchase(product, Integer.getInteger("count", 1), purchase);
		if ("com.hiveview.user".equals(platform)) {
			IntentForResult pay = null;
			// Checks up to 100 times, 100 ms apart, so about 10 s, for the pay screen the facade
			// starts. If none starts, pay stays null.
			for (int i = 0; i < 100 && pay == null; i++) {
				Thread.sleep(100);
				pay = shadowOf(activity).getNextStartedActivityForResult();
			}
			Bundle extras = pay.intent.getExtras();
			// Removed so the printed line leaves the pay token out.
			extras.remove("token");
			System.out.println("hiveview pay screen started for request code " + pay.requestCode
					+ ": " + pay.intent + " " + extras + ", and a pay token");
			System.out.println("hiveview pay screen: the user cancels");
			// Returns RESULT_CANCELED with code E000014, the code the tests show producing
			// onCancel. It reaches the facade through GameActivity.onActivityResult.
			shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_CANCELED,
					new Intent().putExtra("payCashResult", "{\"code\":\"E000014\"}"));
		}
		// The first answer depends on the path: ready for the QR dialog, cancel for hiveview,
		// success or failure for coocaa.
		purchase.await(10);

		// The order's id, as the game's own server learns it from the billing server.
		String order = server.lastOrder();
		// The app's versionCode as text, which is the form requestReceipts is given.
		String version = String.valueOf(activity.getPackageManager()
				.getPackageInfo(activity.getPackageName(), 0).versionCode);
		Printer<PtReceipt> receipt = new Printer<PtReceipt>("requestReceipts " + order);
		pdk.requestReceipts(activity.getPackageName(), order, version, receipt);
		// Only 6 s, because receipt queries repeat while the order is unpaid, so an unpaid order
		// may give no answer in that time.
		receipt.await(6);
		Printer<ArrayList<PtReceipt>> receipts = new Printer<ArrayList<PtReceipt>>("requestReceipteList");
		pdk.requestReceipteList(receipts);
		receipts.await(10);

		pdk.shutdown();
		// After shutdown, isInitialized reports false.
		System.out.println("shutdown: initialized " + pdk.isInitialized());
	}
}
