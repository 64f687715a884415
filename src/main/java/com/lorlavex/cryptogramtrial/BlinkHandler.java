/*
 * Runs short colour animations on letter views by re-posting itself to its own Handler queue. A
 * start method sets the animation type, tick count and delay, then posts this object, and run
 * sends each tick to one paint routine. Each routine tints view backgrounds with a MULTIPLY colour
 * filter, lowers blinkCount, and re-posts itself while the count stays above zero; at the end it
 * clears blinkList and resets blinkState. The start methods do not remove a callback that is still
 * queued, so two animations started close together share the same fields.
 */
package com.lorlavex.cryptogramtrial;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

public class BlinkHandler extends Handler implements Runnable {
	
	/**
	 * Static, so the rotation through the four finish animations carries across instances;
	 * startBlinkDone steps it through 0, 1, 2, 3 and back to 0.
	 */
	private static int blinkDoneCount=0;
	private int blinkType=0;
	private final int BLINK_CORRECT = 1;
	private final int BLINK_DONE1 = 2;
	private final int BLINK_DONE2 = 3;
	private final int BLINK_DONE3 = 4;
	private final int BLINK_DONE4 = 5;

	/**
	 * Holds the views for the correct-answer blink; callers fill it before calling
	 * startBlinkCorrect, and every animation clears it when it ends or fails.
	 */
	public ArrayList<View> blinkList=null;
	private Resources res;
	/**
	 * Ticks left in the current animation; each run lowers it by one and re-posts only while it
	 * stays above zero.
	 */
	private int blinkCount=0;
	private int blinkIndex=0;
	/**
	 * Flips on every re-post, but only blinkCorrect reads it, to choose between its two colours.
	 */
	private boolean blinkState=true;
	private int blinkDuration=0;
	private int[] rainbowColorRes={R.color.RAINBOW1, R.color.RAINBOW2,
			R.color.RAINBOW3, R.color.RAINBOW4, R.color.RAINBOW5,
			R.color.RAINBOW6, R.color.RAINBOW7};
	
	/**
	 * Uses Handler's no-argument constructor, so the handler binds to the calling thread's Looper
	 * and every tick runs on that thread.
	 */
	public BlinkHandler(Resources r) {
		blinkList = new ArrayList<View>();
		res = r;
	}

	@Override
	public void run() {
		switch(blinkType) {
		case BLINK_CORRECT:
			blinkCorrect(R.color.CORRECT, R.color.CORRECT_BLINK); break;
		case BLINK_DONE1:
			blinkDone(); break;
		case BLINK_DONE2:
			blinkDoneShift(); break;
		case BLINK_DONE3:
			blinkDoneRainbow(); break;
		case BLINK_DONE4:
			blinkDoneRainbow2(); break;
		}
	}
	
	/**
	 * With blinkCount 4 and blinkState starting true, the views show color2, color1, color2,
	 * color1, so they end on color1. Each view is enabled only while its filter changes and is
	 * left disabled.
	 */
	private void blinkCorrect(int color1, int color2) {
		try {
			int len = blinkList.size();
			for(int i=0;i<len;i++) {
				View edit = blinkList.get(i);
				edit.setEnabled(true); // hack
				if(blinkState) {
					edit.getBackground().setColorFilter(res.getColor(color2),
                            PorterDuff.Mode.MULTIPLY);
				}
				else {
					edit.getBackground().setColorFilter(res.getColor(color1),
                            PorterDuff.Mode.MULTIPLY);
				}
				edit.setEnabled(false); //hack
			}
			blinkCount--;
			if(blinkCount>0) {
				postDelayed(this, blinkDuration);
				if(blinkState) blinkState=false;
				else blinkState=true;
			}
			else {
				blinkList.clear();
				blinkState=true;
			}
		}
		catch(Exception e) {
			// On any exception the animation stops with no re-post: the count is zeroed, the list
			// cleared and blinkState set back to true, so the next start begins from the initial
			// state.
			e.printStackTrace();
			blinkCount=0;
			blinkList.clear();
			blinkState=true;
		}
		return;
		
	}
	
	/**
	 * Sweeps a highlight right and then back left over 2*L ticks, where L is Letter.length(). With
	 * L=3, counts 6, 5 and 4 highlight letters 0, 1 and 2 while restoring the letter to their
	 * left, and at count 4 the index turns back to 1. Counts 3 and 2 then highlight letters 1 and
	 * 0 while restoring the letter to their right, and count 1 finds the index at -1 and restores
	 * letter 0.
	 */
	private void blinkDone() {
		try {
			// rightmost blinking letter
			if(blinkCount>Letter.length()) {
				View edit = Letter.get(blinkIndex).getEdit();
				edit.setEnabled(true); //hack
				edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT_BLINK),
                        PorterDuff.Mode.MULTIPLY);
				edit.setEnabled(false); //hack
				if(blinkIndex>0) {
					edit = Letter.get(blinkIndex-1).getEdit(); //hack
					edit.setEnabled(true);
					edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
                            PorterDuff.Mode.MULTIPLY);
					edit.setEnabled(false); //hack
				}
				// Keeps moving right until the next tick falls in the second half, then walks
				// back.
				if(blinkCount-1>Letter.length()) blinkIndex++;
				else blinkIndex--;
			}
			// single last letter that's crossed out
			else if(blinkIndex==-1) {
				View edit = Letter.get(blinkIndex+1).getEdit(); //hack
				edit.setEnabled(true);
				edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
                        PorterDuff.Mode.MULTIPLY);
				edit.setEnabled(false); //hack
			}
			// blinking letters that haven't turned black yet
			else {
				View edit = Letter.get(blinkIndex).getEdit(); //hack
				edit.setEnabled(true);
				edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT_BLINK),
                        PorterDuff.Mode.MULTIPLY);
				edit.setEnabled(false); //hack
				edit = Letter.get(blinkIndex+1).getEdit(); //hack
				edit.setEnabled(true);
				edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
                        PorterDuff.Mode.MULTIPLY);
				edit.setEnabled(false); //hack
				blinkIndex--;
			}
			blinkCount--;
			if(blinkCount>0) {
				postDelayed(this, blinkDuration);
				if(blinkState) blinkState=false;
				else blinkState=true;
			}
			else {
				blinkList.clear();
				blinkState=true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			blinkCount=0;
			blinkList.clear();
			blinkState=true;
		}
		return;
	}
	
	/**
	 * Swaps the highlight between letters in even and odd positions on each tick. Starting from
	 * blinkCount 8, an even count lights the even positions and an odd count lights the odd ones;
	 * at count 1 every letter returns to CORRECT.
	 */
	private void blinkDoneShift() {
		try {
			int lastItem=Letter.length();
			int mod2 = blinkCount%2;
			
			for(int i=0;i<lastItem;i+=2) {
				if(blinkCount==1) { // done blinking
					View edit = Letter.get(i).getEdit();
					edit.setEnabled(true); //hack
					edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
                            PorterDuff.Mode.MULTIPLY);
					edit.setEnabled(false); //hack
					// Skips the second letter of the last pair when Letter.length() is odd.
					if(i+1<lastItem) {
						edit = Letter.get(i+1).getEdit(); //hack
						edit.setEnabled(true);
						edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
                                PorterDuff.Mode.MULTIPLY);
						edit.setEnabled(false); //hack
					}
				}
				else if(mod2==0) {
					View edit = Letter.get(i).getEdit(); //hack
					edit.setEnabled(true);
					edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT_BLINK),
                            PorterDuff.Mode.MULTIPLY);
					edit.setEnabled(false); //hack

					if(i+1<lastItem) {
						edit = Letter.get(i+1).getEdit(); //hack
						edit.setEnabled(true);
						edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
                                PorterDuff.Mode.MULTIPLY);
						edit.setEnabled(false); //hack
					}
				}
				else {
					View edit = Letter.get(i).getEdit(); //hack
					edit.setEnabled(true);
					edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
                            PorterDuff.Mode.MULTIPLY);
					edit.setEnabled(false); //hack

					if(i+1<lastItem) {
						edit = Letter.get(i+1).getEdit(); //hack
						edit.setEnabled(true);
						edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT_BLINK),
                                PorterDuff.Mode.MULTIPLY);
						edit.setEnabled(false); //hack
					}
				}
			}
			blinkCount--;
			if(blinkCount>0) {
				postDelayed(this, blinkDuration);
				if(blinkState) blinkState=false;
				else blinkState=true;
			}
			else {
				blinkList.clear();
				blinkState=true;
			}
		
		}
		catch(Exception e) {
			e.printStackTrace();
			blinkCount=0;
			blinkList.clear();
			blinkState=true;
		}
	}
	
	private void blinkDoneRainbow() {
		int lastItem=0;
		try {
			lastItem=Letter.length();
			for(int i=0;i<lastItem;i++) {
				View edit= Letter.get(i).getEdit();
				if(blinkCount==1) {
					edit.setEnabled(true);
					edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
                            PorterDuff.Mode.MULTIPLY);
					edit.setEnabled(false);
				} else {
					// Letter i takes rainbow entry (i%7 + count-2)%7, so the pattern shifts one
					// step per tick: at count 8, letter 0 gets entry 6 and letter 1 gets entry 0;
					// at count 7 they get entries 5 and 6.
					int r = (i%7+(blinkCount-2))%7;
					edit.setEnabled(true);
					edit.getBackground().setColorFilter(res.getColor(rainbowColorRes[r]),
                            PorterDuff.Mode.MULTIPLY);
					edit.setEnabled(false);
				}
			}
			blinkCount--;
			if(blinkCount>0) {
				postDelayed(this, blinkDuration);
				if(blinkState) blinkState=false;
				else blinkState=true;
			}
			else {
				blinkList.clear();
				blinkState=true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			blinkCount=0;
			blinkList.clear();
			blinkState=true;
		}
	}
	
	/**
	 * Paints one letter per tick, left to right, in two passes over 2*L ticks. The first L ticks
	 * give each letter the rainbow colour for its position, and the last L ticks set the letters
	 * back to CORRECT. With L=3, counts 6, 5 and 4 map to indices 0, 1 and 2, and counts 3, 2 and
	 * 1 map to 0, 1 and 2 again.
	 */
	private void blinkDoneRainbow2() {
		try {
			int lastItem=Letter.length();
			int right_index=lastItem-1-((blinkCount-1)%lastItem);
			int r = right_index%7;
			View edit = Letter.get(right_index).getEdit();
			if(blinkCount>lastItem) {
				edit.setEnabled(true);
				edit.getBackground().setColorFilter(res.getColor(rainbowColorRes[r]),
						PorterDuff.Mode.MULTIPLY);
				edit.setEnabled(false);
			}
			else {
				edit.setEnabled(true);
				edit.getBackground().setColorFilter(res.getColor(R.color.CORRECT),
						PorterDuff.Mode.MULTIPLY);
				edit.setEnabled(false);
			}
			blinkCount--;
			if(blinkCount>0) {
				postDelayed(this, blinkDuration);
				if(blinkState) blinkState=false;
				else blinkState=true;
			}
			else {
				blinkList.clear();
				blinkState=true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			blinkCount=0;
			blinkList.clear();
			blinkState=true;
		}
	}
	
	/**
	 * Four ticks 100 ms apart, which paint the views blinkList holds at that moment.
	 */
	public void startBlinkCorrect() {
		blinkType = BLINK_CORRECT;
		blinkCount=4;
		blinkDuration=100;
		post(this);
	}
	/**
	 * Each call plays the next of the four finish animations in turn; setting blinkDoneCount to -1
	 * before the shared increment wraps it back to 0.
	 */
	public void startBlinkDone() {
		if(blinkDoneCount==0) {
			blinkType = BLINK_DONE1;
			blinkCount=Letter.length()*2;
			blinkIndex = 0;
			blinkDuration=50;
			post(this);
		}		
		else if(blinkDoneCount==1) {
			blinkType = BLINK_DONE2;
			blinkCount=8;
			blinkIndex = 0;
			blinkDuration=100;
			post(this);
		}
		else if(blinkDoneCount==2) {
			blinkType = BLINK_DONE3;
			blinkCount=8;
			blinkIndex = 0;
			blinkDuration=100;
			post(this);
		}
		else if(blinkDoneCount==3) {
			blinkType = BLINK_DONE4;
			blinkCount=Letter.length()*2;
			blinkIndex = 0;
			blinkDuration=50;
			post(this);
			blinkDoneCount=-1;
		}
		blinkDoneCount++;
	}
	
}
