/*
 * Settings screen for the game. It loads the preference layout, keeps references to the widgets it
 * changes, and copies each stored change into static state on MainActivity, SoundManager and
 * GameRenderer2 through onSharedPreferenceChanged. onCreate must run first: it fills the ten name
 * widgets, the ten active-player boxes and the cached names, which onResume and the listener index
 * by player number. Rule options switch between a restricted set (6 or 8 decks, most rule toggles
 * off) and the full set, depending on GameRenderer2.dealerTurn. lockFreeFeatures then turns whole
 * categories off again while the full version is locked. The listener is registered in onResume
 * and removed in onPause, so edits are handled only while this screen is in front.
 */
package org.dk.blackjack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Locale;

public class MyPreferenceActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/** A SharedPreferences handler */
	private SharedPreferences prefs;
	private ListPreference decksPreference;
	private SeekBarPreference volumePreference;
	private EditTextPreference codePreference;
	private Preference ttsPreference;
	private Context context;



	/**
	 * Each array is indexed by player number 0..9, which matches the keys "player0".."player9" and
	 * "active0".."active9". playerNames is the cache that isNameTaken searches.
	 */
	private EditTextPreference[] playerNamePrefs = new EditTextPreference[10];
	private CheckBoxPreference[] activePrefs = new CheckBoxPreference[10];
	private String[] playerNames = new String[10];

	/**
	 * Reused for every write. Each write ends in commit, and while the listener is registered,
	 * each committed change calls onSharedPreferenceChanged again with that key.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Runs only while the full version is locked. It disables the categories keyed "1" to "5" and
	 * appends the "to full" text to their titles, then enables decks, handValue and doubleattack
	 * again. A title that already holds a hyphen is left alone, so repeated calls from
	 * enableOptions don't add the suffix twice.
	 */
	private void lockFreeFeatures() {
		if (!MainActivity.isFullVersion) {
			for (int i = 1; i < 6; i++) {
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
			((CheckBoxPreference) getPreferenceScreen().findPreference(
					"handValue")).setEnabled(true);
			((CheckBoxPreference) getPreferenceScreen().findPreference(
					"doubleattack")).setEnabled(true);
		}
	}

	/**
	 * Scans all ten cached names with an exact, case-sensitive match. It skips the slot being
	 * edited, so a player who keeps their own name is not flagged.
	 */
	private boolean isNameTaken(String name, int current) {
		for (int i = 0; i < 10; i++) {
			if (playerNames[i].equals(name) && i != current)
				return true;

		}
		return false;
	}

	/**
	 * Sets the shared dealerTurn flag and cuts the deck choices to 6 and 8. setValueIndex(0) also
	 * stores "6" as the decks value. When this is called from the listener, that write comes back
	 * into onSharedPreferenceChanged with key "decks".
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
	 * Undoes disableOptions: it clears the flag, restores the deck choices 1 to 8 without changing
	 * the selection, and re-enables the toggles. lockFreeFeatures runs last so the free-version
	 * lock overrides the blanket enable.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must define every key looked up below. findPreference returns null for an
		// absent key, and the casts and calls that follow would then throw.
		addPreferencesFromResource(R.xml.preferences);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		

		// Read only once, here. Changing screenOn later updates MainActivity.keepScreenOn but not
		// this window.
		if (MainActivity.keepScreenOn)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		decksPreference = (ListPreference) getPreferenceScreen().findPreference("decks");

		volumePreference = (SeekBarPreference) getPreferenceScreen()
				.findPreference("soundVol2");
		// The seek bar's range is the device's music-stream maximum, so the stored soundVol2 value
		// can go straight to setStreamVolume in the listener.
		volumePreference.setMax(SoundManager.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		lockFreeFeatures();

		codePreference = (EditTextPreference) getPreferenceScreen()
				.findPreference("abcd");

		// The unlock-code field stays only on a locked version, and only when the stored flag it
		// checks is exactly Boolean TRUE. A missing entry or a non-boolean value hides it as well.
		if (MainActivity.isFullVersion)
			getPreferenceScreen().removePreference(codePreference);
		else if (!Boolean.TRUE.equals(prefs.getAll().get(""))) {
			getPreferenceScreen().removePreference(codePreference);
		}
		ttsPreference = getPreferenceScreen().findPreference("");

		// With ttsState 0 the item stays clickable with its layout text. 1 and 2 disable it and
		// swap in their own title and summary. Any other value disables it and keeps the layout
		// text.
		ttsPreference.setEnabled(MainActivity.ttsState == 0);
		ttsPreference.setSelectable(MainActivity.ttsState == 0);
		if (MainActivity.ttsState == 1) {
			ttsPreference.setTitle(R.string.hastts);
			ttsPreference.setSummary("");
		} else if (MainActivity.ttsState == 2) {
			ttsPreference.setTitle(R.string.ttsnot);
			ttsPreference.setSummary(R.string.ttsnot2);
		}
		
		
		
		// A click opens the system activity for installing speech data. Returning true marks the
		// click as handled.
		ttsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			 
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		 
		        if (preference == ttsPreference ) {
		            Intent prefIntent = new Intent();
		            prefIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		            startActivity(prefIntent);
		        } 
		        return true;
		    }
		});

		// load stored names from preferences
		for (int i = 0; i < 10; i++) {
			// This default is the literal "player N", with N = i + 1, so slot 0 becomes "player
			// 1". onResume and the listener use the localized R.string.player instead.
			playerNames[i] = prefs.getString("player" + i, "player "
					+ (i + 1));
		}
		
		for (int i = 0; i < 10; i++) {
			playerNamePrefs[i] = (EditTextPreference) getPreferenceScreen()
					.findPreference("player" + i);
			activePrefs[i] = (CheckBoxPreference) getPreferenceScreen()
					.findPreference("active" + i);
			// Every box starts unchecked, so only the current player's box ends up checked. The
			// listener is not registered yet, so these writes don't reach
			// onSharedPreferenceChanged.
			activePrefs[i].setChecked(false);

		}

		// MainActivity.currentPlayer must be 0..9. Its box is made unselectable so it can't be
		// unchecked; switching players means checking another player's box.
		activePrefs[MainActivity.currentPlayer].setChecked(true);
		activePrefs[MainActivity.currentPlayer].setSelectable(false);
		
		// Uses the shared flag to bring back whichever rule set was last in force.
		if (GameRenderer2.dealerTurn)
			disableOptions();
		else
			enableOptions();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops handling changes while another screen is in front. onResume registers again.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Titles are reread from storage on every resume, so names stored elsewhere show up.
		for (int i = 0; i < 10; i++) {
			playerNamePrefs[i].setDefaultValue(getString(R.string.player) + " "
					+ (i + 1));
			playerNamePrefs[i].setTitle(prefs.getString("player" + i,
					getString(R.string.player) + " " + (i + 1)));
			activePrefs[i].setTitle(prefs.getString("player" + i,
					getString(R.string.player) + " " + (i + 1)));

		}
		// Only the current player's name field gets this summary.
		playerNamePrefs[MainActivity.currentPlayer].setSummary(getString(R.string.edit_player_name)
				+ " (" + getString(R.string.activeplayer) + ")");
		prefs.registerOnSharedPreferenceChangeListener(this);

	}

	/**
	 * The "lang" handler uses the stored language index to pick from this array, so that index
	 * must be 0 or 1.
	 */
	private static String[] localeCodes = new String[] { "", "", };

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shared, String key) {
		if (key.equals("player0") || key.equals("player1") || key.equals("player2")
				|| key.equals("player3") || key.equals("player4")
				|| key.equals("player5") || key.equals("player6")
				|| key.equals("player7") || key.equals("player8")
				|| key.equals("player9")) {
			// The slot is the key's last digit, so "player7" becomes substring(6, 7), which is
			// "7", so slot 7.
			int current = Integer
					.parseInt(key.substring(key.length() - 1, key.length()));
			String name = prefs.getString(key, getString(R.string.player) + " "
					+ (current + 1));
			boolean isTaken = isNameTaken(name, current);
			String def = getString(R.string.player) + " " + (current + 1);

			// Slot 2 renamed "Ann" while slot 0 is already "Ann": the name is taken, a toast
			// shows, and "Player 3" is stored. That commit comes back here with the default, which
			// fails the first test, so the else branch caches it and sets the title. The slot's
			// own default is accepted even if another slot holds it.
			if (!name.equals(def) && isTaken) {
				Toast.makeText(this, getResources().getString(R.string.nameexists),
						Toast.LENGTH_LONG).show();
				editor = prefs.edit();
				editor.putString(key, def);
				editor.commit();
			} else {
				// An empty name is swapped for the default and stored. The commit comes back here
				// with a non-empty name and gives the same result.
				if (name.length() == 0) {
					editor = prefs.edit();
					editor.putString(key, def);
					editor.commit();
					playerNames[current] = def;
				} else {
					playerNames[current] = name;
				}
				// Only the name field's title changes here. The matching active box keeps its old
				// title until the next onResume.
				playerNamePrefs[current].setTitle(playerNames[current]);

			}

		} else if (key.equals("soundVol2")) {
			MainActivity.soundVolume = prefs.getInt("soundVol2", 5);
			// Flags 0 sets the volume without showing the system volume UI.
			SoundManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					MainActivity.soundVolume, 0);
		} else if (key.equals("mute")) {
			MainActivity.muted = prefs.getBoolean("mute", false);
		} else if (key.equals("screenOn")) {
			MainActivity.keepScreenOn = prefs.getBoolean("screenOn", true);

		} else if (key.equals("lang")) {
			// "lang" is stored as a digit string, with "1" as the default. Locale.setDefault
			// changes the process-wide default, and updateConfiguration applies the locale to this
			// context's resources. langChange is then stored as true.
			int index = Integer.parseInt(prefs.getString("lang", "1"));
			MainActivity.language = index;

			String code = localeCodes[index];
			Locale myLocale = new Locale(code);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			MyPreferenceActivity.this.getBaseContext().getResources()
					.updateConfiguration(config, null);

			editor = prefs.edit();
			editor.putBoolean("langChange", true);
			editor.commit();
		} else if (key.equals("")) {
			MainActivity.musicVolume = prefs.getInt("", 100);
		} else if (key.equals("")) {
			MainActivity.prefInt = Integer.parseInt(prefs.getString("", "0"));

		} else if (key.equals("")) {
			MainActivity.speechVolume = prefs.getInt("", 40);
		} else if (key.equals("mutem")) {
			MainActivity.musicMuted = prefs.getBoolean("mutem", false);
		} else if (key.equals("spWelcomeCasino")) {
			MainActivity.welcomeCasino = prefs.getBoolean("spWelcomeCasino", false);
		} else if (key.equals("spReadRules")) {
			MainActivity.readRules = prefs.getBoolean("spReadRules", false);
		} else if (key.equals("active0") || key.equals("active1")
				|| key.equals("active2") || key.equals("active3")
				|| key.equals("active4") || key.equals("active5")
				|| key.equals("active6") || key.equals("active7")
				|| key.equals("active8") || key.equals("active9")) {
			// With player 1 current, checking active3 clears and unlocks box 1, sets currentPlayer
			// to 3, locks box 3, and loads player 3's achievements.
			int current = Integer
					.parseInt(key.substring(key.length() - 1, key.length()));
			activePrefs[MainActivity.currentPlayer].setChecked(false);
			activePrefs[MainActivity.currentPlayer].setSelectable(true);
			MainActivity.currentPlayer = current;
			activePrefs[MainActivity.currentPlayer].setSelectable(false);

			MainActivity.loadAchievements(MainActivity.currentPlayer);
		} else if (key.equals("noHole") || key.equals("surenderx")
				|| key.equals("peek") || key.equals("decks") || key.equals("")
				|| key.equals("peek") || key.equals("dDown")
				|| key.equals("dDownSplit") || key.equals("charlie")
				|| key.equals("charliePay") || key.equals("bjPay")
				|| key.equals("aceSplit") || key.equals("triple7")
				|| key.equals("") || key.equals("")
				|| key.equals("") || key.equals("burn")
				|| key.equals("doubleattack")) {

			// Any listed rule key lands here. doubleattack also switches the rule set by its
			// checkbox. Every such change then writes 1 to the same entry that the rules screen
			// sets to 2 and the casino screen sets to 4.
			if (key.equals("doubleattack")) {
				CheckBoxPreference cbp = (CheckBoxPreference) getPreferenceScreen()
						.findPreference("doubleattack");
				if (cbp.isChecked())
					disableOptions();
				else
					enableOptions();
			}
			editor = prefs.edit();
			editor.putInt("", 1);
			editor.commit();

		} else if (key.equals("abcd")) {
			String s = prefs.getString("abcd", "");
			// the entered code must decrypt to this device's identifier
			try {
				// The code is accepted only when CryptoHelper.decrypt's result equals this
				// device's identifier. On a mismatch a toast shows and nothing else changes.
				if (!CryptoHelper.decrypt("", s, false).equals(getDeviceIdentifier())) {
					Toast.makeText(this, "Wrong code!", Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception ex) {
				// If decryption throws, the code and the error message are shown and put into a
				// mail chooser, and the upgrade stops.
				String safeId = "Code: " + s + "\nError: " + ex.getMessage();
				Toast.makeText(this, safeId, Toast.LENGTH_LONG).show();
				startActivity(Intent.createChooser(
						MainActivity.createEmailIntent("Upgrade error", safeId),
						"Send Mail to UBJ3D"));
				return;
			}
			
			try {
				// The flags are set first, then the database is opened, updated and closed. The
				// toast and the removal of the code field come only after all of those calls
				// return.
				MainActivity.isFullVersion = true;
				MainActivity.trialExpired = false;
				MainActivity.openDatabase();
				MainActivity.database.clearLocation();
				MainActivity.database.storeIdentifier(this);
				MainActivity.database.saveSimSerial(this);
				MainActivity.database.close();
				Toast.makeText(this, "Upgrade done!", Toast.LENGTH_LONG).show();
				getPreferenceScreen().removePreference(codePreference);
			} catch (Exception e) {
			}
		}
	}

	

	/**
	 * Prefers the telephony device ID and falls back to ANDROID_ID when that is null or empty. Any
	 * exception while reading them returns "".
	 */
	private String getDeviceIdentifier() {
		String deviceId;
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, androidId;
			tmDevice = telephonyManager.getDeviceId();
			if (tmDevice == null || tmDevice.length() == 0) {
				androidId = Settings.Secure.getString(
								MainActivity.context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
				deviceId = androidId;
			} else {
				deviceId = tmDevice;
			}
		} catch (Exception ex) {
			return "";
		}
		if (deviceId.length() == 0)
			deviceId = "";
		return deviceId;
	}

}
