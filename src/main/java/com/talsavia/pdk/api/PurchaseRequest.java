/*
 * Holds an order request's fields on top of the shared ones. buildSignData joins the fields that
 * buildPurchaseEntity posts, minus sign and sign_type, sorted by name and unencoded, so the
 * signature covers the same pairs the server receives.
 */
package com.talsavia.pdk.api;

public class PurchaseRequest extends ApiRequest {
	private final String uuid;
	private final String productId;
	private final int count;
	private final String timestamp;

	public PurchaseRequest(String app, String uuid, String token, String productId,
			int count, String version, String timestamp, String serial,
			String sign, String signType) {
		super(app, serial, token, version, sign, signType);
		this.uuid = uuid;
		this.productId = productId;
		this.count = count;
		this.timestamp = timestamp;
	}

	public String getUuid() {
		return uuid;
	}

	public String getProductId() {
		return productId;
	}

	public int getCount() {
		return count;
	}

	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * uuid may be null: it is then left out here and from the order's form alike.
	 */
	public static String buildSignData(String app, String uuid, int count,
			String productId, String serial, String profile, String timestamp,
			String token, String version) {
		// The int count joins as "2" for 2. The sorted result runs app, count, product_id,
		// profile, serial, timestamp, token, uuid, version. profile is signed here but not kept in
		// the request object.
		return ApiUrlBuilder.join(false, "app", app, "uuid", uuid, "count", count,
				"product_id", productId, "serial", serial, "profile", profile,
				"timestamp", timestamp, "token", token, "version", version);
	}
}
