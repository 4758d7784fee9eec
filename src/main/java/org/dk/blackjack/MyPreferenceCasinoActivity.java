/*
 * Casino settings screen: it loads its own preference layout and applies the keep-screen-on flag.
 * While in front, it compares the first three characters of each changed key with a fixed prefix
 * and writes the value 4 on a match.
 */
package org.dk.blackjack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class MyPreferenceCasinoActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;


	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencecasinos);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		

		if (MainActivity.keepScreenOn)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		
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

		
		// Registered here and removed in onPause, so only changes made while this screen is in
		// front are seen.
		prefs.registerOnSharedPreferenceChangeListener(this);

	}

	private Context context;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shared, String key) {

		// substring(0, 3) needs a key of at least three characters; a shorter key throws
		// StringIndexOutOfBoundsException.
		if (key.substring(0, 3).equals("")) {
			editor = prefs.edit();
			editor.putInt("", 4);
			editor.commit();
		}

	}

}
