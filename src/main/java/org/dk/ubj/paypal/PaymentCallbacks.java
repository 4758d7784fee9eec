/*
 * Implements the PayPal callbacks that set the title, message, detail and success flag on the
 * single PayPalActivity instance; the results page reads these later to build its view.
 */
package org.dk.ubj.paypal;

import java.io.Serializable;

import org.dk.blackjack.MainActivity;
import org.dk.blackjack.R;

// Receives the result of the PayPal checkout.  On success the transaction ID is kept and
// the purchase is stored; on failure or cancel the returned result or error codes are kept.
// This data is shown to the user on the results page.
public final class PaymentCallbacks
        implements com.paypal.android.MEP.e, Serializable
{

    public PaymentCallbacks()
    {
    }

    @Override
    public final void a(String transactionId)
    {
        PayPalActivity activity = PayPalActivity.getInstance();
        activity.title = activity.getResources().getString(R.string.scs); 
        activity.message = activity.getResources().getString(R.string.scs2); 
        activity.detail = "Transaction ID: " + transactionId;
        activity.succeeded = true;

        // On success the full version is unlocked and stored: the database is opened, the location
        // is cleared, the identifier and SIM serial are saved, and then it is closed, each step
        // using the connection opened just before.
        MainActivity.isFullVersion = true;
        MainActivity.trialExpired = false;
        MainActivity.openDatabase();
        MainActivity.database.clearLocation();
        MainActivity.database.storeIdentifier(activity);
        MainActivity.database.saveSimSerial(activity);
        MainActivity.database.close();
    }

    @Override
    public final void a(String correlationId, String transactionId, String errorId, String message)
    {
        PayPalActivity activity = PayPalActivity.getInstance();
        activity.title = activity.getResources().getString(R.string.flr);
        activity.message = message;
        // The three IDs go on separate lines of the detail text; a null argument shows up as the
        // word null.
        activity.detail = "Error ID: " + errorId + "\nCorrelation ID: " + correlationId + "\nTransaction ID: " + transactionId;
        activity.succeeded = false;
    }

    @Override
    public final void a()
    {
        PayPalActivity activity = PayPalActivity.getInstance();
        activity.title = activity.getResources().getString(R.string.cnc);
        activity.message = activity.getResources().getString(R.string.cnc2);
        // Detail is emptied so that no text from an earlier result stays.
        activity.detail = "";
        activity.succeeded = false;
    }
}
