/*
 * Serializable so it can travel as an Intent extra; toString gives the text PayActivity shows, so
 * product "Gems" with amount "6" prints as "Gems 6".
 */
package com.rallator.sdk.bean;

import java.io.Serializable;

/** An order as the game hands it to the payment screen. */
public class PaymentInfo implements Serializable {
	private final String product, amount;

	public PaymentInfo(String product, String amount) {
		this.product = product;
		this.amount = amount;
	}

	@Override
	public String toString() {
		return product + " " + amount;
	}
}
