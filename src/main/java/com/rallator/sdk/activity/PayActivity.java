/*
 * Builds a single TextView showing the payment_info extra through its toString. On back, it
 * unlocks payment and answers the game's payListener.
 */
package com.rallator.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;

/**
 * Stand-in for the SDK's payment screen: billing is not part of this app. It shows the order it
 * was handed and never takes a payment: closed, it tells the game the payment failed.
 */
public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView order = new TextView(this);
		// A PaymentInfo extra prints as its product and amount joined by a space, and a missing
		// extra prints as null.
		order.setText("支付(未接入): " + getIntent().getSerializableExtra("payment_info"));
		setContentView(order);
	}

	@Override
	public void onBackPressed() {
		// isPayLock is cleared before the callback, so the game can start another payment from
		// inside that callback; the callback gets code 15 and a null message.
		XDSdk.isPayLock = false;
		XDSdk.payListener.callback(15, null);
		finish();
	}
}
