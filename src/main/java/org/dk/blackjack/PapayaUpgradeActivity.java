/*
 * Runs the paid upgrade through the payment library. onCreate shows a loading text and starts a
 * payment of PRICE, or shows a failure page at once when FeintActivity reports no connection. The
 * two delegate callbacks fill the result fields and replace the content with a PapayaResultsPage,
 * which can reach this activity through the static instance set in onCreate.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.papaya.social.PPYPaymentDelegate;
import com.papaya.social.PPYSocial;

/**
 * Buys the full version with papayas on the Papaya account, then shows the outcome on a
 * PapayaResultsPage, which reads the result fields below.
 */
public class PapayaUpgradeActivity extends Activity implements PPYPaymentDelegate {
	private static final int PRICE = 300; // papayas

	private static PapayaUpgradeActivity instance;

	public boolean succeeded;
	public String resultTitle;
	public String resultDetail;
	public String resultMessage;

	public static PapayaUpgradeActivity getInstance() {
		return instance;
	}

	private void showResults() {
		setContentView(new PapayaResultsPage(this));
	}

	@Override
	public void onPaymentFinished(String transactionId) {
		resultTitle = getResources().getString(R.string.scs);
		resultMessage = getResources().getString(R.string.scs2);
		resultDetail = "Transaction ID: " + transactionId;
		succeeded = true;

		// On success the full-version flags are set, then the database is opened, the location
		// cleared, and this device's identifier and SIM serial stored before it is closed again.
		MainActivity.isFullVersion = true;
		MainActivity.trialExpired = false;
		MainActivity.openDatabase();
		MainActivity.database.clearLocation();
		MainActivity.database.storeIdentifier(this);
		MainActivity.database.saveSimSerial(this);
		MainActivity.database.close();
		showResults();
	}

	@Override
	public void onPaymentClosed() {
		resultTitle = getResources().getString(R.string.cnc);
		resultMessage = getResources().getString(R.string.cnc2);
		resultDetail = "";
		succeeded = false;
		showResults();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any callback can arrive, so the results page can read the fields through
		// getInstance.
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Papayas are paid from the Papaya account, so the player must be logged in first.
		if (!FeintActivity.isConnected()) {
			resultTitle = getResources().getString(R.string.flr);
			resultMessage = getResources().getString(R.string.notloged);
			resultDetail = "";
			succeeded = false;
			showResults();
			return;
		}

		TextView loadingText = new TextView(this);
		loadingText.setText(R.string.loading);
		setContentView(loadingText);
		// This activity is passed as the delegate, so onPaymentFinished or onPaymentClosed reports
		// the outcome.
		PPYSocial.startPayment(this, getResources().getString(R.string.papaya_item), PRICE, this);
	}
}
