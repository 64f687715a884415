/*
 * Lists saved scores from CryptoApp.getDB(), one row per score with its date, score and elapsed
 * time, sorted by date or by score according to two radio buttons. The activity holds one managed
 * cursor in mCursor and one adapter, and switching the order swaps the cursor inside that same
 * adapter. Deleting all scores requeries the current cursor, so the list empties in place. Nothing
 * is removed until the delete dialog is confirmed.
 */
package com.lorlavex.cryptogramtrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

/**
 *    File: CryptoScores.java
 *    Description: List the score history
 */
public class CryptoScores extends ListActivity implements View.OnClickListener
{
	/**
	 * The only dialog id; onCreateDialog returns null for any other.
	 */
	private final int DIALOG_DELETE = 1;
	private Cursor mCursor;
	SimpleCursorAdapter mListAdapter;
	
	//**** OVERRIDE METHODS ****
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Start in date order, the same query that score_radio1 runs.
        mCursor = CryptoApp.getDB().getResultsCursorByDate();	//get all scores
        // Managed cursors follow the activity lifecycle. Each radio click stops managing the
        // previous cursor, which changeCursor then closes, and registers the new one.
        startManagingCursor(mCursor);

        // Maps the three named columns, in order, to the row's views; CursorAdapter also needs an
        // _id column in the cursor.
        mListAdapter =
            new SimpleCursorAdapter(
            		this, R.layout.score_list_item, mCursor,
            		new String[] { "date",
            					   "score",
            					   "elapsed_time" },
            		new int[] { R.id.score_date, R.id.score_diff, R.id.score_time });
        
        setListAdapter(mListAdapter);
        
        setContentView(R.layout.score_list);
        
        Button button = (Button) findViewById(R.id.score_button);
        button.setOnClickListener(this);
        
        button = (Button) findViewById(R.id.score_radio1);
        button.setOnClickListener(this);
                
        button = (Button) findViewById(R.id.score_radio2);
        button.setOnClickListener(this);
        
        button = (Button) findViewById(R.id.score_delete);
        button.setOnClickListener(this);
        
        CryptoMain.applyCryptoTheme(this, R.id.score_screen);
    }
   
    public void onClick(View v)
    {
    	switch (v.getId())
    	{
    		case R.id.score_button:
    			finish();
    			break;
    			
    		case R.id.score_delete:
    			showDialog(DIALOG_DELETE);
    			break;
    			
    		// Both radio buttons swap cursors in the same order: release the old one from
    		// management, query the new ordering, manage it, then hand it to the adapter.
    		case R.id.score_radio1:
    			stopManagingCursor(mCursor);
    			mCursor = CryptoApp.getDB().getResultsCursorByDate();	//get all scores
    	        startManagingCursor(mCursor);
    	        mListAdapter.changeCursor(mCursor);
    			break;
    	
    		case R.id.score_radio2:
    			stopManagingCursor(mCursor);
    			mCursor = CryptoApp.getDB().getResultsCursorByScore();	//get all scores
    	        startManagingCursor(mCursor);
    	        mListAdapter.changeCursor(mCursor);
    			break;
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        AlertDialog alert;
    	      
        switch(id) 
        {
	        case DIALOG_DELETE:
	        	AlertDialog.Builder delete = new AlertDialog.Builder(this);
	        	
	        	delete.setMessage("Are you sure you want to delete all scores?")
	            .setCancelable(false)
	            .setTitle("Delete Scores")
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	            		{
	    		           // Removes every score, then requeries mCursor in whatever order it
	    		           // holds, so the list redraws empty. Pressing the button also dismisses
	    		           // the dialog.
	    		           public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) 
	    		           {
	    		               CryptoApp.getDB().deleteAllScores();
	    		               mCursor.requery();
	    		               mListAdapter.notifyDataSetChanged();
	    		           }
	    		        }
	            			)
	            .setNegativeButton("No", new DialogInterface.OnClickListener() 
	            		{
	            			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) 
	            			{
	            				dialog.cancel();
	            			}
	            		}
	            			);
	        	alert = delete.create();
	        	break;
	        
	       	default:
	        	alert = null;
        }
    	return alert;
    }
}
