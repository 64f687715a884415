/*
 * Starts the main menu from the launcher intent and follows each screen it opens: EULA, release
 * notes, help, instructions, the level spinner, the trial's category lock and upgrade, two-player,
 * scores and themes. Stored choices are checked by calling newProcess and launching again. That
 * clears static state but keeps the database, so anything still shown after the relaunch must have
 * come from the database.
 */
package com.lorlavex.cryptogramtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The main menu and the screens it opens. */
public class MainMenuTest extends AppHarness {

	/**
	 * Takes every queued started intent off the queue, in order. Tests call it both to read which
	 * screens opened and to clear the queue before a later check.
	 */
	private static List<String> startedScreens(CryptoMain main) {
		List<String> names = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
			names.add(intent.getComponent().getShortClassName());
		}
		return names;
	}

	private static int backgroundOf(Activity activity, int id) {
		// Gives the resource id the view's background drawable was created from, which is
		// comparable with entries of CryptoTheme.mBackIds.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void firstLaunchShowsTrialMenuNotesEulaAndConsent() {
		CryptoMain main = launch();

		assertTrue(text(main, R.id.home_intro_text).contains("Free Trial"));
		// A first launch shows the trial intro, 30 categories, 4 levels, six visible buttons with
		// text and no Quit button.
		assertEquals(30, ((Spinner) main.findViewById(R.id.category)).getCount());
		assertEquals(4, ((Spinner) main.findViewById(R.id.difficulty)).getCount());
		for (int id : new int[] { R.id.home_button_new, R.id.home_button_two, R.id.home_button_instr,
				R.id.home_button_scores, R.id.home_button_theme, R.id.home_button_upgrade }) {
			Button button = main.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			assertFalse(button.getText().toString().trim().isEmpty());
		}
		assertEquals(View.GONE, main.findViewById(R.id.home_button_quit).getVisibility());
		// containsAll leaves the order and any extra screens out of the check.
		assertTrue(startedScreens(main).containsAll(List.of(".ReleaseNotes", ".EULA")));
		AlertDialog consent = dialog();
		assertTrue(consent.isShowing());
		assertEquals("GeoLocation Consent", shadowOf(consent).getTitle().toString());
	}

	@Test
	public void acceptedEulaIsStoredAndNotShownAgain() throws Exception {
		CryptoMain main = launch();
		EULA eula = follow(main, EULA.class).get();
		assertEquals(eula.getString(R.string.eula_text), text(eula, R.id.eula_text_id));

		click(eula, R.id.eula_button);

		assertTrue(eula.isFinishing());
		Cursor state = CryptoApp.getDB().getAppStateCursor();
		// Column 0 of the app state is the eula flag, stored as the text 'true'.
		assertEquals("true", state.getString(0));
		state.close();
		// Clears the first launch's intents, so the check after the relaunch sees only what the
		// new launch started.
		startedScreens(main);
		newProcess();
		assertEquals(List.of(".ReleaseNotes"), startedScreens(launch()));
	}

	@Test
	public void releaseNotesFromMenuAreStoredAsSeen() throws Exception {
		CryptoMain main = launch();
		startedScreens(main);
		// Opening release notes from the options menu marks them as seen, so the next launch opens
		// only the EULA.
		shadowOf(main).clickMenuItem(R.id.menu_release);
		ReleaseNotes notes = follow(main, ReleaseNotes.class).get();
		assertTrue(shows(notes, R.string.release1_trial));

		click(notes, R.id.release_button);

		assertTrue(notes.isFinishing());
		startedScreens(main);
		newProcess();
		assertEquals(List.of(".EULA"), startedScreens(launch()));
	}

	@Test
	public void helpFromMenuIsThemedAndClosesOnAnyClick() {
		CryptoMain main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		Help help = follow(main, Help.class).get();

		assertTrue(shows(help, R.string.helptext));
		// Index 15 is the theme a new database is seeded with.
		assertEquals(CryptoTheme.mBackIds[15], backgroundOf(help, R.id.help_screen));
		click(help, R.id.help_screen);
		assertTrue(help.isFinishing());
	}

	@Test
	public void instructionsShowTheRulesThemedAndBackCloses() {
		CryptoMain main = launch();
		click(main, R.id.home_button_instr);
		Instructions instructions = follow(main, Instructions.class).get();

		assertTrue(shows(instructions, R.string.instr_expert));
		assertTrue(shows(instructions, R.string.instr_sc3));
		assertEquals(CryptoTheme.mBackIds[15], backgroundOf(instructions, R.id.instr_screen));
		click(instructions, R.id.back_button);
		assertTrue(instructions.isFinishing());
	}

	@Test
	public void chosenLevelIsPlayed() {
		CryptoMain main = launch();
		((Spinner) main.findViewById(R.id.difficulty)).setSelection(2);
		idle();
		assertEquals(3, CryptoApp.difficultyLevel);

		click(main, R.id.home_button_new);
		CryptoPuzzle puzzle = follow(main, CryptoPuzzle.class).get();
		assertEquals("High", text(puzzle, R.id.diff_level));
		assertEquals(View.VISIBLE, puzzle.findViewById(R.id.button_check).getVisibility());
	}

	@Test
	public void trialLocksTheCategoryAndUpgradeOpensTheStore() {
		CryptoMain main = launch();
		Spinner category = main.findViewById(R.id.category);
		// In the trial, picking category 7 snaps the spinner back to position 0.
		category.setSelection(7);
		idle();
		assertEquals(0, category.getSelectedItemPosition());

		// Pressing the negative button on the consent dialog sets geoLocation to 0. The upgrade
		// button then starts an intent with the store URI.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, CryptoMain.geoLocation);
		click(main, R.id.home_button_upgrade);
		assertEquals("market://details?id=com.lorlavex.cryptogram",
				shadowOf(main).getNextStartedActivity().getDataString());

		// A second launch without newProcess shows the upgrade dialog, and its positive button
		// starts an ACTION_VIEW intent.
		main = launch();
		AlertDialog upgrade = dialog();
		assertEquals("Upgrade to Full Version", shadowOf(upgrade).getTitle().toString());
		press(upgrade, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void twoPlayerOffersTheUpgradeAndBackCloses() {
		CryptoMain main = launch();
		click(main, R.id.home_button_two);
		TwoPlayer two = follow(main, TwoPlayer.class).get();

		// Continue only offers the upgrade. Accepting it opens the store but leaves TwoPlayer
		// running, and only Back finishes the screen.
		click(two, R.id.continue_button);
		AlertDialog upgrade = dialog();
		assertEquals(two.getString(R.string.upgrade2), shadowOf(upgrade).getMessage().toString());
		press(upgrade, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.lorlavex.cryptogram",
				shadowOf(two).getNextStartedActivity().getDataString());
		assertFalse(two.isFinishing());
		click(two, R.id.back_button);
		assertTrue(two.isFinishing());
	}

	@Test
	public void scoresShowRatingAndHistoryThatDeleteEmpties() {
		CryptoDatabase db = CryptoApp.getDB();
		// Stores rating 2 with total 12345, then three results whose dates and values are in
		// different orders, so the two sort orders give different top rows.
		db.updateScore(2, 12345);
		for (String[] row : new String[][] { { "2026-01-02", "40" }, { "2026-03-04", "10" }, { "2025-12-31", "90" } }) {
			ContentValues values = new ContentValues();
			values.put("date", row[0]);
			values.put("value", Integer.valueOf(row[1]));
			values.put("score", row[1]);
			values.put("attempts", 1);
			values.put("elapsed_time", " 0:01:00");
			db.insertResult(values);
		}
		CryptoMain main = launch();
		click(main, R.id.home_button_scores);
		CryptoRating rating = follow(main, CryptoRating.class).get();
		// rating_1 shows the rating number followed by the label at that index in R.array.ratings.
		assertEquals("2 - " + main.getResources().getStringArray(R.array.ratings)[2], text(rating, R.id.rating_1));
		assertEquals("12345", text(rating, R.id.rating_2));

		click(rating, R.id.rating_history);
		CryptoScores scores = follow(rating, CryptoScores.class).get();
		ListView list = scores.getListView();
		assertEquals(3, list.getCount());
		// The list starts with the newest date (column 2). Picking the second radio button puts
		// the highest value (column 3, 90) first.
		assertEquals("2026-03-04", ((Cursor) list.getItemAtPosition(0)).getString(2));
		click(scores, R.id.score_radio2);
		assertEquals("90", ((Cursor) list.getItemAtPosition(0)).getString(3));
		// Managed cursors are requeried when the screen restarts, so any that had been closed here
		// would fail at that point.
		for (Cursor managed : shadowOf(scores).getManagedCursors()) {
			assertFalse("a closed cursor is requeried on restart", managed.isClosed());
		}

		click(scores, R.id.score_delete);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, list.getCount());
	}

	@Test
	public void chosenThemeIsStoredAndShownOnThemedScreens() throws Exception {
		CryptoMain main = launch();
		// Default theme 15. The grid has one cell per background. Tapping position 3 stores 3, and
		// after a relaunch the main and TwoPlayer screens both show back04, which is mBackIds[3].
		assertEquals(CryptoTheme.mBackIds[15], backgroundOf(main, R.id.main_screen));
		click(main, R.id.home_button_theme);
		CryptoTheme theme = follow(main, CryptoTheme.class).get();
		GridView grid = theme.findViewById(R.id.gridview);
		assertEquals(CryptoTheme.mBackIds.length, grid.getCount());

		grid.performItemClick(grid.getChildAt(3), 3, 3);
		assertTrue(theme.isFinishing());
		assertEquals(3, CryptoApp.getDB().getCryptoTheme());

		newProcess();
		main = launch();
		assertEquals(R.drawable.back04, backgroundOf(main, R.id.main_screen));
		click(main, R.id.home_button_two);
		assertEquals(R.drawable.back04, backgroundOf(follow(main, TwoPlayer.class).get(), R.id.two_screen));
	}
}
