/*
 * Runs the main menu: it restores app-wide state kept in static fields of CryptoApp, fills the
 * category and difficulty spinners, and sends each button to another screen or to a dialog. The
 * spinner listeners write the chosen category and a 1-based difficulty into CryptoApp before any
 * puzzle screen is started. When a saved puzzle exists, New and Two Player first build a resume
 * dialog whose id is remembered in dialogID, so its Discard button knows which screen to open.
 * Static helpers persist the EULA, release-notes and theme values through CryptoApp.getDB(), and
 * other screens call applyCryptoTheme to paint their backgrounds.
 */
package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

/**
 *    File: CryptoMain.java
 *    Description: Parent class for cryptoquote app.  Main Menu.
 */
public class CryptoMain extends Activity implements View.OnClickListener
{
	/**
	 * Category spinner, kept so the New button and the Discard handler can read its current item.
	 */
	private Spinner selection;
	/**
	 * Difficulty spinner, kept so onResume can set it from CryptoApp.difficultyLevel.
	 */
	private Spinner difficulty;
	
	/**
	 * Ids passed to showDialog; onCreateDialog builds the upgrade dialog for 99, the geolocation
	 * dialog for 3, and the resume dialog for every other id, including 1 and 2.
	 */
	public final int DIALOG_NEW_PUZZLE = 1;
	public final int DIALOG_TWO_PLAYER = 2;
	public final int DIALOG_UPGRADE = 99;
	private final int DIALOG_GEOLOC = 3;
	/**
	 * Consent answer shared across the process: -1 means not yet asked, 1 means yes and 0 means
	 * no. onCreate uses it to choose between the consent dialog and the upgrade dialog.
	 */
	public static int geoLocation = -1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);  
        
        // Restore app-wide state before the theme and the category are read below, so a recreated
        // activity keeps the earlier choices.
        if (savedInstanceState != null)
       	{	CryptoApp.restoreState(savedInstanceState);	}
        
        // Index of the saved theme, or -1 for none; it is painted in onResume by applyCryptoTheme.
        CryptoApp.backgroundResource = CryptoApp.getDB().getCryptoTheme();
        
        //set up the spinner parameters
        Spinner spinner = (Spinner) findViewById(R.id.category);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.categories, R.layout.category_spinner);
        adapter.setDropDownViewResource(R.layout.category_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        selection = spinner;
        
        // On the first start, default to the first entry of the categories array; otherwise move
        // the spinner back to the remembered position.
        if (CryptoApp.selectedCategory == null)
        	{	CryptoApp.selectedCategory = getResources().getStringArray(R.array.categories)[0];	}
        else
        	{	selection.setSelection(CryptoApp.selectedCategoryPosition);	}
       
        //set up the levels spinner parameters
        spinner = (Spinner) findViewById(R.id.difficulty);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.levels, R.layout.category_spinner);
        adapter.setDropDownViewResource(R.layout.category_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new LevelsOnItemSelectedListener());
        difficulty = spinner;

        //Button listeners
        Button button = (Button) findViewById(R.id.home_button_instr);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.home_button_new);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.home_button_two);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.home_button_scores);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.home_button_theme);
        button.setOnClickListener(this);
        
        findViewById(R.id.home_button_quit).setVisibility(View.GONE);
        
        // Each flag that is still false opens its screen. The EULA is started second, so it sits
        // above the release notes when both open.
        if (!getReleaseNotes())
		{
			Intent opt = new Intent(this, ReleaseNotes.class);
			startActivity(opt);
		}
        if (!getEULA())
        {
        	Intent opt = new Intent(this, EULA.class);
			startActivity(opt);
		}
        
        // Default background; onResume runs after onCreate and replaces it through
        // applyCryptoTheme.
        findViewById(R.id.main_screen).setBackgroundResource(R.drawable.back01);
        
        // Trial builds show the upgrade button and a trial banner. They then ask for geolocation
        // consent while the answer is still -1, and offer the upgrade once it has been given. The
        // two checks are complementary, so exactly one dialog opens.
        if(CryptoApp.TRIAL)
        {
        	findViewById(R.id.home_button_upgrade).setVisibility(View.VISIBLE);
        	button = (Button) findViewById(R.id.home_button_upgrade);
            button.setOnClickListener(this);
            
            TextView text;
        	text = (TextView) findViewById(R.id.home_intro_text);
        	text.setText("Welcome to Cryptogram Puzzles v1.18\n" + "Free Trial");
        	
        	if(CryptoMain.geoLocation != -1) 
            {	showDialog(DIALOG_UPGRADE);	}
            if(CryptoMain.geoLocation == -1) 	
            {	showDialog(DIALOG_GEOLOC);	}
        }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// difficultyLevel is 1-based while spinner positions start at 0, so level 3 selects
    	// position 2. This runs on every resume, so the spinner shows the current value each time
    	// the menu comes back.
    	difficulty.setSelection(CryptoApp.difficultyLevel - 1);
    	applyCryptoTheme(this, R.id.main_screen);
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	// Pairs with CryptoApp.restoreState in onCreate; the shared state travels in the same
    	// bundle.
    	CryptoApp.saveState(outState);
    }

    
    public void onClick(View v)
    {
    	switch (v.getId())
    	{
	    	case R.id.home_button_upgrade:
	    		onUpgrade();
	    		break;
	    	
	    	case R.id.home_button_instr:
	    		Intent intent = new Intent().setClass(this, Instructions.class);
                startActivity(intent);
	    		break;
	    		
	    	// Record the spinner's category and reset calc_done before either path starts a
	    	// puzzle.
	    	case R.id.home_button_new:
	    		CryptoApp.selectedCategory = (String)selection.getSelectedItem();
	    		CryptoApp.calc_done = false;
	        	// Removing the cached dialog first makes onCreateDialog run again and set dialogID
	        	// to DIALOG_NEW_PUZZLE. The Discard handler reads that field to choose the screen,
	        	// so without the removal it could open TwoPlayer instead.
	        	if (CryptoApp.getDB().savedPuzzleExists())
	    		{
	        		//Clear the old dialog
	        		removeDialog(DIALOG_NEW_PUZZLE);
	        		showDialog(DIALOG_NEW_PUZZLE);
	    		}
	        	else
	        	{
	        		intent = new Intent().setClass(this, CryptoPuzzle.class);
	        		startActivity(intent);
	        	}
	    		break;
	    		
	    	// Same flow as New, but it leads to TwoPlayer. Here the category is taken from the
	    	// spinner only if the saved puzzle is discarded.
	    	case R.id.home_button_two:
	    		CryptoApp.calc_done = false;
	        	// removeDialog again forces a rebuild, so dialogID becomes DIALOG_TWO_PLAYER.
	        	if (CryptoApp.getDB().savedPuzzleExists())
	            {
	        		//Clear the old dialog
	        		removeDialog(DIALOG_TWO_PLAYER);
	        		showDialog(DIALOG_TWO_PLAYER);
	            }
	        	else
	        	{
	        		intent = new Intent().setClass(this, TwoPlayer.class);
	        		startActivity(intent);
	        	}
	    		break;
	    	
	    	case R.id.home_button_scores:
	    		intent = new Intent().setClass(this, CryptoRating.class);
	    		startActivity(intent);
	    		break;
	    	
	    	case R.id.home_button_theme:
	    		intent = new Intent().setClass(this, CryptoTheme.class);
	    		startActivity(intent);
	    		break;
	
	    	case R.id.home_button_quit:
	    		finish();
	    		break;
    		
    	}
    }

    
    private void onUpgrade()
    {
		Intent market = null;
		
		// MARKET picks the store. For any value other than BN, AMZN or GOOG, no intent is built
		// and the upgrade click does nothing.
		if(CryptoApp.MARKET == CryptoApp.GOOG) 
		{
			Uri marketUri = Uri.parse("market://details?id=com.lorlavex.cryptogram");
			market = new Intent(Intent.ACTION_VIEW, marketUri);
		}
		else if(CryptoApp.MARKET == CryptoApp.AMZN) 
		{
			Uri marketUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.lorlavex.cryptogram");
			market = new Intent(Intent.ACTION_VIEW, marketUri);
		}
		else if (CryptoApp.MARKET == CryptoApp.BN) 
		{
			// Unlike the other two branches, this one sends a custom action with a product extra
			// instead of a URI.
			market=new Intent();
			market.setAction("com.bn.sdk.shop.details");
			market.putExtra("product_details_ean","2940043873552");  
	    }
		
		if(market != null)	
		{	startActivity(market);							}
    }
    
  //Menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
        case R.id.menu_release:
        	Intent intent = new Intent().setClass(this, ReleaseNotes.class);
    		startActivity(intent);
    		return true;
        
        case R.id.menu_help:
    		intent = new Intent().setClass(this, Help.class);
    		startActivity(intent);
    		return true;
        
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Reads the in-memory flag only; setEULA is the method that also writes it to the database.
     */
    public static boolean getEULA()
    {
 	   return CryptoApp.eula;
    }
    /**
     * Sets the static flag first, then stores it as the string "true" or "false" under the eula
     * key of the app state. Any exception from the database is swallowed, so the in-memory value
     * changes even when the write fails.
     */
    public static void setEULA(boolean eula)
    {
    	CryptoApp.eula = eula;
		try
		{
    		ContentValues cv = new ContentValues();
    		if (CryptoApp.eula)
    			cv.put("eula", "true");
    		else
    			cv.put("eula", "false");
    		CryptoApp.getDB().updateAppState(cv);
		}
		catch(Exception e) { ; }
    }
    
    public static boolean getReleaseNotes()
    {
    	return CryptoApp.release_notes;
    }
    /**
     * Same pattern as setEULA, using the release_notes key.
     */
    public static void setReleaseNotes(boolean relNotes)
    {
    	CryptoApp.release_notes = relNotes;
    	try 
		{
    		ContentValues cv = new ContentValues();
    		if (CryptoApp.release_notes)
    			cv.put("release_notes", "true");
    		else
    			cv.put("release_notes", "false");
    		CryptoApp.getDB().updateAppState(cv);
		}
    	catch(Exception e) { ; }
    }
   
    /********************** DIALOGS ***********************/ 
    private int dialogID;
    
    /**
     * Android calls this the first time an id is shown and reuses the result until removeDialog is
     * called. dialogID records the id of the dialog built last, and the resume dialog's Discard
     * handler reads it at click time. None of the three dialogs can be cancelled, so the user must
     * press one of its buttons.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        dialogID = id;
    	AlertDialog.Builder builder;
    	
    	if (dialogID == DIALOG_UPGRADE)
    	{
	        AlertDialog.Builder upgrade = new AlertDialog.Builder(this); 
	        
	        upgrade.setMessage(getResources().getString(R.string.upgrade1))
            		.setCancelable(false)
            		.setTitle("Upgrade to Full Version")
            		.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() 
	        		{
			           public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) 
			           {
			               // Opens the store screen chosen in onUpgrade, then closes this dialog.
			               onUpgrade();
			               dialog.cancel();
			           }
			       	}
            			)
            		.setNegativeButton("Not Now", new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) 
            			{
            				dialog.cancel();
            			}
            		}
            			);
	        builder = upgrade;
    	}
    	else if (dialogID == DIALOG_GEOLOC)
    	{
    		AlertDialog.Builder geo = new AlertDialog.Builder(this);
    		
    		geo.setMessage("Would you like this app to use your location for a better mobile ad experience?")
            .setCancelable(false)
            .setTitle("GeoLocation Consent")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
            		{
            			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) 
            			{
            				// Only the answer is stored; nothing else on this screen changes until
            				// the next onCreate reads geoLocation.
            				geoLocation = 1;
            				dialog.cancel();
            			}
            		}
            			);
            geo.setNegativeButton("No", new DialogInterface.OnClickListener() 
	        		{
	           			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) 
	           			{
	           				geoLocation = 0;
	           				dialog.cancel();
	           			}
	        		}
	           			);
            builder = geo;
    	}
 
        else 
        {
        	// Resume dialog, built for DIALOG_NEW_PUZZLE, for DIALOG_TWO_PLAYER and for any other
        	// id.
        	builder = new AlertDialog.Builder(this); 
	    	builder.setMessage("Would you like to resume the saved puzzle?")
	        		.setCancelable(false)
	        		.setTitle("Resume Puzzle")
	        		.setPositiveButton("Resume", new DialogInterface.OnClickListener() 
	        		{
				           public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) 
				           {
				        	   CryptoApp.restorePuzzle = true;
					           Intent intent = new Intent().setClass(getApplicationContext(), CryptoPuzzle.class);
					    	   startActivity(intent);
				               dialog.cancel();
				           }
				        }
	        			)
	        		.setNegativeButton("Discard", new DialogInterface.OnClickListener() 
	        		{
	        			public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) 
	        			{
	        				// Discard path: clear the restore flag, call the two CryptoPuzzle
	        				// static helpers, leave two-player mode, delete the saved data, then
	        				// start the chosen screen with the spinner's current category.
	        				CryptoApp.restorePuzzle = false;
	        		        CryptoPuzzle.restorePuzzle();
	        		        CryptoPuzzle.incrementCategory();
	        				CryptoApp.two_player = false;
	        				CryptoApp.getDB().clearSavedData();
	        				CryptoApp.selectedCategory = (String)selection.getSelectedItem();
	        				Intent intent;
	        				// dialogID was set when this dialog was last built, and the
	        				// removeDialog call in onClick makes sure that happened for the button
	        				// just pressed.
	        				if (dialogID == DIALOG_NEW_PUZZLE)
	        					intent = new Intent().setClass(getApplicationContext(), CryptoPuzzle.class);
	        				else
	        					intent = new Intent().setClass(getApplicationContext(), TwoPlayer.class);
	        				startActivity(intent);
	        				dialog.cancel();
	        			}
	        		}
	        			);
        }
    	
    	AlertDialog alert = builder.create();
    	
    	return alert;
    }

    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
    {
    	/**
    	 * Trial mode pins the category to the first entry and undoes any other choice. Full builds
    	 * store the name and the position, and onCreate uses the position to restore the spinner.
    	 */
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, @SuppressWarnings("unused") long id) 
    	{
    		  if(CryptoApp.TRIAL)
    			{ parent.setSelection(0);	}
    		  else
    		  {
    			  CryptoApp.selectedCategory = (String)parent.getSelectedItem();
    			  CryptoApp.selectedCategoryPosition = pos;
    		  }
    	}

    	public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> parent) 
    	{	;	}
 
	}
     
    private class LevelsOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
    {
    	public void onItemSelected(@SuppressWarnings("unused") AdapterView<?> parent, @SuppressWarnings("unused") View view, int pos, @SuppressWarnings("unused") long id) 
    	{
    		// Spinner positions are 0-based and levels are 1-based, so position 0 stores level 1.
    		CryptoApp.difficultyLevel = pos + 1;
    	}

    	public void onNothingSelected(@SuppressWarnings("unused") AdapterView<?> parent) 
    	{	;	}
	}
    
    /**
     * back is an index into CryptoTheme.mBackIds, or -1 for no image. It is kept in memory and in
     * the database so that onCreate can reload it.
     */
    public static void setCryptoTheme(int back)
    {
    	CryptoApp.backgroundResource = back;
    	CryptoApp.getDB().updateCryptoTheme(back);
    }
    
    /**
     * Finds the view with id screen in parent. It sets the themed drawable, or a fixed opaque
     * colour when the index is -1. Any other index must lie inside CryptoTheme.mBackIds.
     */
    public static void applyCryptoTheme(Activity parent, int screen)
    {
    	if(CryptoApp.backgroundResource != -1) 
    		parent.findViewById(screen).setBackgroundResource(CryptoTheme.mBackIds[CryptoApp.backgroundResource]);
    	else
    		parent.findViewById(screen).setBackgroundColor(0xFFDCF3F6);
    }
}
