/*
 * Keeps app-wide settings in static fields so every screen reads the same values, and holds one
 * lazily created CryptoDatabase. Two pairs of methods copy these fields to and from a Bundle under
 * shared keys: the puzzle pair carries nine values, the other pair six.
 */
package com.lorlavex.cryptogramtrial;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;

public class CryptoApp extends Application {
	public static boolean TRIAL = true;
	public static int MARKET = 3;
	public static final int NONE = 0;
	public static final int BN = 1;
	public static final int AMZN = 2;
	public static final int GOOG = 3;
	public static String puzzle = null;
	
	private static CryptoDatabase db=null;
	
	public static boolean eula=false;
	public static boolean release_notes=false;
	public static int difficultyLevel=1;
	public static String selectedCategory=null;
	public static int selectedCategoryPosition=0;
	
	public static boolean restorePuzzle=false;
	public static int backgroundResource=-1;
	public static boolean calc_done=false;
	public static boolean two_player=false;
	
	/**
	 * Besides the six keys saveState writes, this also writes restore, calc and two, so
	 * restoreState can read a bundle made here.
	 */
	public static void saveStateFromPuzzle(Bundle state) {
		state.putBoolean("eula", eula);
		state.putBoolean("release", release_notes);
		state.putInt("difficulty", difficultyLevel);
		state.putString("cat", selectedCategory);
		state.putInt("catpos", selectedCategoryPosition);
		
		state.putBoolean("restore",restorePuzzle);
		state.putInt("background",backgroundResource);
		state.putBoolean("calc", calc_done);
		state.putBoolean("two", two_player);
		return;
	}
	
	/**
	 * A missing key reads as false, 0 or null, so restoring from a saveState bundle sets
	 * restorePuzzle, calc_done and two_player to false.
	 */
	public static void restoreStateFromPuzzle(Bundle state) {
		eula = state.getBoolean("eula");
		release_notes = state.getBoolean("release");
		difficultyLevel = state.getInt("difficulty");
		selectedCategory = state.getString("cat");
		selectedCategoryPosition = state.getInt("catpos");
		
		restorePuzzle = state.getBoolean("restore");
		backgroundResource = state.getInt("background");
		calc_done = state.getBoolean("calc");
		two_player = state.getBoolean("two");
	}
	
	public static void saveState(Bundle state) {
		state.putBoolean("eula", eula);
		state.putBoolean("release", release_notes);
		state.putInt("difficulty", difficultyLevel);
		state.putString("cat", selectedCategory);
		state.putInt("catpos", selectedCategoryPosition);
		state.putInt("background", backgroundResource);
	}
	
	public static void restoreState(Bundle state) {
		eula = state.getBoolean("eula");
		release_notes = state.getBoolean("release");
		difficultyLevel = state.getInt("difficulty");
		selectedCategory = state.getString("cat");
		selectedCategoryPosition = state.getInt("catpos");
		// A bundle without "background" yields 0 here, not the field's initial value of -1.
		backgroundResource = state.getInt("background");
	}

	public static void setSelectedCategoryPosition() {
	}

	public static String getPuzzle() {
		return puzzle;
	}

	/**
	 * The first call creates the database and then loads its stored flags; initDBState reads db,
	 * so the assignment must come first. Later calls return the same instance.
	 */
	public static CryptoDatabase getDB() {
		if(db==null) {
			db = new CryptoDatabase();
			initDBState();
		}
		return db;
	}

	private static void initDBState() {
		Cursor cursor = db.getAppStateCursor();
		// Column 0 sets eula and column 1 sets release_notes; each flag is true only when its
		// column holds the exact text "true".
		if (cursor.getString(0).equals("true"))	eula = true;
		else eula = false;
		if (cursor.getString(1).equals("true"))	release_notes = true;
		else release_notes = false;
		cursor.close();				
	}
	
	public static void setDifficulty(int diff) {
		difficultyLevel = diff;
	}

}
