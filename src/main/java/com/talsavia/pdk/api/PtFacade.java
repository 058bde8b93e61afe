/*
 * Runs in-app purchases through a singleton facade. init picks a payment platform by checking
 * which of two packages is installed, falling back to a QR-code flow of its own. Each public
 * request resolves the package name and version, derives a token from the device serial, signs the
 * request with signKey and runs an ApiTask on a fresh thread. Each task calls the store's HTTP
 * API, checks the response signature with verifyKey and reports to the caller's listener. A
 * purchase then does one of three things: it shows two QR images in an overlay window and
 * re-queries the order status every 5 s, it starts another app's pay activity, or it hands the
 * order to CcApi. init must run before any request; shutdown clears the context and ends further
 * status polling.
 */
package com.talsavia.pdk.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import com.coocaa.ccapi.CcApi;
import com.coocaa.ccapi.OrderData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class PtFacade {
	/**
	 * Returns the activity stored by init, or null before init and after shutdown.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Host activity from init; it starts the pay activity and supplies the WindowManager for the
	 * QR overlay.
	 */
	Activity activity;
	private Context context;
	private String appId;
	private AlertDialog dialog = null;
	/**
	 * signKey, verifyKey and packageNameOverride are static although init writes them through
	 * this, so every reference to the class shares one value. signKey signs outgoing requests and
	 * verifyKey checks response signatures.
	 */
	private static String signKey = null;
	private static String verifyKey = null;
	private static String packageNameOverride = null;
	/**
	 * Once this is non-zero, resolveVersionCode returns it instead of asking PackageManager.
	 */
	private int cachedVersionCode = 0;
	/**
	 * Shared across threads: PayViewThread sets windowManager and payView, and dismissPayView,
	 * dismissLoading and shutdown read or clear them.
	 */
	WindowManager windowManager = null;
	private PayDialogView payView = null;
	LoadingView loadingView = null;
	private PayViewThread payViewThread = null;
	/**
	 * Set by shutdown and cleared by showPayDialog; ReceiptQueryTask checks it before scheduling
	 * the next status query.
	 */
	private boolean stopped = false;
	/**
	 * Polling timer created by schedulePolling and cancelled by dismissLoading; PurchaseTask has
	 * its own timer field that hides this one.
	 */
	Timer timer = null;
	int loadingCount = 0;
	long lastPollTime = 0;
	/**
	 * One minute, in milliseconds.
	 */
	long pollTimeout = 60000;
	/**
	 * Listener kept by startPayActivity so that cancelCallBack can report a cancel from the pay
	 * activity's result.
	 */
	private PtPurchaseListener<PtReceipt> purchaseListener;

	/**
	 * Order matters: init keeps the last installed entry, so when both packages are present
	 * platforms[1] wins.
	 */
	private static String[] platforms = { "com.hiveview.user",
			"com.coocaa.sky.ccapi" };
	/**
	 * Platform id used when neither package in platforms is installed; it selects the QR-code
	 * flow.
	 */
	private static String sdkPkgName = "com.talsavia.pdk";
	private String platform = null;
	/**
	 * Profile sent with a purchase: index 0 for the sdkPkgName fallback, 1 for platforms[0] and 2
	 * for platforms[1]. requestPurchase and PurchaseTask must pick the same index so the signed
	 * data and the posted entity name the same profile.
	 */
	private static String[] profileNames = { "putao", "damai", "chuangwei" };

	// Set when the hiveview pay activity reports a cancel, cleared by a new purchase
	private boolean cancelled = false;

	DialogInterface.OnKeyListener keyListener = new DialogKeyListener(this);

	/**
	 * Eager singleton created when the class loads, so getInstance never returns null, but the
	 * facade cannot serve requests until init runs.
	 */
	private static PtFacade INSTANCE = new PtFacade();

	public static PtFacade getInstance() {
		return INSTANCE;
	}

	PtFacade() {
		Logger.log("PtFacade", " PtFacade construct");
	}

	/**
	 * Must run before any request. It stores the activity as context, stores both keys and chooses
	 * the platform. Example: with only platforms[0] installed, platform becomes platforms[0]; with
	 * neither installed, it becomes sdkPkgName.
	 */
	public void init(Activity activity, String appId, String signKey,
			String verifyKey) {
		this.activity = activity;
		this.context = activity;
		this.appId = appId;
		this.signKey = signKey;
		this.verifyKey = verifyKey;

		// A new init scans afresh, so a platform app removed since the last one is not chosen.
		this.platform = null;
		// Each installed entry overwrites the previous choice, so the last installed one wins.
		for (int i = 0; i < platforms.length; i++) {
			String platform = platforms[i];
			boolean installed = isPackageInstalled(platform);
			if (installed) {
				this.platform = platform;
			}
		}

		// platform here is the field again, because the local variable of the same name ended with
		// the loop.
		if (platform == null) {
			platform = sdkPkgName;
		}
	}

	/**
	 * Reads the JSON string in the payCashResult extra. Only when its code field is E000014 and
	 * startPayActivity has stored a listener does it set cancelled and call onCancel; cancelled
	 * makes requestReceipts skip further queries on platforms[0]. Any other code, or JSON that
	 * fails to parse, does nothing.
	 */
	public void cancelCallBack(int requestCode, int resultCode, Intent data) {
		String payResult = data.getStringExtra("payCashResult");
		String code = null;
		try {
			code = new JSONObject(payResult).getString("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (purchaseListener != null && code != null
				&& "E000014".equals(code)) {
			cancelled = true;
			purchaseListener.onCancel();
		}
	}

	/**
	 * Creates the order on the server and starts the payment flow for the chosen platform, all on
	 * the thread from runInBackground. A timeout timer runs alongside the HTTP calls and is
	 * cancelled when execute ends.
	 */
	protected class PurchaseTask extends ApiTask {
		private Timer timer = null;
		/**
		 * Read after the QR images are fetched; when it is true, the dialog is not shown and the
		 * listener gets a timeout failure instead.
		 */
		boolean timedOut = false;
		long startTime = 0;
		private PurchaseRequest request;
		private PtProduct product;
		private PtPurchaseListener<PtReceipt> listener;

		public PurchaseTask(final PurchaseRequest request,
				PtProduct product, PtPurchaseListener<PtReceipt> listener) {
			super(request, listener);
			this.request = request;
			this.product = product;
			this.listener = listener;
			this.timer = new Timer();
			startTime = System.currentTimeMillis();
		}

		@Override
		void execute() {
			String json = null;
			// The first timeout check runs 300 ms after execute, then every 200 ms, until execute
			// ends and cancels this task's timer.
			timer.schedule(new TimeoutTimerTask(this), 300, 200);
			HttpEntity params = null;

			// The three branches differ only in the profile name, which must match the one
			// requestPurchase signed with. If platform matches none of them, params stays null.
			if (sdkPkgName.equals(platform)) {
				params = ApiUrlBuilder.buildPurchaseEntity(request.getApp(),
						request.getUuid(), request.getToken(), request.getProductId(),
						request.getCount(), request.getVersion(), request.getTimestamp(), request.getSerial(),
						profileNames[0], request.getSign(), request.getSignType());
			} else if (platforms[0].equals(platform)) {
				params = ApiUrlBuilder.buildPurchaseEntity(request.getApp(),
						request.getUuid(), request.getToken(), request.getProductId(),
						request.getCount(), request.getVersion(), request.getTimestamp(), request.getSerial(),
						profileNames[1], request.getSign(), request.getSignType());
			} else if (platforms[1].equals(platform)) {
				params = ApiUrlBuilder.buildPurchaseEntity(request.getApp(),
						request.getUuid(), request.getToken(), request.getProductId(),
						request.getCount(), request.getVersion(), request.getTimestamp(), request.getSerial(),
						profileNames[2], request.getSign(), request.getSignType());
			}

			HttpClient client = HttpClientFactory.create();
			HttpPost post = new HttpPost(
					"https://play.gamestore.example/api/v1.1/order/create/?");
			post.setEntity(params);
			try {
				HttpResponse response = client.execute(post);
				int statusCode = response.getStatusLine().getStatusCode();
				// readStream never returns null, so json is null only when the entity had no
				// content stream.
				InputStream inputStream = response.getEntity().getContent();
				if (inputStream != null) {
					json = readStream(inputStream);
				}
				Logger.log("PtFacade",
						" RequestPurchaseRunnable requst url "
								+ post.getURI().toString() + "  ; statusCode"
								+ statusCode + " ; json:" + json);
				switch (statusCode) {
				case HttpStatus.SC_OK:
					if (json != null) {
						PurchaseResponse purchaseResponse = PurchaseResponse
								.parse(json);

						String verifyData = PurchaseResponse
								.buildVerifyData(purchaseResponse);

						Logger.log(
								"PtFacade",
								" get purchase from response :getPay_url:  getSign:"
										+ purchaseResponse.getSign()
										+ " verifyData:" + verifyData);
						// The order is acted on only if the server's signature over the rebuilt
						// verify data checks out against verifyKey. On failure only a log line is
						// written and the listener is never called.
						boolean verifyResult = RequestSigner.verify(
								verifyData.getBytes(), verifyKey,
								purchaseResponse.getSign());
						if (verifyResult) {
							Logger.log("PtFacade RequestPurchaseRunnable verify sucess ");
							Logger.log("PtFacade RequestPurchaseRunnable statusCode:"
									+ statusCode
									+ " current platform is :"
									+ platform );
							// QR-code flow: the pay URL holds two image URLs, which are split into
							// a left one and a right one.
							if (sdkPkgName.equals(platform)) {
								String pay_url = purchaseResponse.getPayUrl();
								String[] pay_url_array = PurchaseResponse
										.splitPayUrl(pay_url);
								Logger.log("PtFacade pay_url_array[0]:"
										+ pay_url_array[0]
										+ "  , pay_url_array[1]....."
										+ pay_url_array[1]);

								// Each fetch makes up to four attempts, so two failing fetches
								// mean 1.8 s of sleeping on this thread while the timeout timer
								// keeps running.
								InputStream leftImageStream = getImageStreamWithRetry(pay_url_array[0]);
								InputStream rightImageStream = getImageStreamWithRetry(pay_url_array[1]);

								// One image is enough to show the dialog; the listener gets a 400
								// failure only when both fetches failed.
								if (leftImageStream == null
										&& rightImageStream == null) {
									if (listener != null) {
										listener.onFailure(
												HttpStatus.SC_BAD_REQUEST,
												" QR Code read failure ");
									}
								} else {
									if (!timedOut) {
										dismissLoading();
										// The bitmaps are decoded here on the task thread.
										// showPayDialog then adds the overlay on its own thread
										// and starts status polling for the new order id.
										showPayDialog(
												request.getApp(),
												purchaseResponse.getOrderId(),
												request.getVersion(),
												product,
												request.getCount(),
												BitmapFactory
														.decodeStream(leftImageStream),
												BitmapFactory
														.decodeStream(rightImageStream),
												listener);

									} else {
										dismissLoading();
										// Cancels this task's own timeout timer, not the facade's
										// polling timer.
										timer.cancel();
										if (listener != null) {
											listener.onFailure(
													HttpStatus.SC_BAD_REQUEST,
													" net connect time out ");
										}
									}
								}
							} else if (platforms[0].equals(platform)) {
								// platforms[0]: the pay URL carries the order fields for the
								// external pay activity. That activity is started, and status
								// polling for the same order id begins at once.
								Logger.log("PtFacade  case platform :"
										+ platform);
								dismissLoading();
								PlatformOrder platformOrder = PlatformOrder
										.parse(purchaseResponse.getPayUrl());

								startPayActivity(platformOrder.getCashAmt(),
										platformOrder.getProductName(),
										platformOrder.getChargingName(),
										platformOrder.getChargingDuration(),
										platformOrder.getPartnerId(),
										platformOrder.getToken(), request.getApp(),
										platformOrder.getAppendAttr(), listener);
								// Polling starts right after the activity is launched; if
								// cancelCallBack later sets cancelled, the next requestReceipts
								// call sends nothing.
								requestReceipts(request.getApp(),
										purchaseResponse.getOrderId(),
										request.getVersion(), listener);
							} else if (platforms[1].equals(platform)) {
								Logger.log("PtFacade  case platform :"
										+ platform);
								dismissLoading();
								// platforms[1]: the pay URL field holds extra data, which is
								// parsed into CcOrderExtra for CcApi.
								String extraData = purchaseResponse
										.getPayUrl();
								Logger.log("PtFacade  case platform ccoocaa :"
										+ platform + " extra :" + extraData);

								CcOrderExtra ccOrderExtra = CcOrderExtra
										.parse(extraData);
								Logger.log("PtFacade  case platform ccoocaa:"
										+ platform + "  ccossOrder id:"
										+ ccOrderExtra.getTradeId());

								// Gives this task thread a Looper before CcApi is called. Each
								// task runs on a new thread from runInBackground, so prepare runs
								// at most once per thread here.
								Looper.prepare();
								startCcCoocaaPayment(
										request.getApp(),
										purchaseResponse.getOrderId(),
										request.getVersion(), listener, ccOrderExtra);
							}
						} else {
							Logger.log("PtFacade RequestPurchaseRunnable verify failure ");
						}
					}
					break;

				// A 400 body is parsed by ErrorResponse; when the parse yields null, no callback
				// is made.
				case HttpStatus.SC_BAD_REQUEST:
					dismissLoading();
					if (json != null) {
						ErrorResponse errorResponse = ErrorResponse.parse(json);
						if (errorResponse != null) {
							listener.onFailure(statusCode,
									errorResponse.getMessage());
						}
					}
					break;
				// A 500 only removes the loading view; the listener is not called.
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					dismissLoading();

					break;
				}

			} catch (Exception e) {
				// Network and parse errors alike are reported as code 404 with the exception
				// message, after the loading view is removed.
				dismissLoading();
				e.printStackTrace();
				Logger.log("PtFacade PtUserInfoRunnable catch exception:");
				if (listener != null) {
					listener.onFailure(HttpStatus.SC_NOT_FOUND,
							"exception message is :" + e.getMessage());
				}

			} finally {
				// Runs on every path, so the timeout task never outlives execute.
				timer.cancel();
			}
		}
	}

	/**
	 * Fetches the product list with a signed GET and passes the parsed list to onSuccess.
	 */
	private class ProductListTask extends ApiTask {

		private PtResponseListener<ArrayList<PtProduct>> listener;
		private ProductListRequest request;

		ProductListTask(ProductListRequest request,
				PtResponseListener<ArrayList<PtProduct>> listener) {
			super(request, listener);
			this.listener = listener;
			this.request = request;
		}

		@Override
		void execute() {
			String url = ApiUrlBuilder.buildProductListUrl(request.getSdk(),
					request.getSerial(), request.getApp(), request.getVersion(),
					request.getSign(), request.getSignType(), request.getToken());
			Logger.log("PtFacade getProductListApi:" + url);
			String json = null;
			HttpClient client = HttpClientFactory.create();
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse response = client.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				InputStream inputStream = response.getEntity().getContent();

				Logger.log("TestRunnable statusCode:" + statusCode);
				if (inputStream != null) {
					json = readStream(inputStream);
				}

				switch (statusCode) {
				case HttpStatus.SC_OK:
					if (json != null) {
						Logger.log("TestRunnable json:" + json);

						ArrayList<PtProduct> productList = PtProduct
								.parseList(json);
						// An empty list produces no callback at all, neither success nor failure.
						if (productList.size() > 0 && listener != null) {

							listener.onSuccess(productList);
						}
						Logger.log("PtFacade PtProductListRunnable productList.size():"
								+ productList.size());
					}
					break;
				// A 400 body is reported through onFailure; any other status code ends with no
				// callback.
				case HttpStatus.SC_BAD_REQUEST:
					if (json != null) {
						ErrorResponse errorResponse = ErrorResponse
								.parse(json);
						if (errorResponse != null) {
							listener.onFailure(statusCode,
									errorResponse.getMessage());
						}
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null) {
					listener.onFailure(HttpStatus.SC_NOT_FOUND,
							"exception message is:" + e.getMessage());
				}

			}
		}
	}

	/**
	 * Queries one order's payment status. While the status is 1 it queries again every 5 s, which
	 * forms the polling loop started by showPayDialog and by the platforms[0] branch of
	 * PurchaseTask.
	 */
	private class ReceiptQueryTask extends ApiTask {

		private ReceiptQueryRequest request;
		private PtPurchaseListener<PtReceipt> listener;

		ReceiptQueryTask(ReceiptQueryRequest request,
				PtPurchaseListener<PtReceipt> listener) {
			super(request, listener);
			this.request = request;
			this.listener = listener;
		}

		@Override
		void execute() {
			String url = ApiUrlBuilder.buildReceiptQueryUrl(request.getApp(),
					request.getToken(), request.getOrderId(), request.getVersion(), request.getSerial(),
					request.getSign(), request.getSignType());
			Logger.log("PtFacade getProductQueryApi:" + url);
			String json = null;
			HttpClient client = HttpClientFactory.create();
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse response = client.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				Logger.log("PtReceiptRunnable statusCode:" + statusCode);
				InputStream inputStream = response.getEntity().getContent();
				if (inputStream != null) {
					json = readStream(inputStream);
				}

				switch (statusCode) {
				case HttpStatus.SC_OK:
					if (json != null) {
						PtReceipt receipt = PtReceipt.parse(json);
						Logger.log("get receipte from json:"
								+ receipt.getStatus());
						String receiptData = PtReceipt
								.buildVerifyData(receipt);

						boolean verifyResult = RequestSigner.verify(
								receiptData.getBytes(), verifyKey,
								receipt.getSign());
						if (verifyResult) {
							Logger.log("PtFacade PtReceiptRunnable verify sucess ");
							// Status 1 re-polls and status 2 is treated as success; any other
							// status ends the chain with no callback.
							int payResult = receipt.getStatus();
							Logger.log("PtFacade PtReceiptRunnable payResult: "
									+ payResult);
							switch (payResult) {
							case 1:
								// Each round sleeps 5 s on this thread, then requestReceipts
								// starts a new thread for the next query. Once shutdown has set
								// stopped, the chain ends at the next status-1 answer.
								if (stopped == false) {
									Thread.sleep(5000);
									requestReceipts(request.getApp(),
											request.getOrderId(), request.getVersion(),
											listener);
								} else {
									Logger.log("PtFacade PtReceiptRunnable payResult : "
											+ payResult
											+ " ,stop background request pay result..........."
											+ System.currentTimeMillis());
								}
								break;
							case 2:
								Logger.log("PtFacade PtReceiptRunnable pay sucess listener: "
										+ listener);
								// Removes the QR overlay before reporting success.
								dismissPayView();
								if (listener != null) {
									Logger.log("PtFacade PtReceiptRunnable  payResult  onSuccess");
									listener.onSuccess(receipt);

								}
								break;
							}
						}
						// Leaves the switch after any 200 response with a body, whatever the
						// verification result; a failed verification gets no callback.
						break;
					}
					// Reached only when a 200 response had no body.
					Logger.log("PtFacade PtReceiptRunnable verify failure ");
					break;
				case HttpStatus.SC_BAD_REQUEST:
					if (json != null) {
						ErrorResponse errorResponse = ErrorResponse
								.parse(json);
						if (errorResponse != null) {
							listener.onFailure(statusCode,
									errorResponse.getMessage());
						}
					}
					// onReady runs after a 400 whether or not onFailure was called.
					if (listener != null) {
						listener.onReady();
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("PtFacade PtReceiptRunnable catch exception:");
				if (listener != null) {
					listener.onFailure(HttpStatus.SC_NOT_FOUND,
							"exception message is :" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Lists the user's past orders and keeps only those whose signature verifies.
	 */
	private class ReceiptListTask extends ApiTask {
		private ReceiptListRequest request;
		private PtResponseListener<ArrayList<PtReceipt>> listener;

		ReceiptListTask(ReceiptListRequest request,
				PtResponseListener<ArrayList<PtReceipt>> listener) {
			super(request, listener);
			this.request = request;
			this.listener = listener;
		}

		@Override
		void execute() {
			String url = ApiUrlBuilder.buildReceiptListUrl(request.getApp(),
					request.getToken(), request.getSerial(), request.getSign(),
					request.getSignType(), request.getVersion() + "");
			Logger.log("PtFacade getProductListApi:" + url);
			String json = null;
			HttpClient client = HttpClientFactory.create();
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse response = client.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				InputStream inputStream = response.getEntity().getContent();

				Logger.log("TestRunnable statusCode:" + statusCode);
				if (inputStream != null) {
					json = readStream(inputStream);
				}
				Logger.log("TestRunnable readJsonFromIoStream json:" + json);
				if (HttpStatus.SC_OK == statusCode) {
					if (json != null) {
						ArrayList<UserOrder> userOrderList = UserOrder
								.parseList(json);
						Logger.log("TestRunnable json is not null:" + json
								+ "  userOrderList size :" + userOrderList.size());
						// Built from verified orders only. Orders that fail are dropped without a
						// callback, so the list passed on can be shorter than the server's, or
						// empty.
						ArrayList<PtReceipt> receiptList = new ArrayList<PtReceipt>();

						for (int i = 0; i < userOrderList.size(); i++) {
							UserOrder userOrder = userOrderList.get(i);

							String verifyData = UserOrder
									.buildVerifyData(userOrder);
							Logger.log("PtFacade PtReceiptListRunnable verifyData :"
									+ verifyData);
							boolean verifyResult = RequestSigner
									.verify(verifyData.getBytes(), verifyKey,
											userOrder.getSign());
							if (verifyResult) {
								Logger.log("PtFacade PtReceiptListRunnable verify sucess");
								// The status is fixed at 2, the same value that ReceiptQueryTask
								// treats as success.
								PtReceipt receipt = new PtReceipt(
										userOrder.getOrderId(),
										userOrder.getUuid(),
										userOrder.getApp(),
										userOrder.getProductId(),
										userOrder.getProductName(),
										userOrder.getPrice(),
										userOrder.getCount(),
										userOrder.getCreateTime(),
										2,
										userOrder.getPayTime(),
										userOrder.getSign());
								receiptList.add(receipt);
							} else {
								Logger.log("PtFacade PtReceiptListRunnable verify failed");
							}
						}
						Logger.log("TestRunnable json is not null:" + json
								+ "  modelList size :" + receiptList.size());
						if (listener != null) {
							Logger.log("PtFacade PtReceiptListRunnable product list size is   :"
									+ receiptList.size());
							listener.onSuccess(receiptList);
						}
					}

				} else if (HttpStatus.SC_BAD_REQUEST == statusCode) {
					if (json != null) {

						ErrorResponse errorResponse = ErrorResponse
								.parse(json);
						if (errorResponse != null && listener != null) {
							listener.onFailure(statusCode,
									errorResponse.getMessage());
						}
					}

				} else if (HttpStatus.SC_FORBIDDEN == statusCode) {
					// A 403 is reported as an empty receipt list.
					if (listener != null) {
						listener.onFailure(HttpStatus.SC_FORBIDDEN,
								"receipt list is empty");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null) {
					listener.onFailure(HttpStatus.SC_NOT_FOUND,
							"exception message is" + e.getMessage());
				}

			}
		}
	}

	/**
	 * Fetches the user profile and passes it on only when its signature verifies; a failed
	 * verification is only logged.
	 */
	private class UserInfoTask extends ApiTask {
		private UserInfoRequest request;
		private PtResponseListener listener;

		UserInfoTask(UserInfoRequest request,
				PtResponseListener listener) {
			super(request, listener);
			this.request = request;
			this.listener = listener;
		}

		@Override
		void execute() {
			String url = ApiUrlBuilder.buildUserInfoUrl(request.getApp(),
					request.getToken(), request.getSerial(), request.getVersion(),
					request.getSign(), request.getSignType());
			Logger.log("PtFacade getUserInfoApi:   " + url);
			HttpClient client = HttpClientFactory.create();
			try {
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = client.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				InputStream inputStream = response.getEntity().getContent();
				String json = readStream(inputStream);
				Logger.log("PtFacadePtUserInfoRunnable statusCode:" + statusCode);
				switch (statusCode) {
				case HttpStatus.SC_OK:
					// json comes from readStream, which returns an empty string rather than null,
					// so this branch tests the stream instead.
					if (inputStream != null) {

						PtUser ptUser = PtUser.parse(json);
						Logger.log(" get user from response :"
								+ ptUser.getUuid() + " ;"
								+ ptUser.getUserName() + " ;"
								+ ptUser.getNickname() + " ; "
								+ ptUser.getSign());

						String verifyData = PtUser
								.buildVerifyData(ptUser);
						boolean verifyResult = RequestSigner.verify(
								verifyData.getBytes(), verifyKey,
								ptUser.getSign());

						if (verifyResult) {
							Logger.log("PtFacade PtUserInfoRunnable verify sucess");

							listener.onSuccess(ptUser);
						} else {
							Logger.log("PtFacade PtUserInfoRunnable verify failure");
						}
					}
					break;

				case HttpStatus.SC_BAD_REQUEST:
					if (json != null) {

						ErrorResponse errorResponse = ErrorResponse
								.parse(json);
						if (errorResponse != null) {
							listener.onFailure(statusCode,
									errorResponse.getMessage());
						}
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("PtFacade PtUserInfoRunnable catch exception:");
				if (listener != null) {
					listener.onFailure(HttpStatus.SC_NOT_FOUND,
							"exception message is :" + e.getMessage());
				}
			}
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * leaves packageInfo null and gives false. It reads context, so init must set that first.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageInfo packageInfo = null;
		boolean isInstalled = false;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			isInstalled = false;
		} else {
			isInstalled = true;
		}
		return isInstalled;
	}

	/**
	 * True from init until shutdown clears the context.
	 */
	public boolean isInitialized() {
		return context != null;
	}

	/**
	 * The request methods below share these steps: resolve the package name and version code,
	 * derive the token from the upper-cased device serial, sign the request's sign data with
	 * signKey and run the task on a new thread. If signing throws, the request is still sent with
	 * a null sign.
	 */
	public void requestUserInfo(
			final PtResponseListener<PtUser> listener) {

		final String app = resolvePackageName();
		final int version = resolveVersionCode();
		final String serial = DeviceIdProvider.getInstance(context).getSerial();
		// The serial is upper-cased before hashing. Example: serials ab12 and AB12 give the same
		// token.
		final String token = TokenHasher.hash(serial.toUpperCase());
		String signPrestring = UserInfoRequest.buildSignData(app, serial, token,
				version + "");
		String sign = null;
		try {
			sign = RequestSigner.sign(signPrestring.getBytes(),
					signKey);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger.log("PtFacaderequestUserInfo : serial = " + serial + " ;token = "
				+ token + " ;signrst" + sign);
		UserInfoRequest request = new UserInfoRequest(app, token, serial,
				version + "", sign, "rsa");
		runInBackground(new UserInfoTask(request, listener));
	}

	/**
	 * sdk is signed along with the app, serial, token and version; the listener is called only
	 * from ProductListTask.
	 */
	public void requestProductList(
			final String sdk,
			final PtResponseListener<ArrayList<PtProduct>> listener) {

		final String app = resolvePackageName();
		final int version = resolveVersionCode();

		final String serial = DeviceIdProvider.getInstance(context).getSerial();
		final String token = TokenHasher.hash(serial.toUpperCase());
		String signPrestring = ProductListRequest.buildSignData(app, sdk, serial,
				token, version);

		String sign = null;
		try {
			sign = RequestSigner.sign(signPrestring.getBytes(),
					signKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("PtFacade", "requestReceipts : serial = " + serial + " ;token = "
				+ token + " ;sign:" + sign);
		ProductListRequest request = new ProductListRequest(app, sdk,
				serial, version, sign, "rsa", token);
		runInBackground(new ProductListTask(request, listener));

	}

	/**
	 * The version stays an int here; ReceiptListTask turns it into a string when it builds the
	 * URL.
	 */
	public void requestReceipteList(
			final PtResponseListener<ArrayList<PtReceipt>> listener) {
		final String app = resolvePackageName();
		final int version = resolveVersionCode();
		final String serial = DeviceIdProvider.getInstance(context).getSerial();
		final String token = TokenHasher.hash(serial.toUpperCase());
		final String signPrestring = ReceiptListRequest.buildSignData(app, serial,
				token, version);
		String sign = null;
		try {
			sign = RequestSigner.sign(signPrestring.getBytes(),
					signKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ReceiptListRequest request = new ReceiptListRequest(app,
				serial, token, version, sign, "rsa");
		runInBackground(new ReceiptListTask(request, listener));
	}

	/**
	 * Shortcut with no uuid and polling enabled.
	 */
	public void requestPurchase(
			final PtProduct product,
			final int num,
			final PtPurchaseListener<PtReceipt> listener) {
		requestPurchase(product, null, num, listener, false);
	}

	/**
	 * Optionally begins polling, signs the order data with the profile that matches the platform,
	 * then runs PurchaseTask. The timestamp is the current time in milliseconds and is both signed
	 * and sent, so the two always agree.
	 */
	public void requestPurchase(
			final PtProduct product,
			final String uuid,
			final int num,
			final PtPurchaseListener<PtReceipt> listener,
			final boolean skipPolling) {

		// A new purchase re-enables receipt polling on the hiveview platform
		if (platforms[0].equals(platform)) {
			cancelled = false;
		}

		Logger.log("PtFacade requestPurchase ;product:"
				+ product.getProductId() + " ;count:" + num);
		// skipPolling only skips startPolling; the status queries that follow order creation still
		// run.
		if (!skipPolling) {
			startPolling(listener);
		}
		final String app = resolvePackageName();
		int versionCode = resolveVersionCode();

		Logger.log("PtFacade", " app:" + app + " ;version:" + versionCode);
		final long currentTime = System.currentTimeMillis();

		final String timeStamp = String.valueOf(currentTime);
		final String serial = DeviceIdProvider.getInstance(context).getSerial();
		final String token = TokenHasher.hash(serial.toUpperCase());
		String signPrestring = null;

		// Same profile choice as in PurchaseTask.execute. If platform matches none of the three,
		// signPrestring stays null, getBytes then throws inside the try, and sign stays null.
		if (sdkPkgName.equals(platform)) {
			signPrestring = PurchaseRequest.buildSignData(app, uuid, num,
					product.getProductId(), serial, profileNames[0], timeStamp,
					token, String.valueOf(versionCode));
		} else if (platforms[0].equals(platform)) {
			signPrestring = PurchaseRequest.buildSignData(app, uuid, num,
					product.getProductId(), serial, profileNames[1], timeStamp,
					token, String.valueOf(versionCode));
		} else if (platforms[1].equals(platform)) {
			signPrestring = PurchaseRequest.buildSignData(app, uuid, num,
					product.getProductId(), serial, profileNames[2], timeStamp,
					token, String.valueOf(versionCode));
		}

		String sign = null;
		try {
			sign = RequestSigner.sign(signPrestring.getBytes(),
					signKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("PtFacaderequestPurchase : serial = " + serial + " ;token = "
				+ token + " ;timestamp = " + timeStamp + " ;sign" + sign);
		PurchaseRequest request = new PurchaseRequest(app, uuid, token,
				product.getProductId(), num, String.valueOf(versionCode),
				timeStamp, serial, sign, "rsa");
		runInBackground(new PurchaseTask(request, product, listener));
	}

	/**
	 * Runs PollStartRunnable on its own thread and schedules PollTimerTask on the facade timer.
	 */
	protected void startPolling(PtPurchaseListener<PtReceipt> listener) {
		new Thread(new PollStartRunnable(this)).start();
		schedulePolling(listener);
	}

	/**
	 * Sends one signed status query for an order on a new thread. It is skipped entirely when
	 * platform is platforms[0] and cancelled is set; on other platforms cancelled has no effect.
	 */
	public void requestReceipts(final String app, final String order,
			final String version, final PtPurchaseListener<PtReceipt> listener) {
		// Once the hiveview payment was cancelled, don't poll
		if (! platforms[0].equals(platform) //
		|| ! cancelled) {
			Logger.log("PtFacade", " requestReceipts  app:" + app + "  ;order:" + order
					+ " ;version:" + version);
			final String serial = DeviceIdProvider.getInstance(context).getSerial();
			String crcToken = TokenHasher.hash(serial.toUpperCase());
			final String signPrestring = ReceiptQueryRequest.buildSignData(app, order,
					serial, crcToken, version);

			String sign = null;
			try {
				sign = RequestSigner.sign(signPrestring.getBytes(),
						signKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.log("PtFacade", "requestReceipts : serial = " + serial + " ;token = "
					+ crcToken + " ;sign:" + sign);
			ReceiptQueryRequest request = new ReceiptQueryRequest(app,
					order, version, serial, sign, "rsa", crcToken);
			runInBackground(new ReceiptQueryTask(request, listener));
		}
	}

	/**
	 * A cancelled java.util.Timer cannot take new tasks, so a fresh daemon Timer replaces the
	 * field that dismissLoading cancels. Example: the first run is 300 ms after scheduling, then
	 * runs follow at 600 ms, 900 ms and so on.
	 */
	protected void schedulePolling(PtPurchaseListener<PtReceipt> listener) {
		final int delay = 300;
		final int interval = delay;
		this.timer = new Timer(true);
		timer.schedule(new PollTimerTask(this, listener), delay,
				interval);
	}

	/**
	 * synchronized, so concurrent calls run one at a time, while the overlay itself is added later
	 * on PayViewThread. stopped is cleared before requestReceipts so that status polling continues
	 * even after an earlier shutdown.
	 */
	private synchronized void showPayDialog(String app, String order,
			String version, PtProduct product, int num,
			Bitmap leftBitmap, Bitmap rightBitmap,
			PtPurchaseListener<PtReceipt> listener) {
		Logger.log("PtFacade showDialog before view thread ");
		dismissPayView();
		setStopped(false);
		payViewThread = new PayViewThread(leftBitmap,
				rightBitmap, product, num, listener);
		payViewThread.start();
		Logger.log("PtFacade showDialog after view thread ");
		requestReceipts(app, order, version, listener);
	}

	protected void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	/**
	 * Removes the QR overlay only when both the window manager and the view exist. Clearing
	 * payView makes a second call do nothing.
	 */
	protected void dismissPayView() {
		if (windowManager != null && payView != null) {
			windowManager.removeView(payView);
			if (payView != null) {
				payView = null;
			}
		}
	}

	/**
	 * Also cancels the facade's polling timer, so every path that hides the loading view ends that
	 * polling too; the timeout timers inside PurchaseTask are separate.
	 */
	protected void dismissLoading() {
		Logger.log("PtFacade dismissLoading windowmanager:" + windowManager
				+ " ......loadingView:" + loadingView);
		if (windowManager != null) {
			if (loadingView != null) {
				windowManager.removeView(loadingView);
				loadingCount = 0;
				loadingView = null;
			}
		}

		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Hosts the QR overlay on a thread of its own that has its own Looper, away from the caller's
	 * thread.
	 */
	class PayViewThread extends Thread {
		private Bitmap leftBitmap;
		private Bitmap rightBitmap;
		private PtProduct product;
		private int count;
		private PtPurchaseListener<PtReceipt> listener;

		public PayViewThread(Bitmap leftBitmap, Bitmap rightBitmap,
				PtProduct product,
				int count, PtPurchaseListener<PtReceipt> listener) {
			this.leftBitmap = leftBitmap;
			this.rightBitmap = rightBitmap;
			this.product = product;
			this.count = count;
			this.listener = listener;
		}

		@Override
		public void run() {
			super.run();
			// prepare and loop let this thread own the added view and handle its events; loop
			// blocks until the looper quits, so the thread lives that long.
			Looper.prepare();
			// Assigns the shared windowManager field, which dismissPayView and dismissLoading
			// depend on.
			windowManager = (WindowManager) activity
					.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			params.alpha = 0.99f;
			Display display = windowManager.getDefaultDisplay(); // 屏幕的大小

			payView = new PayDialogView(activity, leftBitmap, rightBitmap,
					product.getName(), product.getPrice(), count, display,
					listener);

			// onReady is called before the view is added to the window.
			listener.onReady();

			windowManager.addView(payView, params);
			Looper.loop();

		}

	}

	/**
	 * Returns packageNameOverride when it is set. Otherwise it returns the context's own package
	 * name as reported by PackageManager, or null if that lookup fails.
	 */
	private String resolvePackageName() {
		String packageName = null;
		if (packageNameOverride != null) {
			packageName = packageNameOverride;
		} else {
			PackageManager manager = context.getPackageManager();

			try {
				PackageInfo info = manager.getPackageInfo(
						context.getPackageName(), 0);
				packageName = info.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		Logger.log("PtFacade", " getPackageName :" + packageName
				+ ",  packageName:" + packageNameOverride);
		return packageName;
	}

	/**
	 * A non-zero cachedVersionCode skips the lookup. Otherwise versionCode is read from the
	 * package info on each call, giving 0 when the lookup fails.
	 */
	private int resolveVersionCode() {
		if (cachedVersionCode != 0) {
			return cachedVersionCode;
		}
		int versionCode = 0;
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Launches the pay activity for platforms[0] by intent action with request code 6, and keeps
	 * the listener for cancelCallBack. It returns at once; the activity's result does not block
	 * the status polling.
	 */
	private void startPayActivity(String cashAmt, String productName,
			String chargingName, String chargingDuration, String partnerId,
			String token, String packageName, String appendAttr,
			PtPurchaseListener<PtReceipt> listener) {

		purchaseListener = listener;

		Intent intent = new Intent();
		intent.setAction("com.hiveview.pay.cashpay");
		intent.addCategory("android.intent.category.DEFAULT");
		// String.valueOf on a String gives the same text, or the word null for a null amount.
		intent.putExtra("cashAmt", String.valueOf(cashAmt));
		intent.putExtra("productName", productName);
		intent.putExtra("chargingName", chargingName);
		intent.putExtra("chargingDuration", chargingDuration);
		intent.putExtra("partnerId", partnerId);
		intent.putExtra("token", token);
		intent.putExtra("packageName", packageName);
		intent.putExtra("appendAttr", appendAttr);
		// The pay token is a credential, so only its presence is logged
		Logger.log("startPayActivityForResult", "token====="
				+ (token != null ? "***" : null));

		Logger.log("startPayActivityForResult", "cashAmt:>" + cashAmt
				+ " productName: " + productName + "  chargingName:"
				+ chargingName + " chargingName:" + chargingName
				+ " chargingDuration:" + chargingDuration + " partnerId:"
				+ partnerId + "  packageName:" + packageName);

		// With no activity the intent is built but never started.
		if (activity != null) {
			activity.startActivityForResult(intent, 6);
		}
	}

	/**
	 * Copies the order fields from CcOrderExtra into an OrderData and hands it to CcApi.purchase.
	 * The outcome goes to a callback built with the package name, order id, version and listener.
	 */
	private void startCcCoocaaPayment(final String packageName, String tradeId,
			String version, PtPurchaseListener<PtReceipt> listener,
			CcOrderExtra ccOrderExtra) {
		Logger.log("PtFacade callCcosaaPayment called app:" + packageName
				+ "  order:" + tradeId + " version:" + version);
		final CcApi ccApi = new CcApi(context);

		Logger.log("PtFacade callCcosaaPayment called");

		OrderData orderData = new OrderData();

		orderData.setappcode(ccOrderExtra.getAppCode());
		orderData.setProductName(ccOrderExtra.getProductName());

		orderData.setProductType(ccOrderExtra.getProductType());
		orderData.setTradeId(ccOrderExtra.getTradeId());

		orderData.setamount(ccOrderExtra.getAmount());
		orderData.setSpecialType(ccOrderExtra.getSpecialType());

		PtSkyworthPurchaseCallBack purchaseCallBack = new PtSkyworthPurchaseCallBack(
				packageName, tradeId, version, listener);
		Logger.log("PtFacade callCcosaaPayment called");
		ccApi.purchase(orderData, purchaseCallBack);
	}

	/**
	 * Every task gets a new thread of its own; nothing limits how many run at once.
	 */
	private void runInBackground(Runnable r) {
		(new Thread(r)).start();
	}

	/**
	 * Clears the context, so isInitialized turns false, and sets stopped, so status polling ends
	 * at its next status-1 answer. It then removes the loading view, cancels the polling timer and
	 * drops the window manager, after which dismissPayView and dismissLoading no longer remove
	 * anything.
	 */
	public void shutdown() {
		if (context != null) {
			context = null;
		}
		stopped = true;
		dismissLoading();
		if (windowManager != null) {
			windowManager = null;
		}
	}

	/**
	 * Tries once, then retries up to three times with a 300 ms pause before each retry. Example:
	 * four failures mean four attempts and 900 ms of sleeping, after which null is returned. An
	 * interrupted sleep is logged and the retry still happens.
	 */
	private InputStream getImageStreamWithRetry(String imageUrl) {
		int tries=0;
		InputStream inputStream=null;
		long sleeptimer=300;
		inputStream = getImageStream(imageUrl);
		while(tries<3 && inputStream==null){
			tries++;
			Logger.log("PtFacade getImageStreamWithRetry in retry,retry times:"+tries +" url:"+imageUrl);
			try
            {
                Thread.sleep(sleeptimer);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
			inputStream = getImageStream(imageUrl);
		}
				Logger.log("PtFacade getImageStreamWithRetry a retry,retry times:"+tries +" url:"+imageUrl);
		return  inputStream;
	}
	
	/**
	 * Opens a GET to the image URL and returns its stream, or null on any IOException; an HTTP
	 * error status makes getInputStream throw, so that also gives null. The URL must be https,
	 * because the connection is cast to HttpsURLConnection and a ClassCastException is not caught
	 * here.
	 */
	private InputStream getImageStream(String imageUrl) {
		InputStream inputStream = null;
		try {
			URL url = new URL(imageUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			// The socket factory and hostname verifier are set on this connection only.
			connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory
					.getDefault());
			connection.setHostnameVerifier(
					org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "text/xml");
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Reads the whole stream as UTF-8 and joins the lines with no separator, so line breaks are
	 * dropped. It never returns null: on an error it returns what was read so far, possibly an
	 * empty string, which is why the callers' null checks on json only catch a missing stream.
	 */
	private String readStream(InputStream is) {
		StringBuffer out = new StringBuffer();
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(is,
					"utf-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line = "";
			while ((line = reader.readLine()) != null) {
				out.append(line);
			}
			// Both the reader and the underlying stream are closed once the body has been read.
			inputStreamReader.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("PtFacade readJsonFromIoStream() json:" + out.toString());
		return out.toString();
	}
}
