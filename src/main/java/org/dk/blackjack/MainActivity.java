/*
 * Runs the blackjack app's start screen. It reads preferences, the current player's stats and the
 * 52 achievements from CasinoDatabase, then shows menu buttons that lead to the game, help,
 * settings and other screens. Stored player values go through a codec: the plain text is a field
 * prefix, then the player index, then the value, then an end marker, and CryptoHelper encrypts the
 * result. Any decode failure sets the shared dataError flag; migrateData uses that flag to
 * re-encode everything, and onResume uses it to show an error dialog. onCreate must run first,
 * because it binds the views and fills the static arrays that the other methods use, and
 * AnimationHandler chains the title animations and launches GLMainActivity.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Blackjack Game that uses 3D graphics.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Assigned the activity itself in onCreate. showToast casts it to Activity to reach
	 * runOnUiThread, so it must keep holding an Activity.
	 */
	public static Context context;  // application context

	public static final byte[] emptyBytes = new byte[]{};
	
	/**
	 * Set by decryptField whenever a stored value fails to decode or does not match its prefix or
	 * index. migrateData re-encodes all players while it is set and then clears it, and onResume
	 * shows the data error dialog as long as it stays true.
	 */
	protected static boolean dataError = false; // is there something wrong with data file?

	/**
	 * Set true by checkLicense when a stored device or SIM identifier matches. While true it hides
	 * the trial text, the upgrade image and the buy menu item.
	 */
	public static boolean isFullVersion; // is this a full version of this app?
	
	/**
	 * Set by checkLicense when neither identifier check passes; onResume then clears isFullVersion
	 * and shows a warning dialog.
	 */
	public static boolean trialExpired;

	/**
	 * Reset to 0 before the help menu item opens WebViewActivity.
	 */
	protected static int helpPage = 0;	// active help page
	
	/**
	 * Chooses which button setScreen(0) animates and which loading label it shows; the hyperspace
	 * handler reads it again to hide the same button.
	 */
	protected static boolean helpMode = false;
	
	private static String [] emailRecipients = {""}; // main contact
	
	/*
	 * App states :
	 * 0 - Spotting / help
	 * 1 - Play Blackjack
	 */
	public static int screenState = 0; 
	
    // supported languages
	private static final String languageCodes[] = {"", ""}; 
	
	/**
	 * Set by loadAchievements when countUnlocked reaches all 52.
	 */
	private static boolean allUnlockedFlag = false; // all achievements unlocked?
	
	/**
	 * Only entry 1 is used: onResume places it into trialText.
	 */
	private static final String versionNames[] = {"DEMO", "LITE", "TRIAL"};
	/**
	 * Indexed by language, so language must be 0 or 1 when the trial check in onClick runs.
	 */
	private static final String trialExpiredMessages[] = {"proba istekla", "trial expired"};
		
	/**
	 * Slot i here matches slot i in achievementStates; loadAchievements and unlockAchievements
	 * toggle the locked flag of the dependent entries.
	 */
	protected static AchievementItem[] achievements = new AchievementItem[52]; // on screen representation of achievements
	/**
	 * Filled with fresh Counters in onCreate before migrateData and loadAchievements run, because
	 * both call reset on every element.
	 */
	protected static Counters[] achievementStates = new Counters[52]; // state of each achievement for current player
	
	/**
	 * These are static, which lets static helpers such as showMainButtons reach them. They are
	 * bound in onCreate only after the current player loads, and stay null otherwise.
	 */
	private static Button spotButton;
	private static Button blackjackButton;
	private static Button settingsButton;
	private static Button helpButton;	
	
	/**
	 * Loading labels shown by setScreen for the blackjack, spotting and help transitions, and
	 * hidden again by showMainButtons.
	 */
	private static TextView loadingText;
	private static TextView loadingText2; 
    private static TextView loadingText3;
	
	private static TextView trialText;
	private static TextView userText;
	private static TextView otherUserText;
	private static ImageView bjImage;
	private static ImageView upgradeImage;
	
	private static ImageView ofImage; // OF image
	
	private static ImageView titleImage;
	private static ImageView threeDImage;
	
	/**
	 * Default shared preferences, obtained in onCreate. They hold player names, the current player
	 * index, sound and language settings, and the quest and rate flags.
	 */
	private static SharedPreferences prefs;
	/**
	 * Created lazily in onResume when music is allowed, paused in onPause, and stopped, released
	 * and nulled on the back key.
	 */
	protected static MediaPlayer musicPlayer;
	
	private static boolean allUnlocked;
	/**
	 * Result of getSdkInt; a value above 3 starts the text-to-speech data check.
	 */
	private static int sdkVersion;
	
	// text to speech
	protected static TextToSpeech tts;
	
	/**
	 * Pixel size from loadDisplayMetrics, falling back to 800 by 600 if reading the metrics fails.
	 */
	public static int screenHeight; // screen height	
	public static int screenWidth; // screen width	
	/**
	 * True only when the configuration's screen layout size bits equal XLARGE.
	 */
	public static boolean isXLarge; // is this a large screen device?
	/**
	 * Returned by loadDisplayMetrics; a value of exactly 1.5 switches the main image to an
	 * alternate drawable.
	 */
	protected static float density; // density of screen

	// title animations
	private Animation hyperspaceAnim;
	private Animation zoomAnim;
	private Animation zoom2Anim;
	private Animation rotateAnim;
	private Animation translateAnim;
	private Animation bounceAnim;

	/**
	 * Counts zoom2 endings after the first bounce has finished; at 4 the BJ image rotates and the
	 * count restarts.
	 */
	public int animationCount = 0;
	/**
	 * True until the first bounce animation ends. That ending starts the one-time translate and
	 * rotate, and after it zoom2 endings begin to count.
	 */
	public boolean firstAnimation = true;

	// database
	public static CasinoDatabase database;
	// player stats
	protected static PlayerStats playerStats;
	
	// current Date / time
	private GregorianCalendar currentDate = new GregorianCalendar();
	/**
	 * Compared with currentDate when the blackjack button is pressed. Once the current date is
	 * past it, the game does not start and the expired text shows; its value is set in onCreate.
	 */
	private GregorianCalendar expiryDate = new GregorianCalendar();

	// text-to-speech data check result
	public static int ttsState;
	
    // is speech enabled?
	public static boolean speechEnabled;

	// current player number (0 - 9)
	protected static int currentPlayer;
	/**
	 * Filled by currentPlayerName and read by speakWelcome for the spoken greeting.
	 */
	protected static String playerName;
	
	/**
	 * Read from the screenOn preference (default true) and applied to the main layout in onResume.
	 */
	protected static boolean keepScreenOn;
	protected static int prefInt;
	
	/**
	 * Volumes are percentages. musicVolume divided by 100 gives the MediaPlayer gain, for example
	 * 70 becomes 0.7f.
	 */
	protected static int soundVolume;
	protected static int musicVolume;
	protected static int speechVolume;
	
	// sound muted
	public static boolean muted;

	/**
	 * When true, onResume does not start the intro music; muted blocks it as well.
	 */
	protected static boolean musicMuted;
	
	// speak welcome message (boolean)
	private static boolean spokenWelcome;
	
	// speak welcome message BJ casino (boolean)
	protected static boolean welcomeCasino;
	
	// language (int)
	protected static int language;
	
	// language changed flag
	protected static boolean langChanged;
	
	// read rules flag
	protected static boolean readRules;
	
	private SharedPreferences.Editor editor;
	
	/**
	 * Keeps the screen on according to keepScreenOn. Its layout animation reports to
	 * AnimationHandler, whose fallback branch starts the title zoom.
	 */
	private RelativeLayout mainLayout;
	
	/**
	 * Passed to the TextToSpeech engine that onActivityResult creates after the voice data check
	 * passes.
	 */
	private TtsInitListener ttsInitListener = new TtsInitListener(this);
	
	/**
	 * Returns false instead of throwing when the database cannot be opened, after posting the
	 * error message as a toast.
	 */
	public static boolean openDatabase() {
		boolean retVal = true;
		try {
			database.open(); 
		}
		catch (Exception ex) {
			showToast("Error reading data: " + ex.getMessage());
			retVal = false;
		}
		return retVal;
	}
		
	/**
	 * Posts the toast through runOnUiThread, so any thread can call it; this relies on context
	 * being the activity.
	 */
	private static void showToast(final String s) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, s, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Speaks only when sound and speech are on, the game screen (state 1) is active, language is
	 * 1, and either the welcome or the read-rules option is set. Pending speech is stopped first,
	 * and the text goes to the music stream so it follows the game audio volume. Exceptions are
	 * swallowed, including the one raised when tts is still null.
	 */
	protected static void speakWelcome() {
		try {
			if ((!muted) && (speechEnabled) && (MainActivity.screenState == 1) 
					&& (language == 1) && ((welcomeCasino) || (readRules))) {
				tts.stop();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
				String welcome = welcomeCasino ? playerName.replaceAll("", " ") + ", welcome to " + AppUtils.appName + ". " : "";
				// The rules text comes from AppUtils, and the spoken message always ends with the
				// good luck line.
				String rules = readRules ? AppUtils.getRulesText(context, false, true) : ""; 
				tts.speak(welcome + rules + " good luck ! " , 
						TextToSpeech.QUEUE_ADD, params);
			} 
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Copies each player name row into the preference keys player0, player1 and so on, in cursor
	 * order. Each name is decoded with its row number as the player index, so restorePlayers can
	 * write the names back later. Returns false if the database cannot be opened or any step
	 * throws.
	 */
	protected static boolean savePlayersToPrefs() {
		boolean retVal;
		try {
			if (openDatabase()) {
				Cursor cursor = database.getPlayerNames();
				cursor.moveToFirst();
				int i, rowCount = cursor.getCount();
				for (i = 0; i < rowCount; i++) {
					// Each row gets its own editor and commit, so names written before a failure
					// stay saved.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("player" + i, decryptField(cursor.getString(0), "", i));
					edit.commit();
					cursor.moveToNext();
				}
				cursor.close();
				database.close();
				return true;
			}
			retVal = false;
		}
		catch (Exception ex) {
			showToast(ex.getMessage());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Writes the names under the keys player0 to player9 back into the database. Empty entries are
	 * skipped, so unset slots keep their stored names; any error becomes a toast.
	 */
	public static void restorePlayers() {
		try {
			database.open();
			int i;
			for (i = 0; i < 10; i++) {
				String name = prefs.getString("player" + i, "");
					if (name.length() > 0) database.setPlayerName(i, name);
			}
			database.close();
		}
		catch (Exception ex) {
			showToast(ex.getMessage());
		}
	}
	
	/**
	 * Runs the identifier check only when the app is not already full and the decoded location
	 * field is empty. The device value depends on getIdSource: 0 reads the telephony device id, 1
	 * reads the secure ANDROID_ID, and 2 reads nothing, which makes the id check fail. If a second
	 * location is stored, the SIM serial is compared with it as well. Either match grants the full
	 * version; otherwise trialExpired is set. The database is closed afterward even when a step
	 * throws.
	 */
	protected static void checkLicense() {
		openDatabase();
		try {
			boolean noLocation = decryptField(database.getLocation(), "", 1, false).equals("");
			if (!isFullVersion) { 
				if (noLocation) {
					// check device id / sim number validity
					String s1 = "";
					switch (database.getIdSource()) {
					case 0 : 
						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						s1 = tm.getDeviceId();
						break;
					case 1 : 
						s1 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						break;
					case 2 : 
						s1 = "";
						break;
					}
					String s2 = database.getIdentifier(false);
					if (s1 == null) s1 = "";
					if (s2 == null) s2 = "";
					// Both strings must be non-empty to count as a match, so two missing values
					// never unlock the app.
					boolean idCheck = (s1.length() > 0) && (s2.length() > 0) ? s1.equals(s2) : false;
					
					final String s3 = decryptField(database.getSecondLocation(), "", 1);
					boolean numberCheck = false;
					if (s3.length() > 0) {
						s1 = ((TelephonyManager) context.getSystemService(TELEPHONY_SERVICE)).getSimSerialNumber();
						if (s1 == null) s1 = "";
						numberCheck = s1.equals(s3);
					}
					if (idCheck || numberCheck) {
						isFullVersion = true;
					}
					else trialExpired = true;
				}		
			}		
		}
		catch (Exception ex) {
			showToast(ex.getMessage());
		}
		database.close();
	}

	/**
	 * Reads Build.VERSION.SDK_INT through reflection and returns 3 if the lookup fails, which
	 * keeps the text-to-speech check off.
	 */
	private static int getSdkInt() {
		int retVal = 3;
		try {
			Field f1 = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
			retVal = f1.getInt(f1);
		}
		catch (Exception ex) {
		}
		return retVal;
	}

	/**
	 * Counts the entries whose unlocked flag equals 1; with every achievement earned it returns
	 * 52.
	 */
	protected static int countUnlocked() {
		int count = 0;
		for (int i = 0; i < 52; i++) if (achievementStates[i].unlocked == 1) count++;
		return count;
	}
	
	/**
	 * Writes the player row and then the casino result for the same index within one open and
	 * close. An exception in either write becomes a toast, and the database is still closed.
	 */
	protected static void savePlayer(int index, String casino, int casinoId, int score, String details) {
		openDatabase();
		try {
			database.savePlayer(index, "", casino, "");
			database.saveCasino(index, casinoId, score, details);
		}
		catch (Exception ex) {
			showToast("Error saving player : " + ex.getMessage());
		}
		database.close();
	}
	
	/**
	 * Decodes each column of the player's row into the shared playerStats, passing the index so
	 * every value is checked against it; cryfOverride is handed on to CryptoHelper.decrypt.
	 * Returns false only when the database cannot be opened. A value that fails to decode becomes
	 * 0 (or the text "0") and sets dataError, rather than failing the load.
	 */
	protected static boolean loadPlayer(int index, boolean cryfOverride) {
		boolean retVal = true;
		if (!openDatabase()) retVal = false;
		else {
			Cursor cursor = database.getPlayer(index);
			// Assumes the row exists. Column 0 is skipped, and columns 1 to 30 map in order onto
			// the stats fields.
			cursor.moveToFirst();
			playerStats.index = index;
			playerStats.name = decryptField(cursor.getString(1), "", index, cryfOverride);
			playerStats.casino = decryptField(cursor.getString(2), "", index, cryfOverride);
			playerStats.email = decryptField(cursor.getString(3), "", index, cryfOverride);
			playerStats.points = decryptInt(cursor.getString(4), "", index, cryfOverride);
			playerStats.dd0 = decryptInt(cursor.getString(5), "", index, cryfOverride);
			playerStats.dd1 = decryptInt(cursor.getString(6), "", index, cryfOverride);
			playerStats.hands = decryptInt(cursor.getString(7), "", index, cryfOverride);
			playerStats.splits = decryptInt(cursor.getString(8), "", index, cryfOverride);
			playerStats.doubles = decryptInt(cursor.getString(9), "", index, cryfOverride);
			playerStats.blackjacks = decryptInt(cursor.getString(10), "", index, cryfOverride);
			playerStats.surrenders = decryptInt(cursor.getString(11), "", index, cryfOverride);
			playerStats.wins = decryptInt(cursor.getString(12), "", index, cryfOverride);
			playerStats.draws = decryptInt(cursor.getString(13), "", index, cryfOverride);
			playerStats.losses = decryptInt(cursor.getString(14), "", index, cryfOverride);
			playerStats.handsTotal = decryptInt(cursor.getString(15), "", index, cryfOverride);
			playerStats.cmShuffle = decryptInt(cursor.getString(16), "", index, cryfOverride);
			playerStats.cmReshuffle = decryptInt(cursor.getString(17), "", index, cryfOverride);
			playerStats.doShuffle = decryptInt(cursor.getString(18), "", index, cryfOverride);
			playerStats.peeks = decryptInt(cursor.getString(19), "", index, cryfOverride);
			playerStats.selfPeek = decryptInt(cursor.getString(20), "", index, cryfOverride);
			playerStats.peeksLost = decryptInt(cursor.getString(21), "", index, cryfOverride);
			playerStats.peeksWon = decryptInt(cursor.getString(22), "", index, cryfOverride);
			playerStats.maxPoints = decryptInt(cursor.getString(23), "", index, cryfOverride);
			playerStats.casinoHands = decryptInt(cursor.getString(24), "", index, cryfOverride);
			playerStats.casinoWins = decryptInt(cursor.getString(25), "", index, cryfOverride);
			// The win ratio is parsed as a double from the decoded text; a failed decode yields
			// "0", which parses to 0.0.
			playerStats.winRatio = Double.parseDouble(decryptField(cursor.getString(26), "", index, cryfOverride));
			playerStats.casinoLosses = decryptInt(cursor.getString(27), "", index, cryfOverride);
			playerStats.casinoPoints = decryptInt(cursor.getString(28), "", index, cryfOverride);
			playerStats.casinoRounds = decryptInt(cursor.getString(29), "", index, cryfOverride);
			playerStats.casinoSettings = decryptField(cursor.getString(30), "", index, cryfOverride);
			// reset out-of-range value
			if (playerStats.casinoPoints > 500000L) playerStats.casinoPoints = 0L;  
			// close cursor, database
			cursor.close();
			database.close();
			
			// Remembers the player's last casino by converting the decoded casino name with
			// AppUtils.toIndex.
			AppUtils.lastPlayerIndex = AppUtils.toIndex(playerStats.casino);
		}
		return retVal;
	}
	
	/**
	 * Rebuilds the in-memory state for one player. It clears all 52 states, re-locks the eight
	 * achievements that depend on others, then applies each stored row and marks it saved. The
	 * decoded column 0 is the achievement slot, so it must be 0 to 51; a decode failure gives 0
	 * and lands on slot 0. Returns the row count. unlockAchievements must run afterward, because
	 * this method always leaves the dependent entries locked.
	 */
	protected static int loadAchievements(int playerIndex) {
		// reset achievement states
		for (int i = 0; i < 52; i++) {
			achievementStates[i].reset();
		}
		// lock achievements that depend on other achievements
		achievements[16].locked = 1;
		achievements[8].locked = 1;
		achievements[35].locked = 1;
		achievements[36].locked = 1;
		achievements[47].locked = 1;
		achievements[49].locked = 1;
		achievements[27].locked = 1;
		achievements[48].locked = 1;
		// read from db
		openDatabase();
		Cursor cursor = database.getAchievements(playerIndex);
		cursor.moveToFirst();
		int i, id, rowCount = cursor.getCount();
		for (i = 0; i < rowCount; i++) {
			id = decryptInt(cursor.getString(0), "", playerIndex);
			achievementStates[id].progress = cursor.getInt(2);
			achievementStates[id].unlocked = decryptInt(cursor.getString(3), "", playerIndex);
			achievementStates[id].unlockTime = cursor.getInt(4);
			achievementStates[id].saved = 1;
			cursor.moveToNext();
		}
		cursor.close();
		database.close();
		
		if(countUnlocked() >= 52) allUnlockedFlag = true;
		else allUnlockedFlag = false;
		return rowCount;
	}

	/**
	 * Releases dependent achievements based on the states loaded by loadAchievements. Slot 11
	 * frees 16 and 8, 31 frees 35 and 36, 41 frees 47 and 49, 6 frees 27, and 27 frees 48. The
	 * last check reads the unlocked state of 27, not its locked flag, so 48 opens only after 27
	 * itself is earned.
	 */
	protected static void unlockAchievements() {
		if (achievementStates[11].unlocked == 1) {
			achievements[16].locked = 0;
			achievements[8].locked = 0;
		}
		if (achievementStates[31].unlocked == 1) {
			achievements[35].locked = 0;
			achievements[36].locked = 0;
		}
		if (achievementStates[41].unlocked == 1) {
			achievements[47].locked = 0;
			achievements[49].locked = 0;
		}

		if (achievementStates[6].unlocked == 1) {
			achievements[27].locked = 0;
		}

		if (achievementStates[27].unlocked == 1) {
			achievements[48].locked = 0;
		}
	}

	/**
	 * Decodes the location field only to learn whether dataError gets set. If it is set, each of
	 * the ten players is reloaded with the override flag and written back through the encoder.
	 * Names and casinos are re-encoded, achievements are cleared and re-saved for the unlocked
	 * ones, casino scores are rewritten, and the player 0 pass also stores the identifier again.
	 * Once the database has opened, dataError is cleared at the end whether or not anything was
	 * migrated.
	 */
	protected static void migrateData() {
		if (!openDatabase()) return;
		decryptField(database.getLocation(), "", 1, false);
		database.close();
		if (dataError) {
			// re-encode all stored player data
			for (int i = 0; i < 10; i++) {
				// loadPlayer closes the database, so it is reopened right after.
				loadPlayer(i, true);
				openDatabase();
				database.savePlayer(i, encryptField(playerStats.name, "", i), encryptField(playerStats.casino, "", i), encryptField(playerStats.casinoSettings, "", 1));
				for (int j = 0; j < 52; j++) {
					achievementStates[j].reset();
				}
				Cursor cursor = database.getAchievements(i);
				cursor.moveToFirst();
				int row, rowCount = cursor.getCount();
				for (row = 0; row < rowCount; row++) {
					// Read with the override flag, as in the loadPlayer call above.
					int id = decryptInt(cursor.getString(0), "", i, true);
					int unlocked = decryptInt(cursor.getString(3), "", i, true);
					achievementStates[id].unlocked = unlocked;
					cursor.moveToNext();
				}
				cursor.close();
				// After the clear, only slots whose unlocked flag is 1 are written back.
				database.clearAchievements(i);
				for (int j = 0; j < 52; j++) {
					if (achievementStates[j].unlocked == 1) {
						database.saveAchievement(j, i);
					}
				}
				Cursor casinoCursor = database.getCasinos(i);
				casinoCursor.moveToFirst();
				int casinoCount = casinoCursor.getCount();
				for (row = 0; row < casinoCount; row++) {
					int casinoId = casinoCursor.getInt(1);
					String score = decryptField(casinoCursor.getString(2), "", i, true);
					String details = decryptField(casinoCursor.getString(3), "", i, true);
					// A score that fails to decode comes back as "0" and is saved as 0.
					database.saveCasino(i, casinoId, Integer.parseInt(score), details);
					casinoCursor.moveToNext();
				}
				casinoCursor.close();
				// Runs only on the player 0 pass. A stored identifier reading "null" is generated
				// again from the context; otherwise the existing value is stored again.
				if (i == 0) {
					String identifier = database.getIdentifier(true);
					if (identifier.equalsIgnoreCase("null")) {
						database.storeIdentifier(context);
					}
					else {
						database.storeIdentifier(identifier);
					}
				}
				database.close();
			}
		}
		dataError = false;
	}
	
	/**
	 * Builds the plain text as prefix, then the player index, then the value, then the marker from
	 * keyForIndex(2), and encrypts it. decryptField expects a two-character prefix and a
	 * single-digit index. For example, prefix "ab", index 3 and value 250 give "ab3250" plus the
	 * marker, which decodes back to "250".
	 */
	protected static String encryptField(String value, String prefix, int index) {
		String str = "";
		str = prefix + index + value + keyForIndex(2);
		String str1 = encryptForStorage(str);
		return str1;
	}
	
	protected static String decryptField(String encrypted, String prefix, int index) {
		return decryptField(encrypted, prefix, index, false);
	}

	/**
	 * Decrypts with keyForIndex(0). It then checks the first two characters against prefix and the
	 * third, read as a digit, against index; an empty prefix argument skips the index comparison.
	 * The value is the text from position 3 up to the marker. Any mismatch or exception returns
	 * "0" and sets dataError, so numeric callers read 0 instead of failing.
	 */
	protected static String decryptField(String encrypted, String prefix, int index, boolean override) {
		String str = "";
		String str2 = "";
		try {
			str = CryptoHelper.decrypt(keyForIndex(0), encrypted, override);
			str2 = str.substring(0, 2);
			if (str2.equals(prefix)) {
				int j = Integer.parseInt(str.substring(2, 3));
				if ((j == index) || (prefix.equals(""))) {
					str2 = str.substring(3, str.indexOf(keyForIndex(2)));
				}
				else {
					dataError = true;
					str2 = "0";
				}
			}
			else {
				dataError = true;
				str2 = "0";
			}
		}
		catch (Exception ex) {
			dataError = true;
			str2 = "0";
		}
		return str2;
	}

	/**
	 * Same layout as encryptField, with the int written in decimal.
	 */
	public static String encryptInt(int value, String prefix, int index) {
		String str = "";
		str = prefix + index + value + keyForIndex(2);
		String str1 = encryptForStorage(str);
		return str1;
	}
	
	protected static int decryptInt(String encrypted, String prefix, int index) {
		return decryptInt(encrypted, prefix, index, false);
	}

	/**
	 * Decrypts encrypted data, converts it to Integer representation.
	 * @param encrypted encrypted value
	 * @param prefix field prefix the decrypted value must start with
	 * @param index player index
	 * @param override passed on to the decryption
	 * @return decrypted value
	 */
	private static int decryptInt(String encrypted, String prefix, int index, boolean override) {
		// Parses the decoded text. A failed decode returns "0", so the result is 0, while decoded
		// text that is not a number makes parseInt throw to the caller.
		String temp = decryptField(encrypted, prefix, index, override);
		return Integer.parseInt(temp);
	}

	/**
	 * Same layout as encryptField, with the long written in decimal.
	 */
	protected static String encryptLong(long value, String prefix, int index) {
		String str = "";
		str = prefix + index + value + keyForIndex(2);
		String str1 = encryptForStorage(str);
		return str1;
	}

	/**
	 * Same layout, using Java's default double-to-string form, which loadPlayer reads back with
	 * Double.parseDouble for the win ratio.
	 */
	protected static String encryptDouble(double value, String prefix, int index) {
		String str = "";
		str = prefix + index + value + keyForIndex(2);
		String str1 = encryptForStorage(str);
		return str1;
	}

	/**
	 * Supplies the codec's constants: index 0 is the key passed to CryptoHelper.decrypt, and index
	 * 2 is the end marker placed after each value.
	 */
	private static String keyForIndex(int i) {
		String str = "";
		switch (i){
			case 0: 
				str = "";
				break;
			case 1: 
				break;
			case 2: 
				str = "";
				break;
		}
		return str;
	}

	/**
	 * Builds an ACTION_SEND intent of type message/rfc822, so the chooser offers mail apps. It is
	 * pre-filled with the static recipients, the subject and the text.
	 */
	protected static Intent createEmailIntent(String subject, String message) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailRecipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		emailIntent.setType("message/rfc822");
		return emailIntent;
	}

    /**
     * Wraps CryptoHelper.encrypt. On failure it logs the error, shows a toast and returns an empty
     * string, so callers receive empty data instead of an exception.
     */
    private static String encryptForStorage(String target) {
    	String result = "";
    	try {
    		result = CryptoHelper.encrypt(target);
    	} catch (Exception e) {
    			e.printStackTrace();
    			showToast("Error (data write)!");
    	}
    	return result;
    }
    
    /**
     * Sets both the JVM default locale and the base context's resource configuration from
     * languageCodes, so resources loaded afterward follow that language; the index must be 0 or 1.
     */
    private void setLocale(int languageIndex) {
    	Locale locale = new Locale(languageCodes[languageIndex]);       
    	Locale.setDefault(locale);      
    	Configuration config = new Configuration();      
    	config.locale = locale;      
    	getBaseContext().getResources().updateConfiguration(config, null);
	}
	
	/**
	 * Restores the menu after a transition: it shows and re-enables the four buttons and the BJ
	 * image, and hides all three loading labels. onResume calls it, so returning from the game
	 * undoes what setScreen did.
	 */
	public static void showMainButtons() {
		spotButton.setVisibility(View.VISIBLE);
		blackjackButton.setVisibility(View.VISIBLE);
		helpButton.setVisibility(View.VISIBLE);
		settingsButton.setVisibility(View.VISIBLE);

		bjImage.setVisibility(View.VISIBLE);
		
		loadingText.setVisibility(View.GONE);
		loadingText2.setVisibility(View.GONE);
		loadingText3.setVisibility(View.GONE);

		spotButton.setEnabled(true);
		blackjackButton.setEnabled(true);
		helpButton.setEnabled(true);
		settingsButton.setEnabled(true);
	}

	private static void disableButtons() {
		spotButton.setEnabled(false);
		blackjackButton.setEnabled(false);
		helpButton.setEnabled(false);
		settingsButton.setEnabled(false);
	}

	/**
	 * Starts the transition away from the main screen. It records the state, plays sound 5 unless
	 * muted, disables every button so another tap cannot start a second transition, and runs the
	 * hyperspace animation on the chosen button. The screen switch itself happens in
	 * AnimationHandler when that animation ends, using the screenState and helpMode values set
	 * beforehand.
	 */
	private void setScreen(int state) {
		screenState = state;
		switch (state) {
		case 0 : 
			if (!muted) {
				SoundManager.playSound(5);
			}
			disableButtons();
			if (helpMode) {
				// Brought to the front so the animated button draws above its neighbours.
				helpButton.bringToFront();
				helpButton.startAnimation(hyperspaceAnim);
	            loadingText3.setVisibility(View.VISIBLE);
			}
			else {
				spotButton.bringToFront();
				spotButton.startAnimation(hyperspaceAnim);
	            loadingText2.setVisibility(View.VISIBLE);
			}
			break;
		case 1 : 
			if (!muted) {
				SoundManager.playSound(5);				
			}
			disableButtons();
	 	    blackjackButton.startAnimation(hyperspaceAnim);
            loadingText.setVisibility(View.VISIBLE);
			break;
		};
	}

	/**
	 * Reads the default display's metrics through the window service; if that fails, the density
	 * becomes 1.0. Width and height come from the same metrics, and XLARGE is detected from the
	 * configuration's size bits. The density is returned, and onCreate stores it.
	 */
	protected static float loadDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
		}
		catch (Exception ex) {
			dm.density = 1.0f;
		}
		// get width and height in pixels 
		try {
			screenHeight = dm.heightPixels;
			screenWidth = dm.widthPixels;
            int screenSize = context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;

            isXLarge = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
		catch (Exception ex) {
			screenHeight = 600;
			screenWidth = 800;
		}
		return dm.density;
	}

	/**
	 * True only when an active network exists and reports itself connected; any failure counts as
	 * no network.
	 */
	private static boolean isNetworkAvailable() {
		boolean netAvailable = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    	if((networkInfo != null) && (networkInfo.isConnected())) netAvailable = true;
		}
		catch (Exception ex) {
		}
	    return netAvailable;
}
	
	/**
	 * Uses the name stored under "player" plus the current index. Failing that, it uses the player
	 * string resource followed by the 1-based number, so index 2 gets 3. With language 0, a name
	 * equal to the English default for that slot is replaced by the language 0 form.
	 */
	private static String currentPlayerName() {
		playerName = prefs.getString("player" + currentPlayer, "");
		if ("".equals(playerName)) {
			playerName = context.getResources().getString(R.string.player) + " " + (currentPlayer + 1);
		}
		if ((language == 0) && (playerName.equals("Player " + (currentPlayer + 1)))) {
			playerName = "Igra\u010d" + (currentPlayer + 1);
		}
		return playerName;
	}
	
	/**
	 * Shown from onResume while dataError is set. The OK button does nothing by itself. Dismissing
	 * the dialog closes the database, renames the file named after the database path with a 2
	 * appended back onto the unsuffixed path if that file exists, clears dataError and finishes
	 * the activity.
	 */
	private void showDataErrorDialog() {
		// if data is invalid
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(context.getResources().getString(R.string.crp));
		dialog.setMessage(context.getResources().getString(R.string.crp2));
		dialog.setCanceledOnTouchOutside(true);
		final MainActivity activity = this;
		dialog.setButton(context.getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
				
				}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				database.close();
				File oldFile = new File(DataStorageActivity.databasePath + "");
				File newFile = new File(DataStorageActivity.databasePath + "" + "2");
				if (newFile.exists()) {
					newFile.renameTo(oldFile);
				}
				dataError = false;
				activity.finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * Handles the voice data check that onCreate starts with request code 1. On a pass it creates
	 * the engine and sets ttsState to 1; on any other result ttsState becomes 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			intent){
			try {
				// Check request code
				if (requestCode == 1) {
					// TTS component exists
					if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
						tts = new TextToSpeech(context,
								ttsInitListener);
						ttsState = 1;
					}
					else { 
						// missing any of the other files
						ttsState = 0;
					}
				}
			}
			catch (Exception ex) {
				MainActivity.showToast(ex.getMessage());
			}	
	}
	
	@Override
	public void onClick(View view) {
		// Dispatches by view id. Spot and help both go through setScreen(0), with helpMode chosen
		// first, and blackjack goes through setScreen(1) only before the expiry date. Settings,
		// the BJ image and the upgrade image open their activities, while the title, the image and
		// both user labels cycle to the next player.
		switch (view.getId()) {
		  case R.id.cmdSpoting :  
			  helpMode = false;
			  setScreen(0);
			  break;
		  case R.id.cmdBlackJack : 
			  boolean full = true;
			  // After the expiry date the game does not start: the expired message for the current
			  // language is shown and sound 2 plays.
			  if (currentDate.after(expiryDate)) {
				  trialText.setText(trialExpiredMessages[language]);
				  trialText.setVisibility(View.VISIBLE); full = false;
				  if (!muted) {
					  SoundManager.playSound(2);
				  }
			  }
			  if (full) setScreen(1);
			  break;
		  case R.id.cmdSettings : if (!muted) {
			  			SoundManager.playSound(19);
			  		  }
				  	  startActivity(new Intent(this, MyPreferenceActivity.class));
				  	  break;
		  case R.id.imgBJ : if (!muted) {
				  			SoundManager.playSound(19);
				  		}
					  	startActivity(new Intent(this, FeintActivity.class));
					  	break;
		  case R.id.imgUpgrade : if (!muted) {
						SoundManager.playSound(19);
					}
				  	startActivity(new Intent(this, UpgradeActivity.class));
					break;
		  case R.id.imgOF1 :
		  case R.id.imgTitle :
		  case R.id.txtUser :
		  case R.id.txtOFuser :
			  if (!muted) {
				  SoundManager.playSound(19);
			  }
			  // Wraps from 9 back to 0, keeping the index within the ten player slots; onPause
			  // saves the new index to preferences.
			  if (++currentPlayer == 10) currentPlayer = 0;
			  userText.setText(currentPlayerName());
			  loadAchievements(currentPlayer);
			  break;
		  case R.id.cmdHelp : helpMode = true;
		  						  setScreen(0);
		  						  break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// On back, speech, sound effects and music are released before the default handling closes
		// the activity. Failures are ignored, so the key is still passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (tts != null) {
					tts.shutdown();
					tts = null;
				}
				SoundManager.release();
				if (musicPlayer != null) {
					musicPlayer.stop();
					musicPlayer.release();
					musicPlayer = null;
				}
			} catch (Exception e) {
				// dummy catch 
			}
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * Order matters. Preferences are read and the locale is set before setContentView, so the
	 * layout inflates in the chosen language. The achievement arrays are filled before migrateData
	 * and loadAchievements use them, and the views are bound only if the current player loads. If
	 * loading fails, dataError is set and the rest of setup is skipped, leaving onResume to show
	 * the error dialog.
	 */
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		MainActivity.context = this;
		
		trialExpired = false;
		expiryDate.set(2099, 6, 30);
		
		allUnlocked = false;
			
		// last player from prefs
			
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
		// onPause stores this as a string, so it is parsed back here; the default is player 0.
		currentPlayer = Integer.parseInt(prefs.getString("curPlayer", "0"));
			
		keepScreenOn = (prefs.getBoolean("screenOn", true));
			
		muted = prefs.getBoolean("mute", false);
		musicMuted = prefs.getBoolean("mutem", false);
		spokenWelcome = prefs.getBoolean("spWelcome", false);
		welcomeCasino = prefs.getBoolean("spWelcomeCasino", true);
		soundVolume = prefs.getInt("soundVol2", 100);
		musicVolume = prefs.getInt("", 100);
		speechVolume = prefs.getInt("", 70);
		
		// Also a string preference, with default 1; it indexes languageCodes and the message
		// arrays.
		language = Integer.parseInt(prefs.getString("lang", "1"));
		langChanged = prefs.getBoolean("langChange", false);
		readRules = prefs.getBoolean("spReadRules", false);
		prefInt = prefs.getInt("", 0);

		// Copies the doubleattack preference into the renderer's static dealerTurn flag before the
		// game starts.
		GameRenderer2.dealerTurn = prefs.getBoolean("doubleattack", false);
			
		setLocale(language);
			
		setContentView(R.layout.main);
		
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		// init database 

		database = new CasinoDatabase(this);
		// Directory of the database file with a trailing slash, shared with DataStorageActivity
		// and used by the data error dialog.
		DataStorageActivity.databasePath = getDatabasePath("UBJ3D.db").getParent() + "/";
	
		// init achievements data
		for (int i = 0; i < 52; i++) {
			achievementStates[i] = new Counters();
		}
		
		// init player stats
		playerStats = new PlayerStats();
		
		// Each entry pairs an achievement slot with a localized title and description built from
		// string resources and the numbers shown. Slots 8, 16, 27, 35, 36, 47, 48 and 49 are the
		// ones that loadAchievements locks.
		achievements[0] = new AchievementItem(0, "", getResources().getString(R.string.a1) + "", getResources().getString(R.string.a5) + " 3 " + getResources().getString(R.string.a6), 4, 0, 2, 0, 0);
		achievements[1] = new AchievementItem(13, "", getResources().getString(R.string.a2) + " " + getResources().getString(R.string.player), getResources().getString(R.string.a3) + " 200 " + getResources().getString(R.string.a4), 4, 1, 2, 0, 200);
		achievements[2] = new AchievementItem(26, "", getResources().getString(R.string.a7), getResources().getString(R.string.a8) + " 2000", 4, 2, 2, 0, 2000);
		achievements[3] = new AchievementItem(39, "", getResources().getString(R.string.a10) + "", getResources().getString(R.string.a3) + " 5 " + getResources().getString(R.string.a11), 4, 3, 2, 0, 0);

		achievements[4] = new AchievementItem(1, "", getResources().getString(R.string.a2) + "", getResources().getString(R.string.a5) + " 20 " + getResources().getString(R.string.a12), 6, 2, 3, 0, 20);
		achievements[5] = new AchievementItem(14, "", getResources().getString(R.string.a14), getResources().getString(R.string.a5) + " 20 " + getResources().getString(R.string.a13), 6, 2, 3, 0, 20);
		achievements[6] = new AchievementItem(27, "", getResources().getString(R.string.a2) + " " + getResources().getString(R.string.a15), getResources().getString(R.string.a9) + " 300 " + getResources().getString(R.string.a16), 6, 2, 3, 0, 0);
		achievements[7] = new AchievementItem(40, "", getResources().getString(R.string.a17), getResources().getString(R.string.a9) + " 200 " + getResources().getString(R.string.a18), 6, 2, 3, 0, 200);

		achievements[8] = new AchievementItem(2, "", getResources().getString(R.string.a19), getResources().getString(R.string.a20) + "", 8, 2, 3, 1, 0);
		achievements[9] = new AchievementItem(15, "", getResources().getString(R.string.a21), getResources().getString(R.string.surrender) + " 5 " + getResources().getString(R.string.a22), 8, 2, 3, 0, 5);
		achievements[10] = new AchievementItem(28, "", getResources().getString(R.string.a23) + " " + getResources().getString(R.string.a24), getResources().getString(R.string.a3) + " 20 " + getResources().getString(R.string.a25), 8, 2, 3, 0, 20);
		achievements[11] = new AchievementItem(41, "", getResources().getString(R.string.a26) + " " + getResources().getString(R.string.player), getResources().getString(R.string.a3) + " 500 " + getResources().getString(R.string.a4), 8, 2, 3, 0, 500);

		achievements[12] = new AchievementItem(3, "", getResources().getString(R.string.a27) + " " + getResources().getString(R.string.a27), getResources().getString(R.string.a8) + " 10000", 10, 2, 3, 0, 10000);
		achievements[13] = new AchievementItem(16, "", "BJ Student", getResources().getString(R.string.a3) + " 10 " + getResources().getString(R.string.a11), 10, 2, 3, 0, 0);
		achievements[14] = new AchievementItem(29, "", getResources().getString(R.string.a28), getResources().getString(R.string.a29) + " 12 " + getResources().getString(R.string.a6), 10, 2, 3, 0, 0);
		achievements[15] = new AchievementItem(42, "", "DD Split", getResources().getString(R.string.a30), 10, 2, 3, 0, 0);

		achievements[16] = new AchievementItem(4, "", getResources().getString(R.string.a31), getResources().getString(R.string.a32) + " 80%", 12, 2, 3, 1, 80);
		achievements[17] = new AchievementItem(17, "", getResources().getString(R.string.a1) + "", getResources().getString(R.string.a5) + " 6 " + getResources().getString(R.string.a6), 12, 2, 3, 0, 0);
		achievements[18] = new AchievementItem(30, "", getResources().getString(R.string.a33) + "", getResources().getString(R.string.a34), 12, 2, 3, 0, 0);
		achievements[19] = new AchievementItem(43, "", getResources().getString(R.string.a35) + " 5", getResources().getString(R.string.a36), 12, 2, 3, 0, 0);

		achievements[20] = new AchievementItem(5, "", getResources().getString(R.string.a37) + " 10 ", getResources().getString(R.string.a38), 14, 2, 3, 0, 10);
		achievements[21] = new AchievementItem(18, "", getResources().getString(R.string.a39) + " " + getResources().getString(R.string.player), getResources().getString(R.string.a3) + " 1000 " + getResources().getString(R.string.a4), 14, 2, 3, 0, 1000);
		achievements[22] = new AchievementItem(31, "", getResources().getString(R.string.a40), getResources().getString(R.string.a8) + " 25000", 14, 2, 3, 0, 25000);
		achievements[23] = new AchievementItem(44, "", getResources().getString(R.string.a41) + "", getResources().getString(R.string.a3) + " 20 " + getResources().getString(R.string.a11), 14, 2, 3, 0, 0);

		achievements[24] = new AchievementItem(6, "", getResources().getString(R.string.a35) + " 6", getResources().getString(R.string.a42), 16, 2, 3, 0, 0);
		achievements[25] = new AchievementItem(19, "", "DD Senior", getResources().getString(R.string.a5) + " 150 " + getResources().getString(R.string.a12), 16, 2, 3, 0, 150);
		achievements[26] = new AchievementItem(32, "", getResources().getString(R.string.a49), getResources().getString(R.string.a5) + " 150 " + getResources().getString(R.string.a13), 16, 2, 3, 0, 150);
		achievements[27] = new AchievementItem(45, "", getResources().getString(R.string.a39) + " " + getResources().getString(R.string.a15), getResources().getString(R.string.a5) + " 1000 " + getResources().getString(R.string.a16), 16, 2, 3, 1, 0);

		achievements[28] = new AchievementItem(7, "", getResources().getString(R.string.a23) + " " + getResources().getString(R.string.a43), getResources().getString(R.string.a3) + " 120 " + getResources().getString(R.string.a25), 18, 2, 3, 0, 120);
		achievements[29] = new AchievementItem(20, "", getResources().getString(R.string.a44), getResources().getString(R.string.surrender) + " 20 " + getResources().getString(R.string.a22), 18, 2, 3, 0, 20);
		achievements[30] = new AchievementItem(33, "", "Profit " + getResources().getString(R.string.a45), getResources().getString(R.string.a9) + " 2000 " + getResources().getString(R.string.a18), 18, 2, 3, 0, 2000);
		achievements[31] = new AchievementItem(46, "", getResources().getString(R.string.a46), getResources().getString(R.string.a3) + " 5000 " + getResources().getString(R.string.a4), 18, 2, 3, 0, 5000);

		achievements[32] = new AchievementItem(8, "", getResources().getString(R.string.a47), getResources().getString(R.string.a8) + " 50000", 20, 2, 3, 0, 50000);
		achievements[33] = new AchievementItem(21, "", getResources().getString(R.string.a48) + "", getResources().getString(R.string.a3) + " 40 " + getResources().getString(R.string.a11), 20, 2, 3, 0, 0);
		achievements[34] = new AchievementItem(34, "", getResources().getString(R.string.a1) + "", getResources().getString(R.string.a5) + " 9 " + getResources().getString(R.string.a6), 20, 2, 3, 0, 0);
		achievements[35] = new AchievementItem(47, "", getResources().getString(R.string.a50), getResources().getString(R.string.a32) + " 90%", 20, 2, 3, 1, 90);

		achievements[36] = new AchievementItem(9, "", getResources().getString(R.string.a51), getResources().getString(R.string.a65) + "", 24, 2, 3, 1, 0);
		achievements[37] = new AchievementItem(22, "", getResources().getString(R.string.a35) + " 7", getResources().getString(R.string.a52), 24, 2, 3, 0, 0);
		achievements[38] = new AchievementItem(35, "", "DD Veteran", getResources().getString(R.string.a5) + " 1000 " + getResources().getString(R.string.a12), 24, 2, 3, 0, 1000);
		achievements[39] = new AchievementItem(48, "", getResources().getString(R.string.a53), getResources().getString(R.string.a5) + " 1000 " + getResources().getString(R.string.a13), 24, 2, 3, 0, 1000);

		achievements[40] = new AchievementItem(10, "", getResources().getString(R.string.a54), getResources().getString(R.string.surrender) + " 200 " + getResources().getString(R.string.a22), 28, 2, 3, 0, 200);
		achievements[41] = new AchievementItem(23, "", getResources().getString(R.string.a55) + " " + getResources().getString(R.string.player), getResources().getString(R.string.a3) + " 10000 " + getResources().getString(R.string.a4), 28, 2, 3, 0, 10000);
		achievements[42] = new AchievementItem(36, "", getResources().getString(R.string.a23) + " " + getResources().getString(R.string.a56), getResources().getString(R.string.a3) + " 1200 " + getResources().getString(R.string.a25), 28, 2, 3, 0, 1200);
		achievements[43] = new AchievementItem(49, "", getResources().getString(R.string.a57) + "", getResources().getString(R.string.a3) + " 100 " + getResources().getString(R.string.a11), 28, 2, 3, 0, 0);

		achievements[44] = new AchievementItem(11, "", getResources().getString(R.string.a58), getResources().getString(R.string.a29) + " 20 " + getResources().getString(R.string.a6), 32, 2, 3, 0, 0);
		achievements[45] = new AchievementItem(24, "", "Black Jack", getResources().getString(R.string.a59), 32, 2, 3, 0, 0);
		achievements[46] = new AchievementItem(37, "", "777", getResources().getString(R.string.a60), 32, 2, 3, 0, 0);
		achievements[47] = new AchievementItem(50, "", getResources().getString(R.string.a61) + " Gonzales", getResources().getString(R.string.a66) + "", 32, 2, 3, 1, 0);

		achievements[48] = new AchievementItem(12, "", getResources().getString(R.string.a55) + " " + getResources().getString(R.string.a15), getResources().getString(R.string.a5) + " 2000 " + getResources().getString(R.string.a16), 58, 2, 3, 1, 0);
		achievements[49] = new AchievementItem(25, "", getResources().getString(R.string.a62), getResources().getString(R.string.a32) + " 95%", 58, 2, 3, 1, 95);
		achievements[50] = new AchievementItem(38, "", getResources().getString(R.string.a63), getResources().getString(R.string.a9) + " 10000 " + getResources().getString(R.string.a18), 58, 2, 3, 0, 10000);
		achievements[51] = new AchievementItem(51, "", getResources().getString(R.string.a64), getResources().getString(R.string.a8) + " 99999", 58, 2, 3, 0, 99999);
		
		// re-encode stored data if it could not be read
		migrateData();
		
		// On failure, every view field below stays unbound.
		if (!loadPlayer(currentPlayer, false)) {
			dataError = true;
		} else {
			
			// Load, then unlock: loadAchievements re-locks the dependent entries, and
			// unlockAchievements releases those whose prerequisite is earned.
			loadAchievements(currentPlayer);
			unlockAchievements();

			// init animations
			
			AnimationHandler handler = new AnimationHandler();
			
			// One handler serves all six animations and branches on which one ended.
			hyperspaceAnim = AnimationUtils.loadAnimation(context, R.anim.hyperspace_out);
			zoomAnim = AnimationUtils.loadAnimation(context, R.anim.zoom);
			zoom2Anim = AnimationUtils.loadAnimation(context, R.anim.zoom2);
			rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate);
			bounceAnim = AnimationUtils.loadAnimation(context, R.anim.bounce);
			translateAnim = AnimationUtils.loadAnimation(context, R.anim.trans);

			hyperspaceAnim.setAnimationListener(handler);
			zoomAnim.setAnimationListener(handler);
			zoom2Anim.setAnimationListener(handler);
			rotateAnim.setAnimationListener(handler);
			bounceAnim.setAnimationListener(handler);
			translateAnim.setAnimationListener(handler);
			
			// SDK version
			sdkVersion = getSdkInt();
			
			// cache screen resolution
			density = loadDisplayMetrics();

            // The sound manager is created and its sounds loaded before any button can play a
            // sound.
            SoundManager.getInstance();
            SoundManager.init(this);
            SoundManager.loadSounds();
        
            spotButton = (Button) findViewById(R.id.cmdSpoting);  
			spotButton.setOnClickListener(this);
			
		    blackjackButton = (Button) findViewById(R.id.cmdBlackJack);
			blackjackButton.setOnClickListener(this);
			
			settingsButton = (Button) findViewById(R.id.cmdSettings);
			settingsButton.setOnClickListener(this);

			helpButton = (Button) findViewById(R.id.cmdHelp);
			helpButton.setOnClickListener(this);
			
			trialText = (TextView) findViewById(R.id.txtTrial);
			userText = (TextView) findViewById(R.id.txtUser);
			userText.setOnClickListener(this);
			otherUserText = (TextView) findViewById(R.id.txtOFuser);
			otherUserText.setOnClickListener(this);
			
			loadingText = (TextView) findViewById(R.id.txtLoading);
			loadingText2 = (TextView) findViewById(R.id.txtLoading2);
            loadingText3 = (TextView) findViewById(R.id.txtLoading3);
	
			bjImage = (ImageView) findViewById(R.id.imgBJ);
			bjImage.setOnClickListener(this);

			upgradeImage = (ImageView) findViewById(R.id.imgUpgrade);
			upgradeImage.setOnClickListener(this);
			
			ofImage = (ImageView) findViewById(R.id.imgOF1);
			ofImage.setOnClickListener(this);
			
			threeDImage = (ImageView) findViewById(R.id.imgThreeD);
			
			titleImage = (ImageView) findViewById(R.id.imgTitle);
			titleImage.setOnClickListener(this);

			mainLayout = (RelativeLayout)findViewById(R.id.lytMain); 
			// The end of the layout animation reaches the handler's fallback branch, which starts
			// the title zoom chain.
			mainLayout.setLayoutAnimationListener(handler); 
				
			userText.setText(playerName);
			
			// main screen image fix by screen size
			if (density == 1.5f) {
			    // At density 1.5 the BJ image uses another drawable and is centred with zero
			    // margins.
			    bjImage.setImageResource(R.drawable.blackjackicon3);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.imgTitle);
				p.setMargins(0,0,0,0);
				bjImage.setLayoutParams(p);
			}
			
			// SDK text-to-speech check
			if (sdkVersion > 3) {
				try {
					// The result arrives in onActivityResult with request code 1.
					Intent checkIntent = new Intent();
					checkIntent.setAction(
							TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
							startActivityForResult(checkIntent, 1);
				}
				catch (Exception ex) {
					showToast( ex.getMessage() );
				}
			}
			else {
				// skip the data check on old SDK versions
				ttsState = 2;
			} 
			
			// feedback quest and rate quest
			
			if ((!isFullVersion) && (prefs.getBoolean("quest", false)) && (!prefs.getBoolean("quest2", false))) {
				// feedback quest logic
    			if(isNetworkAvailable()) {
    				// Runs only when the app is not full, quest is set, quest2 is not, and a
    				// network is up. quest is cleared before QuestActivity opens, so the prompt
    				// shows once each time the flag is set.
    				editor = prefs.edit();
    				editor.putBoolean("quest", false);
    				editor.commit();
    				startActivity(new Intent(this, QuestActivity.class));
    			}
			}
			else {
				// rate quest logic
				if ((!prefs.getBoolean("rate2", false)) && (prefs.getBoolean("rate", false))) {
	    			if(isNetworkAvailable()) {
	    				// Reached only when the quest condition above is false. rate must be set
	    				// and rate2 unset, and rate is cleared before RateActivity opens.
	    				editor = prefs.edit();
	    				editor.putBoolean("rate", false);
	    				editor.commit();
	    				startActivity(new Intent(this, RateActivity.class));
	    			}
				}
			}
		}	
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	if (!muted) {
    		SoundManager.playSound(23);
    	}
    	return super.onMenuOpened(featureId, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Plays the click sound for any item, then opens the matching screen; unknown ids fall
    	// through to the default handling.
    	boolean retVal = false;
    	if (!muted) {
    		SoundManager.playSound(19);
    	}
    	switch (item.getItemId()) {
    	// helpPage is reset so the help viewer starts at its first page.
    	case R.id.help : helpPage = 0;
    		startActivity(new Intent(this, WebViewActivity.class)); retVal = true; break;
    	case R.id.about : startActivity(new Intent(this, AboutActivity.class)); retVal = true; break;
    	case R.id.ofdash : startActivity(new Intent(this, FeintActivity.class)); retVal = true; break;
    	case R.id.buy : startActivity(new Intent(this, UpgradeActivity.class)); retVal = true; break;
    	case R.id.dbman : startActivity(new Intent(this, DataStorageActivity.class)); retVal = true; break;
    	default: retVal = super.onOptionsItemSelected(item);
    	}
    	return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The buy item stays visible only while the full version is not active.
    	menu.findItem(R.id.buy).setVisible(!isFullVersion);
    	return true;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Saves the current player as a string for onCreate to parse on the next launch.
        editor = prefs.edit();
		editor.putString("curPlayer", String.valueOf(currentPlayer));
		editor.commit();
		try {
			if (musicPlayer != null) musicPlayer.pause();
		}
		catch (Exception e) {
		}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		// reload language setting
		try {
			// Language is read again on each resume; a value that fails to parse falls back to
			// locale index 1.
			language = Integer.parseInt(prefs.getString("lang", "1"));
	    	setLocale(language);
		}
		catch (Exception ex) {
			setLocale(1);
		}
		
		if (isFullVersion) {
			trialText.setVisibility(View.INVISIBLE);
			upgradeImage.setVisibility(View.INVISIBLE);
		}
		// While the data is bad, only the error dialog runs; the license check, labels, buttons
		// and music are all skipped.
		if (dataError) {
			showDataErrorDialog();
		}
		else {
			// A failed identifier check revokes the full version and shows a warning whose OK
			// button only closes it.
			checkLicense();
			if (trialExpired) {
				isFullVersion = false;
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(context.getResources().getString(R.string.wp));
				dialog.setMessage(context.getResources().getString(R.string.wp2));
				dialog.setCanceledOnTouchOutside(true);
				dialog.setButton(context.getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
						
						}
				});
				dialog.show();
			}
		
			try {
				// save current music stream volume to preferences
            	int volume = SoundManager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            	// Stores the music stream's current level under soundVol2, the same key onCreate
            	// reads into soundVolume.
            	editor = prefs.edit();
            	editor.putInt("soundVol2", volume);  
            	editor.commit();
			}
			catch (Exception ex) {
            	
            }
			userText.setText(currentPlayerName());
			// The nickname from FeintActivity fills the second user label; in the other case the
			// label shows three dashes.
			String nickname = FeintActivity.getNickname();
			if (nickname != "") {
				otherUserText.setText(nickname);
			}
			else otherUserText.setText("---");
		
			try {
			
				mainLayout.setKeepScreenOn(keepScreenOn);
				// The trial label shows entry 1 of versionNames.
				trialText.setText(versionNames[1]);
	
				// show and enable buttons
				showMainButtons();
				
				if ((!musicMuted) && (!muted)) {
					// The player is created once and reused; later resumes only reapply the volume
					// and restart playback. For example, musicVolume 80 gives a gain of 0.8 on
					// both channels.
					if (musicPlayer == null) {
						try {
							musicPlayer = MediaPlayer.create(context, R.raw.intro2);
							musicPlayer.setVolume((float)musicVolume/100, (float)musicVolume/100);
							musicPlayer.setLooping(true);
						}
						catch (Exception e) {
						// dummy catch-all
						}
					}
					musicPlayer.setVolume((float)musicVolume/100, (float)musicVolume/100);
					musicPlayer.start();
				}
			}
			catch (Exception ex) {
			
			}
		}
	}

    /**
     * Listener shared by the main screen animations. It identifies the finished animation by
     * reference and starts the next step: hyperspace launches the game, zoom leads to a repeating
     * zoom2 plus a bounce, the first bounce starts translate and rotate, and translate reveals or
     * hides the trial text. Any other animation, such as the layout animation, starts the zoom
     * chain.
     */
    public final class AnimationHandler implements Animation.AnimationListener {

        private MainActivity activity;
        
        AnimationHandler() {
            // Captures the enclosing activity so the handler can reach its animation fields and
            // start activities.
            activity = MainActivity.this;
        }

        public final void onAnimationEnd(Animation animation) {
            if (animation == activity.hyperspaceAnim) {
                // Hides the button that was animated, as chosen by screenState and helpMode, then
                // opens GLMainActivity; both states open the same activity.
                switch (screenState) {
				case 0 :
	               if (helpMode) helpButton.setVisibility(View.INVISIBLE);
	               else spotButton.setVisibility(View.INVISIBLE);
				   Intent intent = new Intent(activity, GLMainActivity.class);
				   activity.startActivity(intent); break;
				case 1 :
					blackjackButton.setVisibility(View.INVISIBLE);
					intent = new Intent(activity, GLMainActivity.class);
					activity.startActivity(intent);
					break;
		  		}
            } else if (animation == activity.zoomAnim) {
                titleImage.clearAnimation();
                // zoom2 replays itself each time it ends, which keeps the title pulsing.
                titleImage.startAnimation(activity.zoom2Anim);
                threeDImage.startAnimation(activity.bounceAnim);
            } else if (animation == activity.zoom2Anim) {
                titleImage.clearAnimation();
                titleImage.startAnimation(activity.zoom2Anim);

                // Trace: while firstAnimation is true nothing is counted; afterward the count goes
                // 1, 2, 3, 4, and at 4 the BJ image rotates and the count returns to 0.
                if (!activity.firstAnimation) activity.animationCount++;

                if (activity.animationCount == 4) {
                	bjImage.startAnimation(activity.rotateAnim);
                	activity.animationCount = 0;
                }
            } 
            else if (animation == activity.rotateAnim) {
                // nothing follows the rotation
            }
            else if (animation == activity.bounceAnim) {
            	// Only the first bounce starts translate and rotate; clearing firstAnimation also
            	// turns on the zoom2 counting.
            	if (activity.firstAnimation) {
            		threeDImage.startAnimation(activity.translateAnim);
            		bjImage.startAnimation(activity.rotateAnim);
            	}
            	activity.firstAnimation = false;
            }
            else if (animation == activity.translateAnim) {
                // After translate ends, the trial label and upgrade image appear for versions that
                // are not full and stay hidden for the full version.
                if (isFullVersion) {
                	trialText.setVisibility(View.INVISIBLE);
        			upgradeImage.setVisibility(View.INVISIBLE);
                }
                else {
                	trialText.setVisibility(View.VISIBLE);
        			upgradeImage.setVisibility(View.VISIBLE);
                }
            }
            else {
            	// Any animation not matched above starts the zoom chain, and plays sound 11 when
            	// spokenWelcome is set and sound is on.
            	titleImage.startAnimation(activity.zoomAnim);
                if( (!muted) && (spokenWelcome) ) {
                	SoundManager.playSound(11);
                }
            }
        }
        
        public final void onAnimationRepeat(Animation animation) {
        	// stub
        }

        public final void onAnimationStart(Animation animation) {
        	// stub
        }
    }    
		
}
