package org.dk.blackjack;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Asks the player to rate the game on the store. Once the store page is opened, "rate2" is set
 * and the question is not asked again.
 */
public class RateActivity extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		if (!MainActivity.muted)
			SoundManager.playSound(19);

		if (v.getId() == R.id.cmdYes) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse("market://details?id=org.dk.ubj"));
			startActivity(myIntent);

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("rate2", true);
			editor.commit();
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.request);

		((TextView) findViewById(R.id.txtRequest)).setText(R.string.rate_text);
		((TextView) findViewById(R.id.cmdYes)).setText(R.string.rate_yes);
		findViewById(R.id.cmdYes).setOnClickListener(this);
		findViewById(R.id.cmdLater).setOnClickListener(this);
	}
}
