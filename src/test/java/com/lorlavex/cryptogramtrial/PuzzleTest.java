/*
 * Plays puzzles through the real screens. play sets the level on the main menu, presses New and
 * follows the CryptoPuzzle that opens; type focuses a Letter's field and clicks the matching
 * on-screen key. Letter's static accessors expose the current puzzle, and each letter's getKey
 * gives its answer, so the helpers can choose right or wrong input on purpose. The tests cover
 * scoring at each level, hints and solving, saving and resuming, surviving recreation, the end of
 * the trial, and the retry timing of the banner task.
 */
package com.lorlavex.cryptogramtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The puzzle screen and the rules its play rests on. */
public class PuzzleTest extends AppHarness {

	/**
	 * The menu from the most recent play call, kept so tests can press New again after a puzzle
	 * closes.
	 */
	private CryptoMain main;

	/** Chooses the level on the main menu and presses New. */
	private ActivityController<CryptoPuzzle> play(int level) {
		main = launch();
		((Spinner) main.findViewById(R.id.difficulty)).setSelection(level - 1);
		idle();
		click(main, R.id.home_button_new);
		return follow(main, CryptoPuzzle.class);
	}

	private static View key(CryptoPuzzle puzzle, char c) {
		// Finds a key by its resource name, button_ followed by the lowercase letter, for example
		// button_q for 'Q'.
		return puzzle.findViewById(puzzle.getResources().getIdentifier(
				"button_" + Character.toLowerCase(c), "id", puzzle.getPackageName()));
	}

	/** Focuses the letter's field and presses the on-screen key. */
	private static void type(CryptoPuzzle puzzle, Letter letter, char c) {
		// Focus is set before the click so the key writes into this letter's field.
		letter.getEdit().requestFocus();
		key(puzzle, c).performClick();
		idle();
	}

	/** The first letter whose plain letter stands more than once in the puzzle. */
	private static Letter repeated() {
		for (int i = 0; i < Letter.length(); i++) {
			// Walks the puzzle in order, skipping whitespace. sameCipher counts the letter itself,
			// so a size above 1 means its cipher character appears in at least two places.
			if (!Letter.get(i).isWhitespace() && sameCipher(Letter.get(i)).size() > 1) {
				return Letter.get(i);
			}
		}
		throw new AssertionError("no repeated letter");
	}

	private static Letter other(Letter not) {
		for (int i = 0; i < Letter.length(); i++) {
			Letter l = Letter.get(i);
			// Skips solved letters and any that share a cipher character with not, so typing here
			// can't change not's fields.
			if (!l.isWhitespace() && !l.getState() && l.getCrypt() != not.getCrypt()) {
				return l;
			}
		}
		throw new AssertionError("no other letter");
	}

	private static List<Letter> sameCipher(Letter letter) {
		List<Letter> out = new ArrayList<>();
		for (int i = 0; i < Letter.length(); i++) {
			if (Letter.get(i).getCrypt() == letter.getCrypt()) {
				out.add(Letter.get(i));
			}
		}
		return out;
	}

	/** A letter that is not the right one, the first or the second of two. */
	private static char wrongFor(Letter letter, int which) {
		// Both wrong letters differ from the key: if the key is Q or J the pair is X and Z,
		// otherwise Q and J. For example, key 'J' with which 3 gives 'Z'. Alternating with which %
		// 2 means each repeated guess is a change.
		String wrong = "QJ".indexOf(letter.getKey()) < 0 ? "QJ" : "XZ";
		return wrong.charAt(which % 2);
	}

	private static char wrongFor(Letter letter) {
		return wrongFor(letter, 0);
	}

	/** Types the right letter for the given letter and a wrong one for another, which it returns. */
	private static Letter typeRightAndWrong(CryptoPuzzle puzzle, Letter right) {
		// The wrong letter is chosen before anything is typed, while right is still unsolved, so
		// it comes from a different cipher group.
		Letter wrong = other(right);
		type(puzzle, right, right.getKey());
		type(puzzle, wrong, wrongFor(wrong));
		return wrong;
	}

	/** Types the right letter into every field that is still open. */
	private static void typeAllRight(CryptoPuzzle puzzle) {
		for (int i = 0; i < Letter.length(); i++) {
			Letter l = Letter.get(i);
			// Skips fields that already hold their key or are solved. Since typing spreads across
			// a cipher group, the later members of a group are skipped, and typing the last open
			// field can finish the puzzle.
			if (!l.isWhitespace() && !l.getState() && l.getValue() != l.getKey()) {
				type(puzzle, l, l.getKey());
			}
		}
	}

	private static int score(CryptoPuzzle puzzle) {
		return Integer.parseInt(text(puzzle, R.id.puzz_score));
	}

	private static String toast() {
		// Reads the text view with id R.id.text inside the most recent toast's view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void levelOneKeysTypeSpreadLockAndMark() {
		CryptoPuzzle puzzle = play(1).get();
		assertEquals("Shakespeare Excerpts", text(puzzle, R.id.category));
		ViewGroup area = puzzle.findViewById(R.id.puzzle_area);
		// The puzzle area holds two views for each Letter, and the first view shows the cipher
		// character of letter 0.
		assertEquals(2 * Letter.length(), area.getChildCount());
		assertEquals(String.valueOf(Letter.get(0).getCrypt()), ((TextView) area.getChildAt(0)).getText().toString());

		Letter letter = repeated();
		Letter untouched = other(letter);
		// A wrong guess fills and marks every field of the cipher group and costs 10. The field
		// then gets a color filter different from an untouched field's.
		type(puzzle, letter, wrongFor(letter));
		for (Letter l : sameCipher(letter)) {
			assertEquals(String.valueOf(wrongFor(letter)), l.getEdit().getText().toString());
			assertEquals(Letter.WRONG, l.getBg());
		}
		assertEquals(-10, score(puzzle));
		assertNotEquals(untouched.getEdit().getBackground().getColorFilter(),
				letter.getEdit().getBackground().getColorFilter());

		// The right letter locks the whole group and disables its key: -10 + 10 = 0.
		type(puzzle, letter, letter.getKey());
		for (Letter l : sameCipher(letter)) {
			assertTrue(l.getState());
			assertFalse(l.getEdit().isEnabled());
			assertEquals(String.valueOf(letter.getKey()), l.getEdit().getText().toString());
		}
		assertFalse(key(puzzle, letter.getKey()).isEnabled());
		assertEquals(0, score(puzzle));
	}

	@Test
	public void hintsCostThirtyThreeTimesAndSolveAsksFirst() {
		CryptoPuzzle puzzle = play(1).get();
		int open = Letter.getUnsolved();
		// Each hint costs 30 (after 3 hints the score is -90), and the hint button is hidden after
		// the third. Solve asks first, and only the positive answer solves, which leaves the score
		// at 0.
		for (int i = 1; i <= 3; i++) {
			click(puzzle, R.id.button_hint);
			assertEquals(-30 * i, score(puzzle));
			assertTrue(Letter.getUnsolved() < open);
			open = Letter.getUnsolved();
		}
		assertEquals(View.INVISIBLE, puzzle.findViewById(R.id.button_hint).getVisibility());

		click(puzzle, R.id.button_solve);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(Letter.isSolved());
		click(puzzle, R.id.button_solve);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Letter.isSolved());
		assertEquals(0, score(puzzle));
	}

	@Test
	public void delClearsTheLetterAndHidePutsTheKeysAway() {
		CryptoPuzzle puzzle = play(3).get();
		Letter letter = repeated();
		type(puzzle, letter, wrongFor(letter));
		letter.getEdit().requestFocus();
		click(puzzle, R.id.button_del);
		for (Letter l : sameCipher(letter)) {
			assertEquals("", l.getEdit().getText().toString());
		}
		assertEquals(Letter.BLANK, letter.getBg());

		click(puzzle, R.id.button_hide);
		assertEquals(View.GONE, puzzle.findViewById(R.id.keyboard).getVisibility());
	}

	@Test
	public void levelTwoChecksEachKeyAndGivesTheTimeBonus() {
		CryptoPuzzle puzzle = play(2).get();
		// At level 2 the possible score is 20 per unique letter. For example, 12 unique letters
		// give 240, and with one wrong guess and a bonus of 95 the final score is 240 - 10 + 95 =
		// 325.
		int possible = Integer.parseInt(text(puzzle, R.id.puzz_unique));
		assertEquals(Letter.getUniqueCount() * 20, possible);
		Letter letter = repeated();
		type(puzzle, letter, wrongFor(letter));
		assertEquals(Letter.WRONG, letter.getBg());
		assertEquals(-10, score(puzzle));

		typeAllRight(puzzle);

		assertTrue(Letter.isSolved());
		assertTrue(toast().startsWith("Time Bonus: "));
		int bonus = Integer.parseInt(toast().substring("Time Bonus: ".length()));
		// The bonus depends on how long the solve took, so a quick run expects a value between 91
		// and 100.
		assertTrue(bonus > 90 && bonus <= 100);
		assertEquals(possible - 10 + bonus, score(puzzle));
	}

	@Test
	public void levelThreeGradesOnlyOnCheck() {
		// At level 3, typing grades nothing. Check then locks the right group and marks the wrong
		// letter: 3*10 for the right letter minus 10 for the wrong one gives 20.
		CryptoPuzzle puzzle = play(3).get();
		Letter right = repeated();
		Letter wrong = typeRightAndWrong(puzzle, right);
		assertFalse(right.getState());
		assertEquals(Letter.BLANK, wrong.getBg());
		assertEquals(0, score(puzzle));

		click(puzzle, R.id.button_check);

		assertTrue(right.getState());
		assertFalse(key(puzzle, right.getKey()).isEnabled());
		assertEquals(Letter.WRONG, wrong.getBg());
		assertEquals(3 * 10 - 10, score(puzzle));
	}

	@Test
	public void levelFourChecksTheWholePuzzle() {
		CryptoPuzzle puzzle = play(4).get();
		Letter right = repeated();
		type(puzzle, right, right.getKey());

		click(puzzle, R.id.button_check);

		// At level 4, Check counts every unique letter not yet right as incorrect, so one right
		// letter leaves the unique count minus 1, and nothing is locked. Solving on the second
		// Check stores 2 attempts.
		assertEquals((Letter.getUniqueCount() - 1) + " Incorrect - Keep Trying", toast());
		assertFalse(right.getState());
		typeAllRight(puzzle);
		click(puzzle, R.id.button_check);
		assertTrue(Letter.isSolved());
		assertTrue(score(puzzle) >= Integer.parseInt(text(puzzle, R.id.puzz_unique)));
		Cursor results = CryptoApp.getDB().getResultsCursorByDate();
		results.moveToFirst();
		assertEquals(2, results.getInt(results.getColumnIndex("attempts")));
		results.close();
	}

	@Test
	public void expertScoreTakesTenForEveryWrongLetterOfEveryCheck() {
		CryptoPuzzle puzzle = play(4).get();
		Letter first = repeated();
		Letter second = other(first);
		type(puzzle, first, wrongFor(first));
		type(puzzle, second, wrongFor(second));
		click(puzzle, R.id.button_check);
		// With no letter right, all the unique letters are reported. Only the two wrong letters
		// that were typed cost anything: -20.
		assertEquals(Letter.getUniqueCount() + " Incorrect - Keep Trying", toast());
		assertEquals(-20, score(puzzle));

		typeAllRight(puzzle);
		click(puzzle, R.id.button_check);
		int bonus = Integer.parseInt(toast().substring("Time Bonus: ".length()));
		// For example, 10 unique letters and a bonus of 97 give 400 - 20 + 97 = 477.
		assertEquals(Letter.getUniqueCount() * 40 - 20 + bonus, score(puzzle));
	}

	@Test
	public void finishedPuzzleIsScoredStoredAndNewStartsTheNext() {
		CryptoPuzzle puzzle = play(1).get();
		typeAllRight(puzzle);

		int score = score(puzzle);
		// Solving at level 1 scores 10 per unique letter, hides the keyboard, shows New and Back,
		// and stores both the score total and a result row.
		assertEquals(Letter.getUniqueCount() * 10, score);
		assertEquals(View.VISIBLE, puzzle.findViewById(R.id.button_new).getVisibility());
		assertEquals(View.GONE, puzzle.findViewById(R.id.keyboard).getVisibility());
		assertEquals("Back", text(puzzle, R.id.button_close));
		assertEquals(score, CryptoApp.getDB().getScore());
		Cursor results = CryptoApp.getDB().getResultsCursorByDate();
		assertEquals(1, results.getCount());
		results.close();

		click(puzzle, R.id.button_new);
		// New goes on to the next category. Close on a solved puzzle finishes the screen without a
		// dialog.
		assertEquals("Quotes - Churchill", text(puzzle, R.id.category));
		assertFalse(Letter.isSolved());
		assertEquals(View.VISIBLE, puzzle.findViewById(R.id.keyboard).getVisibility());
		typeAllRight(puzzle);
		click(puzzle, R.id.button_close);
		assertTrue(puzzle.isFinishing());
	}

	@Test
	public void ratingFollowsTheTotalCappedAtTenAndFlooredAtZero() {
		// A total of 49990 plus a solved puzzle reaches rating 10, and a total of 80000 still
		// gives 10, so the rating is capped there.
		CryptoApp.getDB().updateScore(9, 49990);
		CryptoPuzzle puzzle = play(1).get();
		typeAllRight(puzzle);
		assertEquals(10, CryptoApp.getDB().getRating());

		CryptoApp.getDB().updateScore(10, 80000);
		click(puzzle, R.id.button_new);
		typeAllRight(puzzle);
		assertEquals(10, CryptoApp.getDB().getRating());

		CryptoApp.getDB().updateScore(0, 5);
		click(puzzle, R.id.button_new);
		Letter letter = repeated();
		// There are 2u+1 wrong guesses for u unique letters, each costing 10, against only 10u
		// earned, so the puzzle ends at -10u - 10. That is below -5 and drives the total to its
		// floor of 0. For example, u = 10 gives -110.
		for (int i = 0; i <= 2 * Letter.getUniqueCount(); i++) {
			type(puzzle, letter, wrongFor(letter, i));
		}
		typeAllRight(puzzle);
		assertTrue(score(puzzle) < -5);
		assertEquals(0, CryptoApp.getDB().getScore());
		assertEquals(0, CryptoApp.getDB().getRating());
	}

	@Test
	public void leavingAnUnsolvedPuzzleAsksQuitSaveOrNo() {
		CryptoPuzzle puzzle = play(1).get();
		// Close on an unsolved puzzle asks Quit Puzzle, and the negative button stays in the
		// puzzle.
		click(puzzle, R.id.button_close);
		AlertDialog leave = dialog();
		assertEquals("Quit Puzzle", shadowOf(leave).getTitle().toString());
		press(leave, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(puzzle.isFinishing());

		// Both halves of the Back key press are sent, as a device sends them, and they bring up
		// the same dialog. Neutral then saves the puzzle and closes it.
		puzzle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		puzzle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(dialog().isShowing());
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(puzzle.isFinishing());
		assertTrue(CryptoApp.getDB().savedPuzzleExists());

		// With a saved puzzle, New on the menu asks first, and the negative button starts a new
		// puzzle. Quitting that one with the positive button leaves no saved puzzle behind.
		click(main, R.id.home_button_new);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		puzzle = follow(main, CryptoPuzzle.class).get();
		click(puzzle, R.id.button_close);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(puzzle.isFinishing());
		assertFalse(CryptoApp.getDB().savedPuzzleExists());
	}

	@Test
	public void savedPuzzleResumesAsSavedOrIsDiscarded() {
		// Resuming a saved puzzle brings back its cipher, score, wrong entries and locked letters.
		// Declining to resume deletes the save and starts the next category.
		CryptoPuzzle puzzle = play(1).get();
		Letter right = repeated();
		Letter wrong = typeRightAndWrong(puzzle, right);
		int score = score(puzzle);
		String cipher = cipherText();
		click(puzzle, R.id.button_close);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);

		click(main, R.id.home_button_new);
		AlertDialog resume = dialog();
		assertEquals("Resume Puzzle", shadowOf(resume).getTitle().toString());
		press(resume, AlertDialog.BUTTON_POSITIVE);
		puzzle = follow(main, CryptoPuzzle.class).get();
		assertEquals(cipher, cipherText());
		assertEquals(score, score(puzzle));
		assertEquals(String.valueOf(wrongFor(wrong)), fieldOf(wrong).getText().toString());
		assertFalse(fieldOf(right).isEnabled());
		assertFalse(key(puzzle, right.getKey()).isEnabled());

		click(puzzle, R.id.button_close);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		click(main, R.id.home_button_new);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(CryptoApp.getDB().savedPuzzleExists());
		puzzle = follow(main, CryptoPuzzle.class).get();
		assertEquals("Quotes - Churchill", text(puzzle, R.id.category));
	}

	private static String cipherText() {
		// Joins every letter's cipher character, whitespace included, into one string, so whole
		// puzzles can be compared before and after a resume or a recreate.
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < Letter.length(); i++) {
			out.append(Letter.get(i).getCrypt());
		}
		return out.toString();
	}

	/** The field that now stands for the letter's cipher letter. */
	private static EditText fieldOf(Letter before) {
		// Looks the letter up again by its cipher character in the current Letter list, so after a
		// resume or recreate it finds the field now on screen rather than the one held by the
		// earlier Letter object.
		return sameCipher(before).get(0).getEdit();
	}

	@Test
	public void turnedScreenKeepsPuzzleLettersAndScore() throws Exception {
		ActivityController<CryptoPuzzle> controller = play(1);
		CryptoPuzzle puzzle = controller.get();
		Letter right = repeated();
		Letter wrong = typeRightAndWrong(puzzle, right);
		int score = score(puzzle);
		String cipher = cipherText();

		// recreate destroys and rebuilds the activity as a rotation does. The puzzle area again
		// holds two views per letter, not twice that.
		puzzle = controller.recreate().get();
		idle();

		assertEquals(cipher, cipherText());
		assertEquals(score, score(puzzle));
		assertEquals(String.valueOf(wrongFor(wrong)), fieldOf(wrong).getText().toString());
		assertEquals(String.valueOf(right.getKey()), fieldOf(right).getText().toString());
		assertFalse(fieldOf(right).isEnabled());
		assertEquals(2 * Letter.length(), ((ViewGroup) puzzle.findViewById(R.id.puzzle_area)).getChildCount());

		// startTime is a static field set 100000 ms in the past. Saving on pause and stop stores
		// time_offset as 100000 / 1000 = 100 seconds.
		Field startTime = CryptoPuzzle.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		startTime.setLong(null, new Date().getTime() - 100_000);
		controller.pause().stop().saveInstanceState(new Bundle());
		Cursor saved = CryptoApp.getDB().getSavedPuzzle();
		assertEquals(100, saved.getInt(saved.getColumnIndex("time_offset")));
		saved.close();
	}

	@Test
	public void trialEndsAtMarkTwainWithTheUpgrade() {
		CryptoPuzzle puzzle = play(1).get();
		// Four quits without saving move through four categories, and the fifth puzzle is Mark
		// Twain.
		for (int i = 0; i < 4; i++) {
			assertNotEquals("Quotes - Mark Twain", text(puzzle, R.id.category));
			click(puzzle, R.id.button_close);
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			click(main, R.id.home_button_new);
			puzzle = follow(main, CryptoPuzzle.class).get();
		}
		assertEquals("Quotes - Mark Twain", text(puzzle, R.id.category));

		// On Mark Twain, Close offers the upgrade. After a solve, New shows that dialog again, and
		// accepting it opens the store and finishes the puzzle.
		click(puzzle, R.id.button_close);
		AlertDialog upgrade = dialog();
		assertEquals("Upgrade to Full Version", shadowOf(upgrade).getTitle().toString());
		upgrade.dismiss();
		click(puzzle, R.id.button_solve);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		click(puzzle, R.id.button_new);
		assertTrue(upgrade.isShowing());
		press(upgrade, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.lorlavex.cryptogram",
				shadowOf(puzzle).getNextStartedActivity().getDataString());
		assertTrue(puzzle.isFinishing());
	}

	@Test
	public void trialKeepsTheCategoryAtItsFirstItem() {
		CryptoPuzzle puzzle = play(1).get();
		click(puzzle, R.id.button_close);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Quitting a trial puzzle leaves the current position of Shakespeare Excerpts at 0.
		assertEquals(0, CryptoApp.getDB().getCurrent("Shakespeare Excerpts"));
	}

	@Test
	public void bannerAdIsLoadedAndRetriedAfterNoFill() {
		long before = SystemClock.uptimeMillis();
		play(1);
		// After the puzzle opens, the next main-looper task is due 5000 ms after the moment it was
		// scheduled.
		long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
		assertTrue(due >= before + 5000 && due <= SystemClock.uptimeMillis() + 5000);

		// Running up to that task schedules the next one exactly 5000 ms after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - SystemClock.uptimeMillis()));
		assertEquals(due + 5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
	}
}
