/*
 * Implements a PayPal tax callback. For each element of the given vector it computes tax and fee
 * from the value read by lineItem.a.a(), then writes all three values back into the same element
 * and returns the same vector.
 */
package org.dk.ubj.paypal;

import com.paypal.android.MEP.l;
import com.paypal.android.MEP.p;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public final class TaxCalculator
        implements com.paypal.android.MEP.c, Serializable {

    public TaxCalculator() {
    }

    // Sets the tax and fee of each line item based on the shipping destination and the item amount.
    @Override
    public final Vector a(l shippingDestination, Vector lineItems) {
        if(lineItems != null ) {

            for(int i = 0; i < lineItems.size(); i++) {
                p lineItem = (p)lineItems.elementAt(i);

                BigDecimal amount = lineItem.a.a();

                BigDecimal tax = amount.multiply( new BigDecimal( ".08" ) );
				// The rate is 8% unless the string from shippingDestination.a() contains CA
				// anywhere. For example, 10.00 gives tax 0.80, or 1.00 with CA, and a fee of 1.50
				// after rounding half up to cents.
				if( shippingDestination.a() != null && shippingDestination.a().length() > 0
					&& shippingDestination.a().indexOf( "CA" ) >= 0 )
					tax = amount.multiply( new BigDecimal( ".1" ) );

                BigDecimal fee = amount.multiply( new BigDecimal( ".15" ) );

                tax = tax.setScale(2,BigDecimal.ROUND_HALF_UP);
                fee = fee.setScale(2,BigDecimal.ROUND_HALF_UP);

                lineItem.a.a(amount);
                lineItem.a.b(tax);
                lineItem.a.c(fee);
            }
            return lineItems;
        }
        return lineItems;
    }
}
