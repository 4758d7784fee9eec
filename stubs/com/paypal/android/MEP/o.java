/*
 * Stand-in for the PayPal MEP billing library's checkout (com.paypal.android.MEP.o, obfuscated
 * name): holds what the caller sets; the stand-in service reads only the amount.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class o {
	/** Checkout options handed to g.a(int). */
	public static final int a = 0;
	public static final int b = 1;

	BigDecimal amount = BigDecimal.ZERO;

	/** Currency code. */
	public void a(String currency) {
	}

	/** Total amount. */
	public void a(BigDecimal amount) {
		this.amount = amount;
	}

	/** Retry count. */
	public void a(int retries) {
	}

	/** Recipient. */
	public void b(String recipient) {
	}

	/** Language code. */
	public void b(int language) {
	}

	/** Transaction id. */
	public void c(String id) {
	}

	/** Error id. */
	public void d(String id) {
	}

	/** Correlation id. */
	public void e(String id) {
	}

	/** API user. */
	public void f(String user) {
	}

	/** API password. */
	public void g(String password) {
	}
}
