/*
 * Models each cell of a cryptogram: key is the answer character, crypt the enciphered one, and an
 * EditText shows what the player typed. A static list holds every Letter of the current puzzle,
 * along with a count of unsolved cells and a count of distinct crypt characters. clear() must run
 * before add(), length() or get(), because list starts out null. setSolved, setIncorrect and
 * propagate spread a change to every cell that shares a key or crypt, and the dirty flag marks
 * which cells a pass has already touched. save() writes one database row per cell.
 */
package com.lorlavex.cryptogramtrial;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.widget.EditText;

import java.util.ArrayList;

public class Letter {
	private char key;
	private char crypt;
	private boolean whitespace;
	private boolean state;	// false=unsolved, true=solved
	private EditText edit;
	/**
	 * Holds one of BLANK, CORRECT, WRONG or HINTED, and setBackground maps it to a colour
	 * resource.
	 */
	private int bg;
	public static int BLANK = 1;
	public static int CORRECT = 2;
	public static int WRONG = 3;
	public static int HINTED = 4;
	/**
	 * Set on cells updated during a pass so that later loops skip them; clearAllDirty resets it
	 * for every cell.
	 */
	private boolean dirty;
	private String displayedText;

	/**
	 * Counts distinct crypt characters of non-whitespace letters created since the last clear().
	 */
	private static int uniqueCount = 0;
	private static ArrayList<Character> uniqueList = new ArrayList<Character>();

	private static ArrayList<Letter> list = null;
	/**
	 * Counts non-whitespace letters added while unsolved; setSolved lowers it once per cell it
	 * solves.
	 */
	private static int unsolved;

	public Letter(char lk, char lc) {
		key = lk;
		crypt = lc;
		state = false;	// unsolved
		bg = BLANK;		// unanswered
		displayedText = null;
		dirty = false;
		init();
	}

	/**
	 * Rebuilds a saved letter: ls equal to 1 means solved and any other value means unsolved; bg
	 * and the displayed text are restored unchanged.
	 */
	public Letter(int lk, int lc, int bgcolor, int ls, String dtext) {
		key = (char) lk;
		crypt = (char) lc;
		if (ls == 1)
			state = true;
		else
			state = false;
		bg = bgcolor;
		dirty = false;
		displayedText = dtext;
		init();
	}

	/**
	 * Any key outside 'A'..'Z' counts as whitespace. Each new crypt character is counted only
	 * once, so crypts X, Q, X give a count of 2.
	 */
	private void init() {
		if ((key >= 'A') && (key <= 'Z'))
			whitespace = false;
		else
			whitespace = true;
		// keep stats up
		if (whitespace == false) {
			Character ch = new Character(crypt);
			if (!uniqueList.contains(ch)) {
				uniqueList.add(ch);
				uniqueCount++;
			}
		}
	}

	public static int getUniqueCount()  {
		return uniqueCount;
	}

	public void setEdit(EditText edit_in) {
		edit = edit_in;
	}

	public void setState(boolean value) {
		state = value;
	}

	public void setHinted() {
		bg = HINTED;
	}

	public void setCorrect() {
		bg = CORRECT;
	}

	public void setWrong() {
		bg = WRONG;
	}

	public void setBlank() {
		bg = BLANK;
	}

	public int getBg() {
		return bg;
	}

	public boolean getWhitespace() {
		return whitespace;
	}

	public void setDirty() {
		dirty = true;
	}

	public void resetDirty() {
		dirty = false;
	}

	public boolean getDirty() {
		return dirty;
	}


	public static void clearAllDirty() {
		int len = list.size();
		for (int j = 0; j < len; j++) {
			list.get(j).resetDirty();
		}
	}

	/**
	 * Marks this cell and every not-yet-dirty cell with the same key.
	 */
	public void setSameDirty() {
		dirty = true;
		int len = length();
		for(int j = 0; j < len; j++) {
			Letter l = get(j);
			if ((l.dirty == false) && (l.key == key))
				l.setDirty();
		}
	}

	/**
	 * Matches by EditText identity. If nothing matches, the loop ends on the last element and
	 * returns it; it returns null only when the list is empty.
	 */
	public static Letter getLetter(EditText e) {
		Letter l = null;
		int len = list.size();
		for(int j = 0; j < len; j++) {
			l = list.get(j);
			if (l.edit == e)
				break;
		}
		return l;
	}

	/**
	 * MULTIPLY tints the edit's existing background drawable. invalidate() forces a redraw with
	 * the new filter.
	 */
	public void setBackground(Resources res) {
		if (whitespace == false) {
			if (bg == CORRECT) {
				edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT), PorterDuff.Mode.MULTIPLY);
			} else if (bg == WRONG) {
				edit.getBackground().setColorFilter(res.getColor(R.color.WRONG), PorterDuff.Mode.MULTIPLY);
			} else if (bg == BLANK) {
				edit.getBackground().setColorFilter(res.getColor(R.color.BLANK), PorterDuff.Mode.MULTIPLY);
			} else if (bg == HINTED) {
				edit.getBackground().setColorFilter(res.getColor(R.color.HINTED), PorterDuff.Mode.MULTIPLY);
			}
			edit.invalidate();
		}
	}

	/**
	 * This cell is marked solved before the loop, so the loop skips it. The getState check means
	 * each cell decrements unsolved only once. Matching cells are filled, locked and given this
	 * cell's bg.
	 */
	public void setSolved(Resources res) {
		if (whitespace == false) {
			state = true;
			dirty = true;
			edit.setEnabled(false);
			edit.setText(Character.toString(key));
			unsolved--;
			setBackground(res);
			// need to do for all matching the same key
			int len = length();
			for (int j = 0; j < len; j++) {
				Letter l = get(j);
				if (l.getState() == false) {
					if (key == l.getKey()) {
						l.setState(true);
						l.setDirty();
						l.getEdit().setText(Character.toString(l.getKey()));
						l.getEdit().setEnabled(false);
						unsolved--;
						l.bg = bg;
						l.setBackground(res);
					}
				}
			}
		}
	}

	/**
	 * This cell is made dirty first so the loop skips it. The loop copies the typed character and
	 * bg to unsolved, non-dirty cells with the same key.
	 */
	public void setIncorrect(Resources res) {
		if (whitespace == false) {
			dirty = true;
			setBackground(res);
			char c = getValue();
			// now set all edits with this value
			int len = length();
			for (int j = 0; j < len; j++) {
				Letter l = get(j);
				if ((l.getState() == false) && (key == l.getKey()) && (l.getDirty() == false)) {
					l.setDirty();
					l.getEdit().setText(Character.toString(c));
					l.bg = bg;
					l.setBackground(res);
				}
			}
		}
	}


	public char getKey() {
		return key;
	}


	public char getCrypt() {
		return crypt;
	}


	public boolean getState() {
		return state;
	}


	public boolean isWhitespace() {
		return whitespace;
	}


	public EditText getEdit() {
		return edit;
	}


	public String getDisplayedText() {
		return displayedText;
	}


	/**
	 * Returns the char 0 for whitespace or an empty edit.
	 */
	public char getValue() {
		char c = 0;
		if (whitespace == false) {
			String val = edit.getText().toString();
			if (val.length() > 0) {
				c = val.charAt(0);
			}
		}
		return c;
	}

	// static list methods 
	public static void add(Letter l) {
		list.add(l);
		if ((!l.isWhitespace()) && (!l.getState()))
			unsolved++;
	}


	/**
	 * Drops each cell's EditText reference and starts fresh lists and counters.
	 */
	public static void clear() {
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				list.get(i).edit = null;
			}
			list.clear();
		}
		list = new ArrayList<Letter>();
		list.clear();
		unsolved = 0;
		// stats
		uniqueList.clear();
		uniqueList = new ArrayList<Character>();
		uniqueList.clear();
		uniqueCount = 0;
	}


	public static int length() {
		return list.size();
	}


	public static Letter get(int index) {
		return list.get(index);
	}


	/**
	 * Clamps a negative count back to zero.
	 */
	public static boolean isSolved() {
		boolean val = false;
		if (unsolved <= 0) {
			unsolved = 0;
			val = true;
		}
		return val;
	}


	public static int getUnsolved() {
		return unsolved;
	}


	/**
	 * Changes bg only; nothing is repainted until setBackground runs.
	 */
	public static void setBlank(EditText edit) {
		int len = length();
		for(int j = 0; j < len; j++) {
			Letter l = get(j);
			if (l.getEdit() == edit) {
				l.setBlank();
			}
		}
	}

	// set for all similar keys in the list
	public static void propagate(EditText edit, Resources res) {
		Letter letter = null;
		int len = length();
		for(int j = 0; j < len; j++) {
			Letter l = get(j);
			if (l.getEdit() == edit) {
				letter = l;
				break;
			}
		}
		if (letter != null) {
			// get cryptogram value
			char c = letter.getCrypt();
			// get edit character
			String text = edit.getText().toString();	
			for(int j = 0; j < len; j++) {
				Letter l = get(j);
				if (l.getCrypt() == c) {
					// set cryptogram
					EditText e = l.getEdit();
					e.setText(text);
					if (text.length() == 0) {
						l.setBlank();
						l.setBackground(res);
					}
				}
			}
		}
	}

	    
	/**
	 * Writes whitespace cells too, so every letter needs an EditText set. state is stored as a
	 * boolean, while the restore constructor treats 1 as solved.
	 */
	public static void save() {
		ContentValues values;
		Letter l;

		int len = length();			
		for(int i = 0; i < len; i++) {
			l = get(i);
			values = new ContentValues();
			values.put("key", Integer.valueOf(l.getKey()));
			values.put("crypt", Integer.valueOf(l.getCrypt()));
			values.put("bg", l.getBg());
			values.put("state", l.getState());
			values.put("displayed_text", l.getEdit().getText().toString());
			CryptoApp.getDB().saveLetter(values);
		}
	}
}
