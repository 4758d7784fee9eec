/*
 * Stand-in for the PayPal MEP billing library's tax and fee calculator interface
 * (com.paypal.android.MEP.c, obfuscated name).
 */
package com.paypal.android.MEP;

import java.util.Vector;

public interface c {
	/** Sets tax and fee on each line item (p) for the shipping address. */
	Vector a(l shippingAddress, Vector lineItems);
}
