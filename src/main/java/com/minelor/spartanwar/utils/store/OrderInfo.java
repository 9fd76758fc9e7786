package com.minelor.spartanwar.utils.store;

/**
 * A payment order kept in the orders database until its result is known.
 */
public class OrderInfo {

	private final String orderId;

	public OrderInfo(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}
}
