/*
 * Checks through CryptoApp.getDB that a new database is created and seeded, and that files left by
 * older versions are brought up to version 13. Each old file is written with raw SQL before getDB
 * is first called in the test, so the app opens the file as it was left. Calling freshDevice
 * between cases resets static state and deletes the file, so each old database is opened as if for
 * the first time.
 */
package com.lorlavex.cryptogramtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

/** The database: seeding a new one and upgrading an older one. */
public class DatabaseTest extends AppHarness {

	/**
	 * Reads column 0 of the first row as a string, so counts and numbers are compared as text. The
	 * result of moveToFirst isn't checked, so a query that returns no rows fails at getString.
	 */
	private static String one(SQLiteDatabase db, String sql, String... args) {
		Cursor cursor = db.rawQuery(sql, args);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	/** A database as an older version left it: no level, right or wrong column in saved_puzzle. */
	private static void oldDatabase(int version, int themeId) {
		// Creates the file directly, below the folder freshDevice made.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
		db.execSQL("CREATE TABLE app_state (eula boolean,release_notes boolean)");
		// Both flags are stored as the text 'true'.
		db.execSQL("INSERT INTO app_state VALUES ('true','true')");
		db.execSQL("CREATE TABLE crypto_theme (resource_id integer)");
		// Stored exactly as given. Version 4 cases pass a drawable resource id here, later
		// versions an index.
		db.execSQL("INSERT INTO crypto_theme VALUES (?)", new Object[] { themeId });
		db.execSQL("CREATE TABLE version (version_id integer)");
		db.execSQL("INSERT INTO version VALUES (?)", new Object[] { version });
		db.execSQL("CREATE TABLE saved_puzzle (_id integer primary key autoincrement,"
				+ "difficulty boolean,two_player boolean,category varchar(60),score integer,"
				+ "possible_score integer,current_position integer,max_length integer,"
				+ "time_offset integer,attempts integer,num_hints integer)");
		// A single saved_puzzle row with difficulty 1 and no level, right or wrong column, so the
		// level the upgrade gives it can be read back.
		db.execSQL("INSERT INTO saved_puzzle (difficulty) VALUES (1)");
		db.execSQL("CREATE TABLE results (_id integer primary key autoincrement, value integer)");
		// A single results row, so the version 1 case can show that the table comes out empty.
		db.execSQL("INSERT INTO results (value) VALUES (7)");
		db.close();
	}

	@Test
	public void newDatabaseIsMadeAndSeeded() {
		SQLiteDatabase db = CryptoApp.getDB().db;

		assertEquals("13", one(db, "SELECT version_id FROM version"));
		// A new database starts with both flags 'false', theme 15, a score of 0, and 27
		// category_index rows with next at 0.
		assertEquals("1", one(db, "SELECT count(*) FROM app_state WHERE eula='false' AND release_notes='false'"));
		assertEquals(15, CryptoApp.getDB().getCryptoTheme());
		assertEquals(0, CryptoApp.getDB().getScore());
		assertEquals("27", one(db, "SELECT count(*) FROM category_index WHERE next=0"));
		assertEquals("mark_twain", one(db, "SELECT table_name FROM category_index WHERE category=?", "Quotes - Mark Twain"));
	}

	@Test
	public void versionFourIsUpgradedWithItsThemeIdMapped() {
		// Here the theme is stored as the resource id of back16. The upgrade maps it to 13, which
		// is back16's position in CryptoTheme.mBackIds, and turns the difficulty 1 row into level
		// 2.
		oldDatabase(4, R.drawable.back16);

		SQLiteDatabase db = CryptoApp.getDB().db;

		assertEquals("13", one(db, "SELECT version_id FROM version"));
		assertEquals(13, CryptoApp.getDB().getCryptoTheme());
		assertEquals("2", one(db, "SELECT level FROM saved_puzzle"));
		assertEquals("0", one(db, "SELECT count(right) + count(wrong) FROM saved_puzzle"));
		// The stored eula flag survives the upgrade, but release_notes reads false even though
		// 'true' was stored.
		assertTrue(CryptoApp.eula);
		assertFalse(CryptoApp.release_notes);
	}

	@Test
	public void upgradeStepsFollowTheOldVersion() throws Exception {
		// An id that does not appear in mBackIds, here the icon, maps to -1.
		oldDatabase(4, R.drawable.icon);
		assertEquals(-1, CryptoApp.getDB().getCryptoTheme());

		freshDevice();
		// From version 6 the theme is already an index, so 3 stays 3, and the same difficulty 1
		// row gets level 1 instead of 2.
		oldDatabase(6, 3);
		SQLiteDatabase db = CryptoApp.getDB().db;
		assertEquals(3, CryptoApp.getDB().getCryptoTheme());
		assertEquals("1", one(db, "SELECT level FROM saved_puzzle"));

		freshDevice();
		// From version 1 the results are emptied and category_index ends up with 5 rows.
		oldDatabase(1, 3);
		db = CryptoApp.getDB().db;
		assertEquals("0", one(db, "SELECT count(*) FROM results"));
		assertEquals("5", one(db, "SELECT count(*) FROM category_index"));
		assertEquals("assorted", one(db, "SELECT table_name FROM category_index WHERE category=?", "Quotes - Assorted"));
		assertEquals("13", one(db, "SELECT version_id FROM version"));
		assertEquals("2", one(db, "SELECT level FROM saved_puzzle"));

		freshDevice();
		oldDatabase(2, 3);
		// saved_puzzle is dropped before the app opens the file, which shows that upgrading from
		// version 2 recreates the table, empty, with level, right and wrong columns.
		db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DROP TABLE saved_puzzle");
		db.close();
		db = CryptoApp.getDB().db;
		assertEquals("13", one(db, "SELECT version_id FROM version"));
		assertEquals("0", one(db, "SELECT count(level) + count(right) + count(wrong) FROM saved_puzzle"));
	}
}
