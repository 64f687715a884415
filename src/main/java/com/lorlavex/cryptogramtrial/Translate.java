package com.lorlavex.cryptogramtrial;

import java.util.Random;

public class Translate {
	
	private static char[] clearText = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 
			'V', 'W', 'X', 'Y', 'Z' };
	private static char[] cryptText = new char[26];
	
	public static void createKey() {
		
		// continue to loop thru clear text to create crypt text until all letters
		//   used and do not leave any swapped letters in same position
		Random rand = new Random();
		boolean [] state = new boolean[26];
		int count = 26;
		
		// A '\0' in cryptText marks a crypt slot as still free, so both arrays must be reset
		// before every new key.
		for (int i=0; i < 26; i++) {
			state[i] = false;					// clear-text state
			cryptText[i] = '\0';				// crypt-text char(s)						
		}
		
		while (count > 0) {
			// c and k are 0-based ranks among the count items still unused, so each pick always
			// lands on a free letter and a free slot.
			int c = rand.nextInt(count);		// randomly select clear-text item
			int k = rand.nextInt(count);		// randomly select crypt-text item
			
			// find nth unused clear-text item
			int p1 = 0;
			int p2 = 0;
			int p = 0;
			// Stops at the unused entry whose rank equals c. For example, with c = 2 it stops at
			// the third false entry.
			for (int j=0; j < 26; j++) {
				if (state[j] == false) {
					p1 = j;
					if (++p > c)
						break;
				}
			}
			// find nth unused crypt-text item
			p = 0;
			for (int m=0; m < 26; m++) {
				if (cryptText[m] == '\0') {		
					p2 = m;
					if (++p > k)
						break;
				}
			}
			
			// A letter landing on its own position is redrawn, except when only one item is left.
			// There is no other choice then, and the pass below deals with it.
			if (p1 == p2)
				if (count > 1 || p1 != p2)
					continue;
			
			// have both source and target item
			// get the nth unused clear-text letter
			// around to nth unused crypt-text item
			cryptText[p2] = clearText[p1];		// clear-text char
			state[p1] = true;
			// Each pass fills exactly one slot, so the loop ends after 26 successful assignments.
			count--;
		}

		// make sure nothing is left in the same original position
		//   of the alphabet
		//   if so, then move it over one to the right
		for (int x=0; x < 26; x++) {
			// A self-mapped letter is swapped with its right neighbour, wrapping from Z to index
			// 0.
			if (cryptText[x] == clearText[x]) {
				if (x < 25) {
					char y = cryptText[x+1];
					cryptText[x+1] = cryptText[x];
					cryptText[x] = y;
				}
				else {
					char y = cryptText[0];
					cryptText[0] = cryptText[x];
					cryptText[x] = y;
				}
			}
		}
	}
	
	/**
	 * Letters map through the current cryptText, so createKey must run first. Before that, every
	 * letter becomes '\0'.
	 */
	public static char[] encrypt(String text) {
		char[] in = text.toCharArray();
		char[] out = new char[text.length()];
		for (int i=0; i < text.length(); i++) {
			// Only uppercase A–Z are substituted. Lowercase, digits and punctuation are copied
			// unchanged, and the output keeps the input length.
			if (in[i] >= 'A' && in[i] <= 'Z') {
				// find index of in[i] and get cryptText version
				int p = 0;
				for (int j=0; j < 26; j++) {
					if (clearText[j] == in[i]) {
						p = j;
						break;
					}
				}
				out[i] = cryptText[p];
			}
			else
				out[i] = in[i];
		}
		return out;
	}
	
}
