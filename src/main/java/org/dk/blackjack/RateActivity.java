/*
 * Reuses QuestActivity's screen with rating texts; accepting opens the game's store page with an
 * ACTION_VIEW intent and marks "rate2".
 */
package org.dk.blackjack;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the player to rate the game on the store. Once the store page is opened, "rate2" is set
 * and the question is not asked again.
 */
public class RateActivity extends QuestActivity {

	@Override
	protected String accept() {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse("market://details?id=org.dk.ubj"));
		startActivity(myIntent);
		return "rate2";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate has set the layout and the quest texts, so these texts replace
		// them.
		showTexts(R.string.rate_text, R.string.rate_yes);
	}
}
