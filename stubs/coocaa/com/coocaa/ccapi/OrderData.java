/*
 * Stand-in for the coocaa TV pay API's order (com.coocaa.ccapi), which can't be had here: the
 * setters that the SDK calls and the getters that the CcApi stand-in reads.
 */
package com.coocaa.ccapi;

public class OrderData {
	private String appcode;
	private String productName;
	private String productType;
	private String tradeId;
	private String amount;
	private String specialType;

	public void setappcode(String appcode) {
		this.appcode = appcode;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public void setamount(String amount) {
		this.amount = amount;
	}

	public void setSpecialType(String specialType) {
		this.specialType = specialType;
	}

	public String getTradeId() {
		return tradeId;
	}

	public String getAmount() {
		return amount;
	}

	public String getProductName() {
		return productName;
	}
}
