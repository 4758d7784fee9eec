/*
 * Shows the upgrade layout with two buttons and sends each click to the matching purchase screen,
 * playing a click sound unless muted. The static instance lets other code reach the screen that is
 * currently open.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.dk.ubj.paypal.PayPalActivity;

/**
 * Offers the two ways to buy the full version: PayPal or papayas. The chosen way's screen takes
 * over and this one closes.
 */
public class UpgradeActivity extends Activity implements View.OnClickListener {
	/**
	 * Set on every onCreate and never cleared, so getInstance returns the most recently created
	 * screen, or null before the first one.
	 */
	private static UpgradeActivity instance;

	public static UpgradeActivity getInstance() {
		return instance;
	}

	@Override
	public void onClick(View v) {
		if (!MainActivity.muted)
			SoundManager.playSound(19);

		switch (v.getId()) {
		case R.id.cmdPayPal:
			startActivity(new Intent(this, PayPalActivity.class));
			// Finishing right after the start means backing out of the purchase screen does not
			// return here.
			finish();
			break;
		case R.id.cmdPapayas:
			startActivity(new Intent(this, PapayaUpgradeActivity.class));
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upgrade);

		findViewById(R.id.cmdPayPal).setOnClickListener(this);
		findViewById(R.id.cmdPapayas).setOnClickListener(this);
	}
}
