/*
 * Collects a message typed by one player and hands it over as the puzzle for a two-player game.
 * Continue either shows an upgrade prompt in trial mode or checks that the text is not blank, then
 * stores it with the two-player flags in the shared CryptoApp state, opens CryptoPuzzle and closes
 * this screen. That shared state is saved into the instance bundle and read back when the activity
 * is recreated.
 */
package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class TwoPlayer extends Activity implements View.OnClickListener {
	
	/**
	 * showDialog passes this id to onCreateDialog, which ignores the id and always builds the
	 * upgrade dialog.
	 */
	final public int DIALOG_UPGRADE = 99;
	
	public void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView (R.layout.two_player);
		
		// A bundle exists only when the activity is being recreated; on a fresh launch the current
		// CryptoApp values are kept as they are.
		if (savedInstanceState != null) 
			CryptoApp.restoreState (savedInstanceState);
		
		CryptoMain.applyCryptoTheme (this, R.id.two_screen);
		
		// back button
		Button but = (Button) findViewById (R.id.back_button);
		but.setOnClickListener (this);
		
		// continue button
		but = (Button) findViewById (R.id.continue_button);
		but.setOnClickListener (this);
		
	}
	
    @Override
    protected void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState (outState);
    	CryptoApp.saveState (outState);
    }
	
	public void onClick (View v) {
		
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.continue_button:
			onContinue (v);
			break;
		}
	}
	
	private void onContinue (View v) {
		
		// In trial mode the typed text is never read or validated.
		if (CryptoApp.TRIAL) 
			showDialog (DIALOG_UPGRADE);
		else 
			if (validate()) {
				
				// hide keyboard
				InputMethodManager imm = 
					(InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard using the tapped button's window token before leaving
				// the screen.
				imm.hideSoftInputFromWindow (v.getWindowToken(), 0);
				
				// get quote and launch next menu
				EditText et = (EditText) findViewById (R.id.twoplayer_text);
				// Stored trimmed, so "  HELLO  " becomes "HELLO"; validate trims the same way, so
				// a whitespace-only entry never reaches this point.
				CryptoApp.puzzle = et.getText().toString().trim();
				// Both flags are set before startActivity so the puzzle screen starts with this
				// game's state.
				CryptoApp.calc_done = false;
				CryptoApp.two_player = true;
				Intent intent = new Intent().setClass (this, CryptoPuzzle.class);
				startActivity (intent);
				// Finishing here means going back from the puzzle does not return to this entry
				// screen.
				finish();
			}
		
	}
	
	private boolean validate() {
		boolean out = true;
		EditText et = (EditText) findViewById (R.id.twoplayer_text);
		String t = et.getText().toString().trim();
		// Length is checked after trimming, so "   " counts as blank.
		if (t.length() == 0) {
			out = false;
			doToast ("Message cannot be blank");
		}
		
		return out;
    }
	
    private void doToast (String msg) {
	 
     	LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate (R.layout.toast_layout, 
   			(ViewGroup) findViewById (R.id.toast_layout_root));

    	TextView text = (TextView) layout.findViewById (R.id.text);
    	text.setText (msg);
 
    	// The toast shows the inflated custom layout instead of plain text, centred vertically for
    	// a short time.
    	Toast toast = new Toast (getApplicationContext());
    	toast.setGravity (Gravity.CENTER_VERTICAL, 0, 0);
    	toast.setDuration (Toast.LENGTH_SHORT);
    	toast.setView (layout);
    	toast.show();
    }
    
    private void onUpgrade() {
    	
    	Intent marketIntent = null;
    	
		// CryptoApp.MARKET picks the store listing. Any value other than BN, AMZN or GOOG leaves
		// the intent null, and the button does nothing.
		if (CryptoApp.MARKET == CryptoApp.GOOG) {
			Uri marketUri = Uri.parse ("market://details?id=com.lorlavex.cryptogram");
			marketIntent = new Intent (Intent.ACTION_VIEW, marketUri);
		}
		else if (CryptoApp.MARKET == CryptoApp.AMZN) {
			Uri marketUri = 
				Uri.parse ("http://www.amazon.com/gp/mas/dl/android?p=com.lorlavex.cryptogram");
	    	marketIntent = new Intent (Intent.ACTION_VIEW, marketUri);
		}
		else if (CryptoApp.MARKET == CryptoApp.BN) {
	    	marketIntent = new Intent();
	    	marketIntent.setAction ("com.bn.sdk.shop.details");
	    	marketIntent.putExtra("product_details_ean","2940043873552");
		}
    	
    	if (marketIntent != null)
    		startActivity (marketIntent);
    }
    
    @Override
    protected Dialog onCreateDialog (int id) {
        AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        // Not cancelable, so the back key does not close it; only Upgrade or Not Now dismiss it.
        builder.setMessage (getResources().getString (R.string.upgrade2))
               .setCancelable (false)
               .setTitle ("Upgrade to Full Version")
               .setPositiveButton ("Upgrade", new DialogInterface.OnClickListener() {
                   public void onClick (DialogInterface dialog, int id) {
                       // Opens the store listing first, then closes the dialog; when no intent was
                       // built, only the close happens.
                       TwoPlayer.this.onUpgrade();
                       dialog.cancel();
                   }
               })
               .setNegativeButton ("Not Now", new DialogInterface.OnClickListener() {
                   public void onClick (DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        alert = builder.create();
        return alert;
    }

    
}
