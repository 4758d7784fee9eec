/*
 * Stand-in for the PayPal MEP billing library's shipping address (com.paypal.android.MEP.l,
 * obfuscated name).
 */
package com.paypal.android.MEP;

public final class l {
	private final String state;

	l(String state) {
		this.state = state;
	}

	/** State or region of the address. */
	public String a() {
		return state;
	}
}
