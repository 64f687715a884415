/*
 * Checks the puzzle's rules against the static state in Translate and Letter. A key from
 * Translate.createKey must map the 26 capitals onto one another, leave no letter on itself and
 * pass other characters through. The letters added to Letter's shared list must share guesses and
 * solving among cells with the same cipher letter.
 */
package com.lorlavex.cryptogramtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules under the puzzle: the cipher key and the letters' counting. */
public class RulesTest extends AppHarness {

	@Test
	public void keyIsAPermutationWithNoLetterOnItselfAndKeepsOtherCharacters() {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Keys are random, so 500 fresh keys are drawn to catch a fixed letter or a collision that
		// one draw could miss.
		for (int n = 0; n < 500; n++) {
			Translate.createKey();
			char[] cipher = Translate.encrypt(alphabet);
			assertEquals(26, new String(cipher).chars().filter(c -> c >= 'A' && c <= 'Z').distinct().count());
			for (int i = 0; i < 26; i++) {
				assertNotEquals(alphabet.charAt(i), cipher[i]);
			}
			// Only the capitals change, and the two L's must encrypt to the same letter.
			String text = new String(Translate.encrypt("LOL, it's 42!"));
			assertEquals(", it's 42!", text.substring(3));
			assertEquals(text.charAt(0), text.charAt(2));
		}
	}

	@Test
	public void solvingAndSpreadingCountEachRepeatedCipherLetterOnce() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String plain = "TOOT IT.";
		String cipher = "XYYX ZX.";
		for (int i = 0; i < plain.length(); i++) {
			Letter letter = new Letter(plain.charAt(i), cipher.charAt(i));
			letter.setEdit(new EditText(RuntimeEnvironment.getApplication()));
			Letter.add(letter);
		}
		// Six of the eight characters in "TOOT IT." are letters, over three distinct cipher
		// letters: X, Y and Z.
		assertEquals(6, Letter.getUnsolved());
		assertEquals(3, Letter.getUniqueCount());

		// Cells 1 and 2 both hold cipher Y, so a guess spreads between them but not to cell 0,
		// which holds X.
		Letter.get(1).getEdit().setText("Q");
		Letter.propagate(Letter.get(1).getEdit(), res);
		assertEquals("Q", Letter.get(2).getEdit().getText().toString());
		assertEquals("", Letter.get(0).getEdit().getText().toString());
		Letter.get(1).getEdit().setText("");
		Letter.propagate(Letter.get(1).getEdit(), res);
		assertEquals("", Letter.get(2).getEdit().getText().toString());
		assertEquals(Letter.BLANK, Letter.get(2).getBg());

		// Cell 6 is a T (cipher X), so solving it fills all three T cells and drops the unsolved
		// count from 6 to 3.
		Letter.get(6).setSolved(res);
		assertEquals(3, Letter.getUnsolved());
		assertEquals("T", Letter.get(0).getEdit().getText().toString());
		assertFalse(Letter.get(3).getEdit().isEnabled());
		Letter.get(1).setSolved(res);
		Letter.get(5).setSolved(res);
		assertTrue(Letter.isSolved());
	}
}
