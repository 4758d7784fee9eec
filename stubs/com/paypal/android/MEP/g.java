/*
 * Stand-in for the PayPal MEP billing library's service (com.paypal.android.MEP.g, obfuscated name).
 * No PayPal account or network is reached: the service starts at once, gives a plain pay button,
 * and its checkout hands the line items to the tax calculator as the library does, then answers
 * unpaid (cancelled). Only a test's own call to setPaidForTest makes the next checkout paid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.util.Vector;

public final class g {
	private static g instance;
	private static String paidTransactionId;

	private g() {
	}

	/** The started service, or null before a(Context, String, int). */
	public static g a() {
		return instance;
	}

	/** Starts the service for the app id and environment. */
	public static g a(Context context, String appId, int environment) {
		instance = new g();
		return instance;
	}

	/** Whether the service has started. */
	public boolean b() {
		return instance == this;
	}

	/** Language of the PayPal pages. */
	public void a(String language) {
	}

	/** Server address. */
	public void b(String url) {
	}

	/** Web address. */
	public void c(String url) {
	}

	/** Checkout option (o.a, o.b). */
	public void a(int option) {
	}

	/** Ends the option setup. */
	public void q() {
	}

	/** The pay button. */
	public k a(Context context, int style, int textType) {
		return new k(context);
	}

	/**
	 * Runs the checkout: one line item of the checkout's amount goes to the tax calculator, then
	 * the callbacks get the outcome. The intent stands for the library's checkout screen, which
	 * returns to the caller's onActivityResult.
	 */
	public Intent a(o checkout, Context context, c taxCalculator, e callbacks) {
		Vector items = new Vector();
		items.add(new p(checkout.amount));
		taxCalculator.a(new l(""), items);

		String transactionId = paidTransactionId;
		paidTransactionId = null;
		if (transactionId != null) {
			callbacks.a(transactionId);
		} else {
			callbacks.a();
		}
		return new Intent("com.paypal.android.MEP.CHECKOUT");
	}

	/** Test hook: the next checkout is paid with this transaction id. Only tests call it. */
	public static void setPaidForTest(String transactionId) {
		paidTransactionId = transactionId;
	}
}
