/*
 * Stand-in for the PayPal MEP billing library's line item (com.paypal.android.MEP.p, obfuscated
 * name): its amounts are in field a.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public final class p {
	public final Amounts a;

	p(BigDecimal amount) {
		a = new Amounts();
		a.a(amount);
	}

	/** Amount, tax and fee of a line item. */
	public static final class Amounts {
		private BigDecimal amount;
		private BigDecimal tax;
		private BigDecimal fee;

		public BigDecimal a() {
			return amount;
		}

		public void a(BigDecimal amount) {
			this.amount = amount;
		}

		public void b(BigDecimal tax) {
			this.tax = tax;
		}

		public void c(BigDecimal fee) {
			this.fee = fee;
		}
	}
}
