/*
 * Drives the settings screens end to end: each test starts MainActivity, clicks its settings
 * button and works the preference screens through their Preference objects. It then checks both
 * the stored SharedPreferences values and the static fields of MainActivity and GameRenderer2 that
 * the settings code updates. Because that state is static, setUp resets the flags the tests read,
 * and closeAll resets isFullVersion again. Every activity launched is recorded in controllers, and
 * the main looper is drained after each click so listeners and posted work have run before the
 * asserts.
 */
package org.dk.blackjack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, opened from the main screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Kept newest first by startMain and started, so closeAll pauses, stops and destroys later
	 * screens before the ones that opened them.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	private MainActivity main;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// These statics outlive a single test in the same JVM, so each test starts from the lite,
		// unexpired, no-speech state its asserts assume.
		MainActivity.isFullVersion = false;
		MainActivity.trialExpired = false;
		MainActivity.ttsState = 0;
		// doubleAttackNarrowsDecksAndFixesTheRules expects this flag to go from false to true on
		// its first click; a true left by another test would break that.
		GameRenderer2.dealerTurn = false;
		main = startMain();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}

	@After
	public void closeAll() {
		for (ActivityController<?> c : controllers) c.pause().stop().destroy();
		MainActivity.isFullVersion = false;
	}

	private MainActivity startMain() {
		// The build is split after create() so dataError can be cleared once onCreate has run,
		// before start, resume and visible.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		controllers.add(0, c);
		MainActivity.dataError = false; // the blank storage key sets it on every start
		c.start().resume().visible();
		idle();
		return c.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the activity of this type that `from` started last. */
	private <T extends Activity> T started(Activity from, Class<T> type) {
		// getNextStartedActivity takes the oldest pending launch from the queue, so a launch of
		// another type arriving first fails the class-name assert instead of being skipped.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " not started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs the whole lifecycle to visible with the captured intent, so the new screen
		// sees the extras its opener sent.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(0, c);
		idle();
		return c.get();
	}

	private MyPreferenceActivity openSettings() {
		main.findViewById(R.id.cmdSettings).performClick();
		return started(main, MyPreferenceActivity.class);
	}

	private static Preference find(PreferenceActivity a, String key) {
		return a.getPreferenceScreen().findPreference(key);
	}

	private static void click(PreferenceActivity a, Preference p) {
		// Clicks the preference as a tap on the screen would, then drains the looper so its
		// listeners and anything they posted have run.
		p.performClick(a.getPreferenceScreen());
		idle();
	}

	/** The preference screen of the settings whose intent opens this activity. */
	private static Preference opener(PreferenceGroup g, Class<?> type) {
		// Returns the first match in preference order, searching inside a nested group before
		// moving on to that group's later siblings.
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (p.getIntent() != null && type.getName().equals(p.getIntent().getComponent().getClassName())) return p;
			if (p instanceof PreferenceGroup && opener((PreferenceGroup) p, type) != null) return opener((PreferenceGroup) p, type);
		}
		return null;
	}


	private static void assertLocked(PreferenceActivity a, int categories, boolean locked) {
		// A locked category's title ends with " - " and the tofull string; categories are keyed
		// "1" up to the given count.
		String suffix = " - " + a.getString(R.string.tofull);
		for (int i = 1; i <= categories; i++) {
			Preference c = find(a, "" + i);
			assertEquals("category " + i, locked, c.shouldDisableDependents()); // a category's isEnabled() is always false
			assertEquals(locked, c.getTitle().toString().endsWith(suffix));
		}
		// decks and doubleattack must be enabled whether or not the categories are locked.
		assertTrue(find(a, "decks").isEnabled());
		assertTrue(find(a, "doubleattack").isEnabled());
	}

	@Test
	public void namesAreKeptUniqueAndNeverEmpty() {
		MyPreferenceActivity settings = openSettings();
		String taken = settings.getString(R.string.nameexists);
		// Clears earlier toasts so the null check below proves that the first, new name raised
		// none.
		ShadowToast.reset();
		((EditTextPreference) find(settings, "player1")).setText("Ann");
		assertEquals("Ann", prefs.getString("player1", null));
		assertEquals("Ann", find(settings, "player1").getTitle());
		assertNull(ShadowToast.getTextOfLatestToast());

		((EditTextPreference) find(settings, "player2")).setText("Ann");
		// A duplicate name is refused with the nameexists toast and replaced by the default, which
		// counts from one while keys count from zero: key player2 gets "Player 3".
		assertEquals(taken, ShadowToast.getTextOfLatestToast());
		assertEquals("Player 3", prefs.getString("player2", null));

		((EditTextPreference) find(settings, "player3")).setText("");
		// An empty name falls back to the same numbered default, in both the stored value and the
		// title: key player3 gets "Player 4".
		assertEquals("Player 4", prefs.getString("player3", null));
		assertEquals("Player 4", find(settings, "player3").getTitle());
	}

	@Test
	public void tickingAnotherPlayerMakesItCurrent() {
		MainActivity.currentPlayer = 0;
		MyPreferenceActivity settings = openSettings();
		CheckBoxPreference first = (CheckBoxPreference) find(settings, "active0");
		CheckBoxPreference fifth = (CheckBoxPreference) find(settings, "active4");
		assertTrue(first.isChecked());
		// The current player's box is ticked and not selectable, so a tap cannot untick it and
		// leave no current player.
		assertFalse(first.isSelectable());
		// Marks an achievement of player 0 as unlocked, so finding 0 after the switch shows the
		// new player's states were loaded instead of kept.
		MainActivity.achievementStates[3].unlocked = 1;

		click(settings, fifth);
		assertEquals(4, MainActivity.currentPlayer);
		assertTrue(fifth.isChecked());
		assertFalse(fifth.isSelectable());
		assertFalse(first.isChecked());
		assertTrue(first.isSelectable());
		assertEquals(0, MainActivity.achievementStates[3].unlocked); // the new player's achievements are loaded
	}

	@Test
	public void volumeLanguageAndSwitches() {
		MyPreferenceActivity settings = openSettings();
		// The volume bar's range is the music stream's maximum; saving half of it both stores
		// soundVol2 and sets the stream, e.g. a maximum of 15 gives 7 by integer division.
		AudioManager audio = SoundManager.audioManager;
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Preference volume = find(settings, "soundVol2");
		click(settings, volume);
		AlertDialog dialog = (AlertDialog) ((SeekBarPreference) volume).getDialog();
		SeekBar bar = TestViews.find(dialog.getWindow().getDecorView(), SeekBar.class);
		assertEquals(max, bar.getMax());
		bar.setProgress(max / 2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(max / 2, prefs.getInt("soundVol2", -1));
		assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// One click each flips the defaults: mute turns on and screenOn turns off.
		click(settings, find(settings, "mute"));
		assertTrue(MainActivity.muted);
		click(settings, find(settings, "screenOn"));
		assertFalse(MainActivity.keepScreenOn);
		ListPreference lang = (ListPreference) find(settings, "lang");
		// Two language entries; choosing value "0" sets MainActivity.language to 0 and stores
		// langChange as true.
		assertEquals(2, lang.getEntries().length);
		lang.setValue("0");
		assertEquals(0, MainActivity.language);
		assertTrue(prefs.getBoolean("langChange", false));
	}

	@Test
	public void liteVersionLocksRulesAndGraphics() {
		MyPreferenceActivity settings = openSettings();
		// In the lite version all five main-screen categories are locked, handValue stays enabled
		// and bjPay is disabled.
		assertLocked(settings, 5, true);
		assertTrue(find(settings, "handValue").isEnabled());
		assertFalse(find(settings, "bjPay").isEnabled());
		assertNull(find(settings, "abcd")); // the code entry shows only when the code says so

		click(settings, opener(settings.getPreferenceScreen(), MyPreferenceRulesActivity.class));
		MyPreferenceRulesActivity rules = started(settings, MyPreferenceRulesActivity.class);
		assertLocked(rules, 3, true);

		// openSettings builds a new settings activity, so it is created with the flag already
		// changed; the screens opened earlier are not checked again.
		MainActivity.isFullVersion = true;
		assertLocked(openSettings(), 5, false);
	}

	@Test
	public void doubleAttackNarrowsDecksAndFixesTheRules() {
		MainActivity.isFullVersion = true;
		MyPreferenceActivity settings = openSettings();
		ListPreference decks = (ListPreference) find(settings, "decks");
		// Every rule in this list must be disabled while double attack is on and enabled again
		// once it is off.
		String[] rules = { "bjPay", "", "noHole", "peek", "surenderx", "dDown", "dDownSplit", "aceSplit", "triple7", "charlie", "charliePay" };
		click(settings, find(settings, "doubleattack"));
		assertTrue(GameRenderer2.dealerTurn);
		// With double attack on, decks offers two values, "6" selected and "8" second; off again,
		// all eight come back.
		assertEquals(2, decks.getEntryValues().length);
		assertEquals("6", decks.getValue());
		assertEquals("8", decks.getEntryValues()[1]);
		for (String key : rules) assertFalse(key, find(settings, key).isEnabled());
		assertEquals(1, prefs.getInt("", 0)); // a rule change writes the blank-key flag

		click(settings, find(settings, "doubleattack"));
		assertFalse(GameRenderer2.dealerTurn);
		assertEquals(8, decks.getEntryValues().length);
		for (String key : rules) assertTrue(key, find(settings, key).isEnabled());

		// the rules screen does the same, and writes its own flag
		click(settings, opener(settings.getPreferenceScreen(), MyPreferenceRulesActivity.class));
		MyPreferenceRulesActivity screen = started(settings, MyPreferenceRulesActivity.class);
		click(screen, find(screen, "doubleattack"));
		assertEquals(2, ((ListPreference) find(screen, "decks")).getEntries().length);
		assertFalse(find(screen, "charlie").isEnabled());
		assertEquals(2, prefs.getInt("", 0));
	}

	@Test
	public void spokenRulesSayNoDoublingWhenItIsOff() {
		MyPreferenceActivity settings = openSettings();
		((ListPreference) find(settings, "dDown")).setValue("3");
		// With dDown set to "3" the rules text reads as doubling off: it says "No doubling. " and
		// leaves out any after-split clause.
		String rules = AppUtils.getRulesText(settings, false, true);
		assertTrue(rules, rules.contains("No doubling. "));
		assertFalse(rules, rules.contains("after split"));
	}

	@Test
	public void startAfterARuleChangeWorks() {
		MyPreferenceActivity settings = openSettings();
		((ListPreference) find(settings, "decks")).setValue("4");
		// A deck change alone is enough to write the counter that the restart below reads back as
		// prefInt.
		assertEquals(1, prefs.getInt("", 0));
		// finish() only closes the screen; its controller stays in the list and is torn down in
		// closeAll.
		settings.finish();

		// A new MainActivity is started over the changed settings; it must read the counter into
		// prefInt and keep the settings button enabled.
		MainActivity again = startMain();
		assertEquals(1, MainActivity.prefInt);
		assertTrue(again.findViewById(R.id.cmdSettings).isEnabled());
		// openSettings clicks through main, so main has to point at the new activity for the
		// launch to be found on it.
		main = again;
		assertNotNull(openSettings().getPreferenceScreen()); // the settings open again too
	}

	@Test
	public void unlockCodeIsRefused() {
		prefs.edit().putBoolean("", true).commit(); // the flag that shows the code entry
		MyPreferenceActivity settings = openSettings();
		EditTextPreference code = (EditTextPreference) find(settings, "abcd");
		assertNotNull(code);
		// The entered code is rejected: the toast echoes it with an error, a mail chooser with
		// subject "Upgrade error" is started, the version stays lite and the entry remains.
		code.setText("00112233445566778899AABBCCDDEEFF");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Code: 00112233445566778899AABBCCDDEEFF\nError: "));
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Upgrade error", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(MainActivity.isFullVersion);
		assertNotNull(find(settings, "abcd"));
	}

	@Test
	public void speechItemShowsTheEngineState() {
		// With ttsState 0 the speech item is selectable, and clicking it asks the platform to
		// install speech data.
		Preference tts = find(openSettings(), "");
		assertTrue(tts.isSelectable());
		click((PreferenceActivity) tts.getContext(), tts);
		Intent install = shadowOf((Activity) tts.getContext()).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());

		// The speech item's title and selectability follow ttsState as it is when the settings
		// screen is opened, so each state is checked on a new screen.
		MainActivity.ttsState = 1;
		tts = find(openSettings(), "");
		assertEquals(main.getString(R.string.hastts), tts.getTitle());
		assertFalse(tts.isSelectable());
		MainActivity.ttsState = 2;
		tts = find(openSettings(), "");
		assertEquals(main.getString(R.string.ttsnot), tts.getTitle());
		assertEquals(main.getString(R.string.ttsnot2), tts.getSummary());
	}

	@Test
	public void casinoScreenChoosesTheTable() {
		MyPreferenceActivity settings = openSettings();
		click(settings, opener(settings.getPreferenceScreen(), MyPreferenceCasinoActivity.class));
		MyPreferenceCasinoActivity casinos = started(settings, MyPreferenceCasinoActivity.class);
		((ListPreference) find(casinos, "casino")).setValue("3");
		// The chosen casino is stored as a string under casino.
		assertEquals("3", prefs.getString("casino", null));
		assertFalse(prefs.contains("")); // the casino keys do not start with the blank prefix
	}
}
