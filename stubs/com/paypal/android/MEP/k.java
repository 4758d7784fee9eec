/*
 * Stand-in for the PayPal MEP billing library's pay button (com.paypal.android.MEP.k, obfuscated
 * name): a plain button.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class k extends Button {
	public k(Context context) {
		super(context);
		setText("Pay with PayPal");
	}
}
