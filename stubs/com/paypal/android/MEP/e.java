/*
 * Stand-in for the PayPal MEP billing library's checkout result interface
 * (com.paypal.android.MEP.e, obfuscated name).
 */
package com.paypal.android.MEP;

public interface e {
	/** Paid. */
	void a(String transactionId);

	/** Failed. */
	void a(String correlationId, String transactionId, String errorId, String message);

	/** Cancelled. */
	void a();
}
