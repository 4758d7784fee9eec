/*
 * Wraps the game's SQLite file behind an open helper. onCreate builds the four tables and seeds
 * ten empty player rows and one licence row with _id 0, so later methods only update or query rows
 * that already exist. open must run before any other method, because they all use the db field it
 * sets. Player methods address a row by slot index through updatePlayer, and licence getters and
 * setters always address row 0. Table and achievement records are inserted per player index, and
 * every returned Cursor is left for the caller to close.
 */
package org.dk.blackjack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The game's data file UBJ3D.db: ten player slots, their achievements, their table (casino)
 * records and one licence row. Stored values are encrypted by MainActivity's helpers; values
 * handed in already encrypted are stored as they are.
 */
public class CasinoDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "UBJ3D.db";
	private static final int DB_VERSION = 1;

	// player row, in the order MainActivity.loadPlayer reads it
	private static final String[] PLAYER_COLUMNS = {"_id", "name", "casino", "email", "points",
		"dd0", "dd1", "hands", "splits", "doubles", "blackjacks", "surrenders", "wins", "draws",
		"losses", "hands_total", "cm_shuffle", "cm_reshuffle", "do_shuffle", "peeks", "self_peek",
		"peeks_lost", "peeks_won", "max_points", "casino_hands", "casino_wins", "win_ratio",
		"casino_losses", "casino_points", "casino_rounds", "casino_settings"};

	/**
	 * Set only by open and null until then, so every query or update needs open called first.
	 */
	private SQLiteDatabase db;

	public CasinoDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the only typed key; every other PLAYER_COLUMNS entry becomes a TEXT column, so
		// numbers stored there are kept as encrypted strings.
		StringBuilder sql = new StringBuilder("CREATE TABLE players (_id INTEGER PRIMARY KEY");
		for (int i = 1; i < PLAYER_COLUMNS.length; i++) sql.append(", ").append(PLAYER_COLUMNS[i]).append(" TEXT");
		// sp and ad_shown are appended outside PLAYER_COLUMNS, so getPlayer never returns them and
		// they are read or written only by their own methods.
		db.execSQL(sql.append(", sp TEXT, ad_shown INTEGER DEFAULT 0)").toString());
		db.execSQL("CREATE TABLE achievements (achievement TEXT, player INTEGER, progress INTEGER, unlocked TEXT, unlock_time INTEGER)");
		db.execSQL("CREATE TABLE casinos (player INTEGER, casino_id INTEGER, score TEXT, details TEXT)");
		db.execSQL("CREATE TABLE licence (_id INTEGER PRIMARY KEY, location TEXT, second_location TEXT, id_source INTEGER DEFAULT 0, identifier TEXT)");
		// ten player slots
		for (int i = 0; i < 10; i++) {
			ContentValues v = new ContentValues();
			// The slot index becomes the row _id, the same index every player method takes; all
			// other columns stay NULL until written.
			v.put("_id", i);
			db.insert("players", null, v);
		}
		// The licence table holds only this row 0, which licenceField and setLicenceField address
		// directly; without it their updates change nothing and their reads return null.
		ContentValues v = new ContentValues();
		v.put("_id", 0);
		db.insert("licence", null, v);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only one version exists
	}

	public void open() {
		db = getWritableDatabase();
	}

	/**
	 * Selection arguments must be strings, so each value goes through String.valueOf; for example
	 * args(3, 7) gives {"3", "7"}.
	 */
	private static String[] args(Object... values) {
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) a[i] = String.valueOf(values[i]);
		return a;
	}

	private void updatePlayer(int index, ContentValues v) {
		// An update with no values is skipped, which happens when savePlayer receives three empty
		// strings.
		if (v.size() > 0) db.update("players", v, "_id = ?", args(index));
	}

	private String licenceField(String column) {
		// Reads the first column of row 0; null when the row is missing or the column holds NULL.
		Cursor c = db.rawQuery("SELECT " + column + " FROM licence WHERE _id = 0", null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	private void setLicenceField(String column, Object value) {
		ContentValues v = new ContentValues();
		// Every value is stored in string form, which is why getIdSource parses it back to an int.
		v.put(column, String.valueOf(value));
		db.update("licence", v, "_id = 0", null);
	}

	// ---------------------------------------------------------------- players

	/** One player's row, columns as MainActivity.loadPlayer reads them. */
	public Cursor getPlayer(int index) {
		// Columns come back in PLAYER_COLUMNS order, starting with _id at position 0.
		return db.query("players", PLAYER_COLUMNS, "_id = ?", args(index), null, null, null);
	}

	public Cursor getPlayerNames() {
		return db.rawQuery("SELECT name FROM players ORDER BY _id", null);
	}

	public void setPlayerName(int index, String name) {
		ContentValues v = new ContentValues();
		// The name is encrypted here through MainActivity with the slot index, while savePlayer
		// stores values that are already encrypted.
		v.put("name", MainActivity.encryptField(name, "", index));
		updatePlayer(index, v);
	}

	/** Stores the given (encrypted) values; an empty value leaves its column as stored. */
	public void savePlayer(int index, String name, String casino, String settings) {
		ContentValues v = new ContentValues();
		if (name.length() > 0) v.put("name", name);
		if (casino.length() > 0) v.put("casino", casino);
		if (settings.length() > 0) v.put("casino_settings", settings);
		updatePlayer(index, v);
	}

	/** Player index and spot time of every player. */
	public Cursor getPlayerList() {
		return db.rawQuery("SELECT _id, sp FROM players ORDER BY _id", null);
	}

	public void setSp(int index, long time) {
		ContentValues v = new ContentValues();
		// The time is encrypted with the "SP" tag and the slot index, and getPlayerList returns it
		// still encrypted.
		v.put("sp", MainActivity.encryptLong(time, "SP", index));
		updatePlayer(index, v);
	}

	public void markAdShown(int index) {
		ContentValues v = new ContentValues();
		v.put("ad_shown", 1);
		updatePlayer(index, v);
	}

	/** Every player's bank (the casino column), in player order. */
	public Cursor getBranches() {
		return db.rawQuery("SELECT casino FROM players ORDER BY _id", null);
	}

	public void setBranch(int index, String value) {
		ContentValues v = new ContentValues();
		v.put("casino", value);
		updatePlayer(index, v);
	}

	// ---------------------------------------------------------------- tables

	/** Table records of one player: player, table id, score, details. */
	public Cursor getCasinos(int index) {
		return db.rawQuery("SELECT player, casino_id, score, details FROM casinos WHERE player = ? ORDER BY casino_id", args(index));
	}

	/** Keeps one record per player and table. */
	public void saveCasino(int index, int casinoId, int score, String details) {
		// The casinos table has no key to replace on, so deleting first keeps at most one row per
		// player and table id.
		db.delete("casinos", "player = ? AND casino_id = ?", args(index, casinoId));
		ContentValues v = new ContentValues();
		v.put("player", index);
		v.put("casino_id", casinoId);
		// Score and details are encrypted with the player index; the player and table id stay
		// plain so the delete and getCasinos can match them.
		v.put("score", MainActivity.encryptInt(score, "", index));
		v.put("details", MainActivity.encryptField(details, "", index));
		db.insert("casinos", null, v);
	}

	// ---------------------------------------------------------------- achievements

	/** Stored achievements of one player: id, player, progress, unlocked, unlock time. */
	public Cursor getAchievements(int index) {
		return db.rawQuery("SELECT achievement, player, progress, unlocked, unlock_time FROM achievements WHERE player = ?", args(index));
	}

	/** Stores achievement i of a player as it stands in MainActivity.achievementStates. */
	public void saveAchievement(int i, int index) {
		Counters state = MainActivity.achievementStates[i];
		ContentValues v = new ContentValues();
		// The achievement number and the unlocked flag are encrypted, while progress and
		// unlock_time go in as plain integers.
		v.put("achievement", MainActivity.encryptInt(i, "", index));
		v.put("player", index);
		v.put("progress", state.progress);
		v.put("unlocked", MainActivity.encryptInt(state.unlocked, "", index));
		v.put("unlock_time", state.unlockTime);
		db.insert("achievements", null, v);
	}

	public void clearAchievements(int index) {
		db.delete("achievements", "player = ?", args(index));
	}

	// ---------------------------------------------------------------- licence

	public String getLocation() {
		return licenceField("location");
	}

	public String getSecondLocation() {
		return licenceField("second_location");
	}

	public int getIdSource() {
		String s = licenceField("id_source");
		// A missing row or a NULL column counts as source 0.
		return s == null ? 0 : Integer.parseInt(s);
	}

	/** The stored device identifier, "null" when none is stored. */
	public String getIdentifier(boolean override) {
		String s = licenceField("identifier");
		// Decrypted with index 0, the same index storeIdentifier encrypts with; override is passed
		// through to MainActivity.decryptField.
		return s == null ? "null" : MainActivity.decryptField(s, "", 0, override);
	}

	public void storeIdentifier(String identifier) {
		setLicenceField("identifier", MainActivity.encryptField(identifier, "", 0));
	}

	/** Stores this device's identifier and where it came from (the sources checkLicense reads). */
	public void storeIdentifier(Context context) {
		// source records which lookup gave the id: 0 for the telephony device id, 1 for the secure
		// Android id, 2 when neither gave one and an empty string is stored.
		int source = 0;
		String id = null;
		try {
			// Any exception here, such as a missing permission or no telephony service, leaves id
			// null so the Android id is tried next.
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		catch (Exception ex) {
		}
		if (id == null) {
			source = 1;
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (id == null) {
			source = 2;
			id = "";
		}
		setLicenceField("id_source", source);
		storeIdentifier(id);
	}

	public void clearLocation() {
		// Both location columns are encrypted with index 1, unlike the identifier, which uses 0.
		setLicenceField("location", MainActivity.encryptField("", "", 1));
	}

	public void saveSimSerial(Context context) {
		String serial = null;
		try {
			serial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		}
		catch (Exception ex) {
		}
		// A missing or unreadable serial is stored as an encrypted empty string rather than NULL.
		setLicenceField("second_location", MainActivity.encryptField(serial == null ? "" : serial, "", 1));
	}
}
