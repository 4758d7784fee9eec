/*
 * Stand-in for the Papaya social SDK's papaya payment listener: the outcome of
 * PPYSocial.startPayment.
 */
package com.papaya.social;

public interface PPYPaymentDelegate {
	void onPaymentFinished(String transactionId);

	void onPaymentClosed();
}
