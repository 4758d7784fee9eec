/*
 * Exercises MainActivity's static data layer against Robolectric's database and preferences:
 * player slots, names, per-table records, achievements, and backup and restore through
 * DataStorageActivity. setUp resets the licence and error flags before each test. Each test then
 * starts the main screen, calls the static MainActivity helpers directly, and checks the results
 * with raw cursors or with SQL run on the file itself. MainActivity.database is a shared static,
 * so every helper here opens it and closes it around its own work. Tests clear dataError just
 * before the call whose error they assert.
 */
package org.dk.blackjack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * First start, switching player, saving a player, names between database and
 * preferences, backup and restore. The storage key in the code is blank, so nothing
 * stored through the encryption reads back: those reads give "0" and set dataError.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Static flags are reset before each test so one test's licence state or error does not
		// carry into the next.
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		MainActivity.isFullVersion = false;
		MainActivity.trialExpired = false;
		MainActivity.dataError = false;
	}

	/** Creates the main screen, clearing dataError after create as a good read would leave it. */
	private MainActivity startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity.dataError = false;
		controller.start().resume().visible();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private static String read(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		// Returns column 0 of the first row, or null when the query has no rows.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	private static String readFile(String path, String sql) {
		// The file is opened read-only, so checking a backup or a kept copy cannot change it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		String s = read(db, sql);
		db.close();
		return s;
	}

	private static String bank(int player) {
		// getBranches holds one row per player slot, in order; the row at position player has the
		// stored bank in column 0.
		MainActivity.database.open();
		Cursor c = MainActivity.database.getBranches();
		c.moveToPosition(player);
		String s = c.getString(0);
		c.close();
		MainActivity.database.close();
		return s;
	}

	private static void saveUnlocked(int achievement, int player, int progress) {
		// Marks the achievement in the shared state array; saveAchievement then writes that slot
		// for the given player.
		MainActivity.achievementStates[achievement].unlocked = 1;
		MainActivity.achievementStates[achievement].progress = progress;
		MainActivity.database.open();
		MainActivity.database.saveAchievement(achievement, player);
		MainActivity.database.close();
	}

	private static DataStorageActivity clickInDataStorage(int button) {
		// setup creates, starts and resumes the activity before the click; idling afterwards runs
		// the click's posted work and its toast.
		DataStorageActivity activity = Robolectric.buildActivity(DataStorageActivity.class).setup().get();
		activity.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void firstStartCreatesTenSlotsAndCorruptDataDialogClosesApp() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		// The first start creates UBJ3D.db with ten player rows and all 52 achievement
		// definitions.
		assertTrue(app.getDatabasePath("UBJ3D.db").exists());
		MainActivity.database.open();
		Cursor names = MainActivity.database.getPlayerNames();
		assertEquals(10, names.getCount());
		names.close();
		MainActivity.database.close();
		for (int i = 0; i < 52; i++) assertNotNull(MainActivity.achievements[i]);
		// achievements that depend on others start locked
		assertEquals(1, MainActivity.achievements[16].locked);
		assertEquals(0, MainActivity.achievements[0].locked);
		for (int id : new int[] {R.id.cmdSpoting, R.id.cmdBlackJack, R.id.cmdSettings, R.id.cmdHelp})
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());

		// the blank storage key leaves the player unreadable: the corrupt-data dialog shows
		assertTrue(MainActivity.dataError);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.crp), shadowOf(dialog).getTitle().toString());
		assertFalse(MainActivity.isFullVersion);
		// Dismissing the dialog finishes the activity and clears dataError.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertFalse(MainActivity.dataError);

		// on a fresh start, a data file that cannot be opened (here one of a newer version) shows
		// the same dialog
		java.lang.reflect.Field user = MainActivity.class.getDeclaredField("userText");
		user.setAccessible(true);
		// userText is a private static; setting it to null makes the next setup act as a fresh
		// start.
		user.set(null, null);
		SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("UBJ3D.db"), null);
		// The file's version is set to 2 and the file closed, so the next setup finds it that way.
		newer.setVersion(2);
		newer.close();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.crp), shadowOf(dialog).getTitle().toString());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void tappingNameCyclesTenPlayersAndLoadsTheirAchievements() {
		// Stored under player1 before start, so only slot 1 reads this name.
		prefs.edit().putString("player1", "Bob").commit();
		MainActivity activity = startMain();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		TextView user = activity.findViewById(R.id.txtUser);
		String unnamed = activity.getString(R.string.player) + " ";
		assertEquals(unnamed + "1", user.getText().toString());
		// Saves achievement 5 as unlocked with progress 7 for player 1, while player 0 is still
		// current.
		saveUnlocked(5, 1, 7);

		// A tap advances to the next player and loads its name and achievements.
		user.performClick();
		assertEquals(1, MainActivity.currentPlayer);
		assertEquals("Bob", user.getText().toString());
		// the stored row is loaded; its id does not decrypt under the blank key, so it lands on 0
		assertEquals(7, MainActivity.achievementStates[0].progress);
		assertEquals(1, MainActivity.achievementStates[0].saved);
		assertEquals(0, MainActivity.achievementStates[5].unlocked);

		int[] views = {R.id.imgTitle, R.id.txtOFuser, R.id.imgOF1, R.id.txtUser};
		for (int n = 2; n <= 10; n++) {
			// views[n % 4] cycles through imgOF1, txtUser, imgTitle and txtOFuser, so all four
			// advance the player. Slots run 2 to 9 and then wrap to 0 at n = 10, and the number
			// shown is always one above the slot.
			activity.findViewById(views[n % 4]).performClick();
			assertEquals(n % 10, MainActivity.currentPlayer);
			if (n < 10) assertEquals(unnamed + (n + 1), user.getText().toString());
		}
		// after 10 comes 1, whose achievements hold nothing stored
		assertEquals(unnamed + "1", user.getText().toString());
		assertEquals(0, MainActivity.achievementStates[0].progress);
		assertEquals(0, MainActivity.achievementStates[0].saved);
	}

	@Test
	public void leavingATableSavesBankAndOneRecordPerTable() {
		startMain();
		// the bank as GLMainActivity.onPause hands it: encrypted, which the blank key leaves empty
		String encryptedBank = MainActivity.encryptField("1500", "BR", 0);
		assertEquals("", encryptedBank);
		// Two saves at table 3 and one at table 5; getCasinos then holds one row for each table, 3
		// then 5, so a second save at the same table replaces its record instead of adding one.
		MainActivity.savePlayer(0, "B1500", 3, 100, "25.5");
		MainActivity.savePlayer(0, "B1600", 3, 120, "30");
		MainActivity.savePlayer(0, encryptedBank, 5, 50, "0");
		// an empty value leaves the stored bank
		assertEquals("B1600", bank(0));
		MainActivity.database.open();
		Cursor tables = MainActivity.database.getCasinos(0);
		assertEquals(2, tables.getCount());
		tables.moveToFirst();
		assertEquals(3, tables.getInt(1));
		tables.moveToNext();
		assertEquals(5, tables.getInt(1));
		tables.close();
		MainActivity.database.close();

		// read back: no stored field decrypts under the blank key
		MainActivity.dataError = false;
		// loadPlayer still returns true; the failure shows only in dataError and in the "0" values
		// it reads.
		assertTrue(MainActivity.loadPlayer(0, false));
		assertEquals("0", MainActivity.playerStats.casino);
		assertTrue(MainActivity.dataError);
		AppUtils.loadPlayerStats(0);
		// With nothing readable, the win count for table 3 loads as 0.
		assertEquals(0, GameLogic.tableWins[3], 0);
	}

	@Test
	public void namesCopyBetweenPreferencesAndDatabase() {
		startMain();
		prefs.edit().putString("player0", "Ann").putString("player1", "Bob").commit();
		// restorePlayers copies the named preference entries into the database: slots 0 and 1 get
		// a name, and slot 2 stays null.
		MainActivity.restorePlayers();
		MainActivity.database.open();
		Cursor names = MainActivity.database.getPlayerNames();
		names.moveToFirst();
		assertNotNull(names.getString(0));
		names.moveToNext();
		assertNotNull(names.getString(0));
		names.moveToNext();
		assertNull(names.getString(0)); // unnamed slots are not written
		names.close();
		MainActivity.database.close();

		MainActivity.dataError = false;
		// savePlayersToPrefs returns true even though no name reads back.
		assertTrue(MainActivity.savePlayersToPrefs());
		// all ten are copied back; none decrypts under the blank key, so each reads "0"
		for (int i = 0; i < 10; i++) assertEquals("0", prefs.getString("player" + i, null));
		assertTrue(MainActivity.dataError);
	}

	@Test
	public void backupNeedsFullVersionAndStorage() {
		startMain();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataStorageActivity activity = clickInDataStorage(R.id.dbbackup);
		// With storage mounted, the trial version refuses a backup with the only toast, writes no
		// file and leaves the button enabled.
		assertEquals(activity.getString(R.string.only), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.dbbackup).isEnabled());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ubj3data/UBJ3D.db").exists());

		activity = clickInDataStorage(R.id.dbrestore);
		// A restore with no backup file shows nodb and keeps the activity open.
		assertEquals(activity.getString(R.string.nodb), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		MainActivity.isFullVersion = true;
		// In the full version with storage removed, both buttons show the sd toast and stay
		// enabled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (int button : new int[] {R.id.dbbackup, R.id.dbrestore}) {
			activity = clickInDataStorage(button);
			assertEquals(activity.getString(R.string.sd), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.findViewById(button).isEnabled());
		}
	}

	@Test
	public void backupAndRestoreInFullVersion() {
		prefs.edit().putString("player0", "Ann").putString("player1", "Bob").commit();
		startMain();
		MainActivity.savePlayer(0, "B1500", 2, 100, "50");
		saveUnlocked(5, 0, 7);
		MainActivity.isFullVersion = true;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask work inline on the calling thread, so the copy is done before the click
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		DataStorageActivity activity = clickInDataStorage(R.id.dbbackup);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.bkps)));
		assertTrue(activity.isFinishing());
		// The backup goes to ubj3data/UBJ3D.db under external storage.
		String copy = new File(Environment.getExternalStorageDirectory(), "ubj3data/UBJ3D.db").getPath();
		assertTrue(new File(copy).exists());
		// the copy carries the 1000 bank value (empty under the blank key), the names, the achievement
		assertEquals(MainActivity.encryptInt(1000, "BR", 0), readFile(copy, "SELECT casino FROM players WHERE _id = 0"));
		assertNotNull(readFile(copy, "SELECT name FROM players WHERE _id = 1"));
		// Achievement progress reads back from the copy as the plain value "7".
		assertEquals("7", readFile(copy, "SELECT progress FROM achievements WHERE player = 0"));
		// while the live data keeps its bank
		assertEquals("B1500", bank(0));

		// The live bank is changed to B9 so the restored file can be told apart from the one it
		// replaces.
		MainActivity.savePlayer(0, "B9", 2, 100, "50");
		activity = clickInDataStorage(R.id.dbrestore);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.rsts)));
		assertTrue(activity.isFinishing());
		// the backup is the live file again; the replaced one is kept beside it
		assertEquals(MainActivity.encryptInt(1000, "BR", 0), bank(0));
		// The replaced file is kept as UBJ3D.db2 in databasePath and still holds B9.
		assertEquals("B9", readFile(DataStorageActivity.databasePath + "UBJ3D.db2", "SELECT casino FROM players WHERE _id = 0"));
		// the migration re-stores only achievements it can read: none under the blank key
		MainActivity.database.open();
		Cursor achievements = MainActivity.database.getAchievements(0);
		assertEquals(0, achievements.getCount());
		achievements.close();
		MainActivity.database.close();
		// names went from the restored file to the preferences, unreadable under the blank key
		assertEquals("0", prefs.getString("player0", null));
		// A restore leaves the full-version flag set.
		assertTrue(MainActivity.isFullVersion);
	}
}
