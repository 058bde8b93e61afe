/*
 * Tests PtFacade against a local BillingServer under Robolectric, one scenario per test. The
 * scenarios cover plain requests, each platform's purchase path, back-key cancel, receipt retries,
 * signature errors and time-outs. A platform is chosen by installing its package in the shadow
 * package manager before init. The facade is a singleton, so tearDown clears the coocaa payer,
 * restores pollTimeout and shuts the facade down. Callbacks come on background threads and are
 * read through Events' blocking queue; view checks look through the app's root windows.
 */
package com.talsavia.pdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.coocaa.ccapi.CcApi;

import gamestore.BillingServer;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PtFacadeTest {
	private static final String HIVEVIEW = "com.hiveview.user";
	private static final String COOCAA = "com.coocaa.sky.ccapi";

	/**
	 * The same instance in every test, so any state tearDown does not reset carries into the next
	 * test.
	 */
	private final PtFacade facade = PtFacade.getInstance();
	private BillingServer server;
	private Activity activity;

	/** Each callback as a line of text, in the order they came. */
	static class Events<T> implements PtPurchaseListener<T> {
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		/**
		 * volatile, because a callback thread writes it and the test thread reads it.
		 */
		volatile T result;

		public void onSuccess(T result) {
			this.result = result;
			lines.add("success");
		}

		public void onFailure(int code, String message) {
			lines.add("failure " + code + " " + message.trim());
		}

		public void onCancel() {
			lines.add("cancel");
		}

		public void onReady() {
			lines.add("ready");
		}

		/**
		 * Returns null when nothing arrives within the wait; tests use this to assert that no
		 * callback came.
		 */
		String next(int seconds) throws InterruptedException {
			return lines.poll(seconds, TimeUnit.SECONDS);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = BillingServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// CcApi.payer is static and would pay the next test's orders, so it is cleared here. 60000
		// is the time-out restored for the next test.
		CcApi.payer = null;
		facade.pollTimeout = 60000;
		facade.shutdown();
	}

	/**
	 * Packages are installed before init, because the choice of platform is made during init.
	 */
	private void init(String... installed) {
		for (String name : installed) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(activity.getPackageManager()).installPackage(info);
		}
		facade.init(activity, "app", server.appPrivateKey, server.serverPublicKey);
	}

	private PtProduct firstProduct() throws Exception {
		Events<ArrayList<PtProduct>> products = new Events<ArrayList<PtProduct>>();
		facade.requestProductList("pdk", products);
		assertEquals("success", products.next(10));
		return products.result.get(0);
	}

	/** The view of that type in a window of the app, or null. */
	private static <V extends View> V shown(Class<V> type) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Every window added through the window manager is listed here, including the views added
		// from PollStartRunnable's own thread.
		for (String name : windows.getViewRootNames()) {
			View view = windows.getRootView(name);
			if (type.isInstance(view)) {
				return type.cast(view);
			}
		}
		return null;
	}

	/** A purchase's timeout timer: its thread is named Timer-N and, unlike polling's, no daemon. */
	private static boolean purchaseTimerRuns() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Any non-daemon Timer- thread counts, so the check holds only while no other such
			// timer is running.
			if (thread.getName().startsWith("Timer-") && !thread.isDaemon()) {
				return true;
			}
		}
		return false;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives each condition 10 s, checking every 50 ms, and fails the test with "timed out"
		// after that.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * The key's encoded form as NO_WRAP base64: X.509 for a public key, PKCS#8 for a private one,
	 * the forms RequestSigner decodes.
	 */
	private static String base64(Key key) {
		return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
	}

	@Test
	public void shutdownRemovesTheLoadingViewAndEndsInit() throws Exception {
		init();
		assertTrue(facade.isInitialized());
		// Polling alone, with no purchase, puts up the loading view; shutdown must then remove it.
		facade.startPolling(new Events<PtReceipt>());
		waitFor(() -> shown(LoadingView.class) != null);
		facade.shutdown();
		assertFalse(facade.isInitialized());
		waitFor(() -> shown(LoadingView.class) == null);
	}

	@Test
	public void userInfoIsTheDevicesUser() throws Exception {
		init();
		Events<PtUser> user = new Events<PtUser>();
		facade.requestUserInfo(user);
		assertEquals("success", user.next(10));
		// The server names the user "tv-" plus the serial the request carries.
		assertEquals("tv-" + Build.SERIAL, user.result.getUserName());
	}

	@Test
	public void productListHoldsTheCatalogue() throws Exception {
		init();
		PtProduct product = firstProduct();
		assertEquals("coins100", product.getProductId());
		assertEquals("6.00", product.getPrice());
	}

	@Test
	public void ownPathShowsQrCodesUntilTheOrderIsPaid() throws Exception {
		// Once the coocaa app is gone, a new init takes the SDK's own path again.
		init(COOCAA);
		// Removing the package and calling init again switches to the own path, so the platform is
		// chosen anew on each init.
		shadowOf(activity.getPackageManager()).removePackage(COOCAA);
		init();
		PtProduct product = firstProduct();
		Events<PtReceipt> purchase = new Events<PtReceipt>();
		facade.requestPurchase(product, 2, purchase);
		assertEquals("ready", purchase.next(10));
		waitFor(() -> shown(PayDialogView.class) != null);
		TextView text = (TextView) shown(PayDialogView.class).getChildAt(0);
		// Two spaces sit between name and price, and " x " comes before the count.
		assertEquals("100 coins  6.00 x 2", text.getText().toString());
		// The own path shows the dialog with no loading view over it.
		assertNull(shown(LoadingView.class));
		// The purchase's time-out timer thread ends while the dialog is still up, before any
		// payment.
		waitFor(() -> !purchaseTimerRuns());

		// markPaid returns true for an order the server knows.
		assertTrue(server.markPaid(server.lastOrder()));
		// The repeated status query sees the payment, reports success with status 2, and the
		// dialog is then removed.
		assertEquals("success", purchase.next(10));
		assertEquals(2, purchase.result.getStatus());
		waitFor(() -> shown(PayDialogView.class) == null);
	}

	@Test
	public void backKeyClosesThePayDialogAndEndsPolling() throws Exception {
		init();
		Events<PtReceipt> purchase = new Events<PtReceipt>();
		facade.requestPurchase(firstProduct(), 1, purchase);
		assertEquals("ready", purchase.next(10));
		waitFor(() -> shown(PayDialogView.class) != null);
		shown(PayDialogView.class).dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// cancel arrives within 1 s, because dispatchKeyEvent calls onCancel right away on the
		// test thread.
		assertEquals("cancel", purchase.next(1));
		waitFor(() -> shown(PayDialogView.class) == null);

		// The query already under way ends at its unpaid reply; none follows to see the payment.
		assertNull(purchase.next(7));
		server.markPaid(server.lastOrder());
		// A payment made after the cancel brings no success either, because no query follows.
		assertNull(purchase.next(6));
	}

	@Test
	public void hiveviewStartsItsPayScreenAndOnlyE000014Cancels() throws Exception {
		init(HIVEVIEW);
		Events<PtReceipt> purchase = new Events<PtReceipt>();
		facade.requestPurchase(firstProduct(), 3, purchase);
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.hiveview.pay.cashpay", started.intent.getAction());
		// The pay screen is started for result with request code 6. cancelCallBack is then given
		// the same code.
		assertEquals(6, started.requestCode);
		// 18.00 is 3 x 6.00, so cashAmt is the whole order's amount, not one item's price.
		assertEquals("18.00", started.intent.getStringExtra("cashAmt"));
		assertEquals("100 coins", started.intent.getStringExtra("productName"));
		assertEquals(activity.getPackageName(), started.intent.getStringExtra("packageName"));

		// With code E000001 and RESULT_OK, no callback comes within 1 s. Only E000014 gives
		// cancel, also with RESULT_OK here.
		facade.cancelCallBack(6, Activity.RESULT_OK,
				new Intent().putExtra("payCashResult", "{\"code\":\"E000001\"}"));
		assertNull(purchase.next(1));
		facade.cancelCallBack(6, Activity.RESULT_OK,
				new Intent().putExtra("payCashResult", "{\"code\":\"E000014\"}"));
		assertEquals("cancel", purchase.next(1));
	}

	@Test
	public void coocaaIsChosenOverHiveviewAndReportsItsResult() throws Exception {
		// With both packages installed, the coocaa path is taken.
		init(HIVEVIEW, COOCAA);
		PtProduct product = firstProduct();
		Events<PtReceipt> unpaid = new Events<PtReceipt>();
		facade.requestPurchase(product, 1, unpaid);
		// No payer is set, so the payment result is not paid. The callback reports it as failure
		// code 1 with the message, and no receipt query is made.
		assertEquals("failure 1 not paid 6.00 for 100 coins", unpaid.next(10));

		// The payer marks the trade id paid on the server, so trade_id equals the server's order
		// id. The paid result then leads to a receipt query that succeeds.
		CcApi.payer = order -> server.markPaid(order.getTradeId());
		Events<PtReceipt> paid = new Events<PtReceipt>();
		facade.requestPurchase(product, 1, paid);
		assertEquals("success", paid.next(10));
		assertEquals(server.lastOrder(), paid.result.getOrderId());
		assertEquals(2, paid.result.getStatus());
	}

	@Test
	public void receiptQueryAsksAgainUntilTheOrderIsPaid() throws Exception {
		init(COOCAA);
		Events<PtReceipt> unpaid = new Events<PtReceipt>();
		facade.requestPurchase(firstProduct(), 1, unpaid);
		assertTrue(unpaid.next(10).startsWith("failure 1"));
		String order = server.lastOrder();
		// Clears the stop flag so that requestReceipts keeps asking while the order is unpaid.
		facade.setStopped(false);
		Events<PtReceipt> receipt = new Events<PtReceipt>();
		facade.requestReceipts(activity.getPackageName(), order, "7", receipt);
		// While the order is unpaid, no callback comes within 2 s, because the query repeats
		// instead of answering.
		assertNull(receipt.next(2));
		server.markPaid(order);
		// A repeated query finds the payment within 8 s.
		assertEquals("success", receipt.next(8));
		assertEquals(order, receipt.result.getOrderId());
	}

	@Test
	public void receiptListHoldsThePaidOrdersAndIs403WithoutAny() throws Exception {
		init(COOCAA);
		CcApi.payer = order -> server.markPaid(order.getTradeId());
		Events<PtReceipt> paid = new Events<PtReceipt>();
		facade.requestPurchase(firstProduct(), 1, paid);
		assertEquals("success", paid.next(10));
		Events<ArrayList<PtReceipt>> list = new Events<ArrayList<PtReceipt>>();
		facade.requestReceipteList(list);
		assertEquals("success", list.next(10));
		// The newest paid order is the last one in the list.
		PtReceipt last = list.result.get(list.result.size() - 1);
		assertEquals(paid.result.getOrderId(), last.getOrderId());
		assertEquals(2, last.getStatus());

		// A new serial makes the device unknown to the server. With no paid orders, the list is
		// reported as failure 403 with the server's message.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "NEW-DEVICE");
		Events<ArrayList<PtReceipt>> none = new Events<ArrayList<PtReceipt>>();
		facade.requestReceipteList(none);
		assertEquals("failure 403 receipt list is empty", none.next(10));
	}

	@Test
	public void replyWithAnotherSignatureGetsNoCallback() throws Exception {
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Replies signed with the server's key fail verification against this other public key, so
		// no callback comes within 2 s.
		facade.init(activity, "app", server.appPrivateKey, base64(other.getPublic()));
		Events<PtUser> user = new Events<PtUser>();
		facade.requestUserInfo(user);
		assertNull(user.next(2));
	}

	@Test
	public void badRequestsReportTheServersMessage() throws Exception {
		init();
		Events<PtReceipt> purchase = new Events<PtReceipt>();
		// A product id the server does not know, built without going through the product list.
		PtProduct unknown = PtProduct.parseList("{\"products\":[{\"product_id\":\"gold\"}]}").get(0);
		facade.requestPurchase(unknown, null, 1, purchase, true);
		assertEquals("failure 400 unknown product", purchase.next(10));

		Events<PtReceipt> receipt = new Events<PtReceipt>();
		facade.requestReceipts(activity.getPackageName(), "O-none", "7", receipt);
		assertEquals("failure 400 unknown order", receipt.next(10));
		// After the failure, ready still comes on the same listener.
		assertEquals("ready", receipt.next(1));

		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The server does not know this private key, so it rejects the request's signature with
		// 400 and its message.
		facade.init(activity, "app", base64(other.getPrivate()), server.serverPublicKey);
		Events<PtUser> user = new Events<PtUser>();
		facade.requestUserInfo(user);
		assertEquals("failure 400 bad signature", user.next(10));
	}

	@Test
	public void loadingTimesOutWithAFailure() throws Exception {
		init();
		// 500 ms lets PollTimerTask report 408 within the 3 s wait; tearDown restores 60000.
		facade.pollTimeout = 500;
		Events<PtReceipt> purchase = new Events<PtReceipt>();
		facade.startPolling(purchase);
		waitFor(() -> shown(LoadingView.class) != null);
		// Events trims the message, so its surrounding spaces are gone here.
		assertEquals("failure 408 net connect time out", purchase.next(3));
		waitFor(() -> shown(LoadingView.class) == null);
	}
}
