/*
 * Shows the request layout with a yes and a later button. Either click plays sound 19 unless muted
 * and then closes the activity; only yes runs accept and stores true under the preference key it
 * returns. RateActivity reuses the screen by overriding accept and calling showTexts with its own
 * texts.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Asks the player for feedback by mail. Once the mail is started, "quest2" is set and the
 * question is not asked again.
 */
public class QuestActivity extends Activity implements View.OnClickListener {

	/** Starts what the player agreed to; returns the preference that marks it done. */
	protected String accept() {
		startActivity(Intent.createChooser(
				MainActivity.createEmailIntent(getResources().getString(R.string.quest_subject), ""),
				getResources().getString(R.string.quest_yes)));
		return "quest2";
	}

	@Override
	public void onClick(View v) {
		if (!MainActivity.muted)
			SoundManager.playSound(19);

		if (v.getId() == R.id.cmdYes) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// accept runs first and supplies the key, so each subclass marks its own question as
			// done.
			editor.putBoolean(accept(), true);
			// commit writes before finish runs, so the flag is already stored when the activity
			// closes.
			editor.commit();
		}
		finish();
	}

	protected void showTexts(int text, int yes) {
		((TextView) findViewById(R.id.txtRequest)).setText(text);
		((TextView) findViewById(R.id.cmdYes)).setText(yes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.request);

		// A subclass calls showTexts again after this, replacing these texts.
		showTexts(R.string.quest_text, R.string.quest_yes);
		findViewById(R.id.cmdYes).setOnClickListener(this);
		findViewById(R.id.cmdLater).setOnClickListener(this);
	}
}
