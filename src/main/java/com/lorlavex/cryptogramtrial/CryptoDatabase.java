package com.lorlavex.cryptogramtrial;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CryptoDatabase {
	
	public SQLiteDatabase db;

	// remember to increment this when the db updates!!
	private int VERSION = 13;

	public CryptoDatabase() {
		// ensure the path exists:
		File db_dir = new File("/data/data/com.lorlavex.cryptogramtrial/databases");
		// mkdir() creates only the last directory and does nothing if it already exists.
		db_dir.mkdir();
		
		db = SQLiteDatabase.openOrCreateDatabase("/data/data/com.lorlavex.cryptogramtrial/databases/crypto.db", null);
		// create the tables if they don't exist
		db.execSQL("CREATE TABLE IF NOT EXISTS results (_id integer primary key autoincrement,"
				+ "value integer,date varchar(10),score varchar(20),attempts integer,"
				+ "elapsed_time varchar(20))");

		db.execSQL("CREATE TABLE IF NOT EXISTS app_state (eula boolean,release_notes boolean)");
		db.execSQL("CREATE TABLE IF NOT EXISTS category_index "
				+ "(_id integer primary key autoincrement,"
				+ "category varchar(100),table_name varchar(30),"
				+ "next integer)");
		db.execSQL("CREATE TABLE IF NOT EXISTS saved_letter (_id integer primary key autoincrement,"
				+ "key char(1),crypt char(1),bg integer,state boolean,"
				+ "displayed_text varchar(1))");
		db.execSQL("CREATE TABLE IF NOT EXISTS saved_puzzle (_id integer primary key autoincrement,"
				+ "difficulty boolean,two_player boolean,category varchar(60),score integer,"
				+ "possible_score integer,current_position integer,max_length integer,"
				+ "time_offset integer,attempts integer,num_hints integer,level integer,"
				+ "right integer,wrong integer)");
		// table to hold the id of the resource for the crypto background image
		db.execSQL("CREATE TABLE IF NOT EXISTS crypto_theme (resource_id integer)");
		db.execSQL("CREATE TABLE IF NOT EXISTS score (_id integer primary key autoincrement,"
				+ "rating integer,value integer)");
		// check to see if there is an entry in the app_state table; if not, add it
		Cursor app = db.query("app_state", null, null, null, null, null, null);
		// app_state must hold exactly one row. updateAppState() updates with no where clause and
		// readers use the first row, so any other count is reset to a single row with both flags
		// false.
		if (app.getCount() != 1) {
			// in case we have multiple, remove them all, and add a new one at the end
			db.execSQL("DELETE FROM app_state");
			// both the eula and release notes flags start out unset:
			db.execSQL("INSERT INTO app_state (eula,release_notes) " + "VALUES ('false', 'false')");
		}
		app.close();
		
		// same for the app theme:
		Cursor theme = db.query("crypto_theme", null, null, null, null, null, null);
		// The same single-row rule applies to crypto_theme. getCryptoTheme() returns 0 unless
		// exactly one row exists.
		if (theme.getCount() != 1) {
			db.execSQL("DELETE FROM crypto_theme");
			db.execSQL("INSERT INTO crypto_theme (resource_id) VALUES (" 
					+ 15
					+ ")");	
		}
		theme.close();
		
		// and a default score row:
		Cursor cur_score = db.query("score", null, null, null, null, null, null);
		// The score row is only seeded when the table is empty. getScore() and getRating() read
		// the first row, and updateScore() writes every row.
		if (cur_score.getCount() == 0) {
			db.execSQL("INSERT INTO score (rating,value) VALUES (0,0)");
		}
		cur_score.close();
		
		// helper table to help with updates:
		db.execSQL("CREATE TABLE IF NOT EXISTS version (version_id integer)");
		Cursor ver = db.query("version", new String[] { "version_id" }, null, null, null, null, null);
		if (ver.getCount() == 1) {
			ver.moveToFirst();
			int db_version = ver.getInt(0);
			// The upgrade runs only when the stored version differs from VERSION. Afterwards the
			// release notes flag is cleared so the notes can be shown again.
			if (db_version != VERSION) {
				// update it
				upgrade(db_version);
				// we might have a new version, so reset the release notes flag:
				db.execSQL("UPDATE app_state SET release_notes='false'");
			}
			// otherwise there is no work to do here - the db is updated.
		} else {
			// On a fresh database the version row is written at the current VERSION and upgrade()
			// never runs. So initIndex() must already seed every category that the upgrade steps
			// add, such as Artists and Quotes - Assorted.
			db.execSQL("INSERT INTO version (version_id) VALUES (" + VERSION + ")");
			initIndex();
		}
		ver.close();
	}

	/**
	 * The returned cursor is positioned on the first row, and the caller must close it.
	 */
	public Cursor getAppStateCursor() {
		Cursor cur = db.query("app_state", null, null, null, null, null, null);
		cur.moveToFirst();
		return cur;
	}
	
	public void updateAppState(ContentValues values) {
		db.update("app_state", values, null, null);
	}

	public void updateCryptoTheme(int res) {
		ContentValues values = new ContentValues();
		values.put("resource_id", res);
		db.update("crypto_theme", values, null, null);
	}
	
	public int getCryptoTheme() {
		int res = 0;
		Cursor cur = db.query("crypto_theme", null, null, null, null, null, null);
		if (cur.getCount() == 1) {
			cur.moveToFirst();
			res = cur.getInt(0);
		}
		cur.close();
		return res;
	}
	
	public Cursor getResultsCursorByDate() {
		// Newest dates come first, then higher values, then fewer attempts break ties.
		Cursor cur = db.query("results", null, null, null, null, null, "date desc, value desc, attempts");
		return cur;
	}
	
	public Cursor getResultsCursorByScore() {
		Cursor cur = db.query("results", null, null, null, null, null, "value desc, attempts");
		return cur;
	}
	
	public void deleteAllScores() {
		db.delete("results", null, null);
	}
	
	/**
	 * Removes results whose date falls before now minus 30 days.
	 */
	public void deletePriorMonthsResults() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// now minus 30 days:
		Date now = new Date();
		long now_ms = now.getTime();
		// milliseconds/day = 1000 * 60 * 60 * 24 = 86400000;
		// multiplied by 30 days = 2592000000
		Date old = new Date(now_ms - 2592000000L);
		// The cutoff is compared as text. yyyy-MM-dd sorts lexically in date order, so this only
		// works while the date column is stored in that same format.
		String cutoff = df.format(old);
		db.delete("results", "date < ? ", new String[] { cutoff });
	}

	public void insertResult(ContentValues values) {
		db.insert("results", null, values);
	}

	/**
	 * A saved puzzle counts as present when saved_puzzle has any row at all.
	 */
	public boolean savedPuzzleExists() {
		boolean out = false;
		Cursor cur = getSavedPuzzle();
		int cnt = cur.getCount();
		cur.close();
		if (cnt > 0)
			out = true;
		return out;
	}

	public void saveLetter(ContentValues values) {
		db.insert("saved_letter", null, values);
	}

	/**
	 * The returned cursor is positioned on the first row. It is empty when nothing is saved, and
	 * the caller must close it.
	 */
	public Cursor getSavedLetter() {
		Cursor cur = db.query("saved_letter", null, null, null, null, null, null);
		cur.moveToFirst();
		return cur;
	}

	public void savePuzzle(ContentValues values) {
		db.insert("saved_puzzle", null, values);
	}

	public Cursor getSavedPuzzle() {
		Cursor cur = db.query("saved_puzzle", null, null, null, null, null, null);
		cur.moveToFirst();
		return cur;
	}

	/**
	 * Letters and puzzle are both cleared, so a later restore never mixes old letters with a new
	 * puzzle.
	 */
	public void clearSavedData() {
		db.execSQL("DELETE FROM saved_letter");
		db.execSQL("DELETE FROM saved_puzzle");
	}

	private void initIndex() {
		// The transaction makes seeding all-or-nothing. Without setTransactionSuccessful(),
		// endTransaction() rolls every insert back.
		db.beginTransaction();
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('American Authors','amer_authors',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Ancient Cities','ancient_cities',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Book Titles','books',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Inventors and Inventions','inventors',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('US Presidents','presidents',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Proverbs','proverbs',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Aesop','aesop',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Charles Dickens','dickens',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Buddha','buddha',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Anonymous','anonymous',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Churchill','churchill',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Einstein','einstein',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Emerson','emerson',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Lincoln','lincoln',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Mark Twain','mark_twain',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Oscar Wilde','oscar_wilde',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - G. B. Shaw','shaw',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - H. D. Thoreau','thoreau',0)");

		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Shakespeare Excerpts','shakespeare',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Shakespeare Plays','shake_plays',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('US State Capitals','state_capitals',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('World Capitals','world_capitals',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Artists','artists',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('British Authors','british_authors',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Gardens','gardens',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Botanical Names','plants',0)");
		db.execSQL("INSERT INTO category_index "
				+ "(category,table_name,next) VALUES ('Quotes - Assorted','assorted',0)");

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * SQL cannot bind identifiers, so the table name is formatted into the statement text. Only
	 * the puzzle text is bound.
	 */
	public void insertPuzzle(String table_name, String puzzle) {
		// the puzzle text is bound as an argument so quotes in it can't break the statement
		db.execSQL(String.format("INSERT INTO %s (puzzle_text) VALUES (?)", table_name),
				new Object[] { puzzle });
	}

	/**
	 * If the row count differs from len, the table is emptied and false is returned so the caller
	 * can refill it. A matching count is taken as complete, and the contents are not checked.
	 */
	public boolean isInited(String table, int len) {
		boolean out = true;
		Cursor cur2 = db.query(table, null, null, null, null, null, null);
		int cnt = cur2.getCount();
		cur2.close();
		if (cnt != len) {
			db.execSQL("DELETE FROM " + table);
			out = false;
		}
		return out;
	}
	
	/**
	 * Returns the row count of the table named for this category. Returns 0 when the category has
	 * no index row or more than one.
	 */
	public int getCount(String category) {
		int cnt = 0;
		Cursor cur = db.query("category_index", null, "category = ?", new String[] { category }, null,
				null, null);
		cur.moveToFirst();
		if (cur.getCount() == 1) {
			// Column 2 is table_name, following the category_index column order _id, category,
			// table_name, next.
			String table_name = cur.getString(2);
			// open the category table
			Cursor cur2 = db.query(table_name, null, null, null, null, null, null);
			cnt = cur2.getCount();
			cur2.close();
		}
		cur.close();
		return cnt;
	}

	public int getCurrent(String category) {
		int next = 0;
		// get the current next:
		Cursor cur = db.query("category_index", null, "category = ?", new String[] { category }, null,
				null, null);
		cur.moveToFirst();
		if (cur.getCount() == 1) {
			// Column 3 is next. An unknown or duplicated category yields 0.
			next = cur.getInt(3);
		}
		cur.close();
		return next;
	}

	/**
	 * This stores the given value as is; it does not add one to the current next.
	 */
	public void incrementCategory(String category, int next) {
		ContentValues values = new ContentValues();
		values.put("next", next);
		db.update("category_index", values, "category = ?", new String[] { category });
	}

	/**
	 * Looks up the puzzle whose _id equals the category's stored next value. Returns null when the
	 * category or that row is not found.
	 */
	public String getPuzzle(String category) {
		String puzz = null;
		// get the table name and the current next:
		Cursor cur = db.query("category_index", null, "category = ?", new String[] { category }, null,
				null, null);
		cur.moveToFirst();
		if (cur.getCount() == 1) {
			String table_name = cur.getString(2);
			int next = cur.getInt(3);
			cur.close();
			// open the category table
			Cursor cur2 = db.query(table_name, null, "_id = ?", new String[] { Integer
					.toString(next) }, null, null, null);
			cur2.moveToFirst();
			if (cur2.getCount() == 1) {
				puzz = cur2.getString(1); // column 1 is the puzzle quote
			}
			cur2.close();
		} else {
			cur.close();
		}
		return puzz;
	}

	public void updateScore(int rating, int score) {
		ContentValues values = new ContentValues();
		values.put("rating", rating);
		values.put("value", score);
		db.update("score", values, null, null);
	}
	
	/**
	 * This assumes at least one score row exists, which the constructor ensures. Column 2 is
	 * value.
	 */
	public int getScore() {
		Cursor cur = db.query("score", null, null, null, null, null, null);
		cur.moveToFirst();
		int score = cur.getInt(2);
		cur.close();
		return score;
	}
	
	/**
	 * Column 1 is rating, read from the first score row.
	 */
	public int getRating() {
		Cursor cur = db.query("score", null, null, null, null, null, null);
		cur.moveToFirst();
		int score = cur.getInt(1);
		cur.close();
		return score;
	}
	
	public void close() {
		db.close();
	}

	private void upgrade(int old_ver) {
		// These steps are separate ifs, not else-ifs, so a database several versions old runs
		// every block that applies, in order. For example, old_ver 1 runs the <2, <3, <=7 and <13
		// blocks.
		if (old_ver < 2) {
			// new index entries, and a fresh results table
			db.execSQL("INSERT INTO category_index "
					+ "(category,table_name,next) VALUES ('Artists','artists',0)");
			db.execSQL("INSERT INTO category_index "
					+ "(category,table_name,next) VALUES ('British Authors','british_authors',0)");
			db.execSQL("INSERT INTO category_index "
					+ "(category,table_name,next) VALUES ('Gardens','gardens',0)");
			db.execSQL("INSERT INTO category_index "
					+ "(category,table_name,next) VALUES ('Botanical Names','plants',0)");
			db.execSQL("DROP TABLE results");
			db.execSQL("CREATE TABLE IF NOT EXISTS results (_id integer primary key autoincrement,"
					+ "value integer,date varchar(10),score varchar(20),attempts integer,"
					+ "elapsed_time varchar(20))");
		}
		if (old_ver < 3) {
			// Make sure the new category record's added.
			db.execSQL("INSERT INTO category_index "
					+ "(category,table_name,next) VALUES ('Quotes - Assorted','assorted',0)");
		}
		// Only a database at exactly version 4 gets its stored theme id mapped to a position in
		// CryptoTheme.mBackIds. An id that is not found is stored as -1.
		if (old_ver == 4) {
			// have to see if the old res id is in the current resource list:
			int res = getCryptoTheme();
			int len = CryptoTheme.mBackIds.length;
			boolean found = false;
			int idx = 0;
			if (res < len) {
				idx = -1;
			} else {
				for (int i=0; i < len; i++) {
					if (CryptoTheme.mBackIds[i] == res) {
						found = true;
						break;
					}
					idx++;
				}
			}
			
			if (!found) {
				idx = -1;
			}
			updateCryptoTheme(idx);
		}
		// Versions up to 7 get the level column, unless the constructor has just created
		// saved_puzzle with it. Below 6, difficulty is a boolean and maps true to level 2 and false
		// to level 1. From 6 on, difficulty is copied into level as it is.
		if ((old_ver <= 7) && !hasColumn("saved_puzzle", "level")) {
			// add the difficulty level column to the saved puzzle table.
			db.execSQL("ALTER TABLE saved_puzzle ADD level integer");
			if (old_ver < 6) {
				// less than version 6, difficulty is boolean. Map to level:
				db.execSQL("UPDATE saved_puzzle SET level = " + 2 + " WHERE difficulty = 1");
				db.execSQL("UPDATE saved_puzzle SET level = " + 1 + " WHERE difficulty = 0");
			} else {
				// direct mapping, assume they're correct:
				db.execSQL("UPDATE saved_puzzle SET level = difficulty");
			}
		}
		if ((old_ver < 13) && !hasColumn("saved_puzzle", "right")) {
			// added right/wrong columns to the saved_puzzle table.
			db.execSQL("ALTER TABLE saved_puzzle ADD right integer");
			db.execSQL("ALTER TABLE saved_puzzle ADD wrong integer");
		}
		// finally...
		db.execSQL("DELETE FROM version");
		db.execSQL("INSERT INTO version (version_id) VALUES (" + VERSION + ")");
	}

	private boolean hasColumn(String table, String column) {
		Cursor cur = db.query(table, null, null, null, null, null, null, "1");
		boolean has = cur.getColumnIndex(column) >= 0;
		cur.close();
		return has;
	}
}
