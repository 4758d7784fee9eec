/*
 * Rules screen: it carries the same restricted/full rule switching as the main settings screen,
 * limited to the rules layout. onCreate applies the free-version lock, then picks the restricted
 * or full set from GameRenderer2.dealerTurn. While in front, any change to a listed rule key
 * writes the value 2 to a shared entry, and doubleattack switches the rule set too.
 */
package org.dk.blackjack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class MyPreferenceRulesActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;

	private SharedPreferences.Editor editor;

	private ListPreference decksPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencesrules);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		

		if (MainActivity.keepScreenOn)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Must be found before disableOptions or enableOptions run, since both change its entries.
		decksPreference = (ListPreference) getPreferenceScreen().findPreference(
				"decks");

		
		

		// The lock runs before the rule set is chosen. enableOptions applies it again at its end,
		// so the lock holds in either case.
		lockFreeFeatures();

		if (GameRenderer2.dealerTurn)
			disableOptions();
		else
			enableOptions();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		
		prefs.registerOnSharedPreferenceChangeListener(this);

	}

	private Context context;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shared, String key) {

		// doubleattack checked switches to the restricted set, and unchecked to the full set.
		// Every listed key then writes 2 to the entry the main settings screen sets to 1.
		if (key.equals("noHole") || key.equals("surenderx") || key.equals("peek")
				|| key.equals("decks") || key.equals("") || key.equals("peek")
				|| key.equals("dDown") || key.equals("dDownSplit")
				|| key.equals("charlie") || key.equals("charliePay")
				|| key.equals("bjPay") || key.equals("aceSplit")
				|| key.equals("triple7") || key.equals("")
				|| key.equals("") || key.equals("") || key.equals("burn")
				|| key.equals("doubleattack")) {
			if (key.equals("doubleattack")) {
				CheckBoxPreference cbp = (CheckBoxPreference) getPreferenceScreen()
						.findPreference("doubleattack");
				if (cbp.isChecked())
					disableOptions();
				else
					enableOptions();
			}
			editor = prefs.edit();
			editor.putInt("", 2);
			editor.commit();

		} 

	}

	/**
	 * setValueIndex(0) stores "6" as the decks value. When this is called from the listener, that
	 * write comes back with key "decks" and writes the marker again.
	 */
	private void disableOptions() {
		GameRenderer2.dealerTurn = true;
		CharSequence[] deck = { "6", "8" };
		decksPreference.setEntryValues(deck);
		decksPreference.setEntries(deck);
		decksPreference.setValueIndex(0);
		getPreferenceScreen().findPreference("bjPay").setEnabled(false);
		getPreferenceScreen().findPreference("").setEnabled(false);
		getPreferenceScreen().findPreference("noHole").setEnabled(false);
		getPreferenceScreen().findPreference("peek").setEnabled(false);
		getPreferenceScreen().findPreference("surenderx").setEnabled(false);
		getPreferenceScreen().findPreference("dDown").setEnabled(false);

		getPreferenceScreen().findPreference("dDownSplit").setEnabled(false);
		getPreferenceScreen().findPreference("aceSplit").setEnabled(false);
		getPreferenceScreen().findPreference("").setEnabled(false);
		getPreferenceScreen().findPreference("triple7").setEnabled(false);
		getPreferenceScreen().findPreference("charlie").setEnabled(false);
		getPreferenceScreen().findPreference("charliePay").setEnabled(false);
	}

	/**
	 * Restores the deck choices 1 to 8 without changing the stored value, so an earlier "6" stays
	 * valid. lockFreeFeatures runs last so the lock overrides the enable.
	 */
	private void enableOptions() {
		GameRenderer2.dealerTurn = false;
		CharSequence[] decks = { "1", "2", "3", "4", "5", "6", "7", "8" };
		decksPreference.setEntryValues(decks);
		decksPreference.setEntries(decks);
		getPreferenceScreen().findPreference("bjPay").setEnabled(true);
		getPreferenceScreen().findPreference("").setEnabled(true);
		getPreferenceScreen().findPreference("noHole").setEnabled(true);
		getPreferenceScreen().findPreference("peek").setEnabled(true);
		getPreferenceScreen().findPreference("surenderx").setEnabled(true);
		getPreferenceScreen().findPreference("dDown").setEnabled(true);

		getPreferenceScreen().findPreference("dDownSplit").setEnabled(true);
		getPreferenceScreen().findPreference("aceSplit").setEnabled(true);
		getPreferenceScreen().findPreference("").setEnabled(true);
		getPreferenceScreen().findPreference("triple7").setEnabled(true);
		getPreferenceScreen().findPreference("charlie").setEnabled(true);
		getPreferenceScreen().findPreference("charliePay").setEnabled(true);
		lockFreeFeatures();
	}

	
	/**
	 * Only categories "1" to "3" are locked here. Afterwards only decks and doubleattack are
	 * enabled again, not handValue.
	 */
	private void lockFreeFeatures() {
		if (!MainActivity.isFullVersion) {
			for (int i = 1; i < 4; i++) {
				String s = "" + i;
				PreferenceCategory pc = (PreferenceCategory) getPreferenceScreen()
						.findPreference(s);
				pc.setEnabled(false);
				if (((String) pc.getTitle()).indexOf("-") == -1)
					pc.setTitle(pc.getTitle()
							+ " - "
							+ getBaseContext().getResources().getString(
									R.string.tofull));
			}
			getPreferenceScreen().findPreference("decks").setEnabled(true);
			getPreferenceScreen().findPreference("doubleattack").setEnabled(true);
		}
	}

}
