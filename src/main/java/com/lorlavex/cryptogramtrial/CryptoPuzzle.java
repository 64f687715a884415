/*
 * Runs one cryptogram puzzle screen. onCreate either builds a fresh puzzle, with getPuzzle picking
 * plaintext from a resource array and Translate encrypting it, or rebuilds one from saved database
 * rows through restorePuzzle. doLayout then turns each Letter into a cipher TextView above an
 * EditText. The on-screen letter buttons feed onClick, which writes into the focused field,
 * propagates the entry and grades it by difficulty level. Score, timer, hint and category-position
 * values live in static fields that are copied to the Bundle and the database, and puzzDone closes
 * a game with a time bonus and a stored result.
 */
package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdError.ErrorCode;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Acts as the click listener for the keyboard and control buttons, the focus listener for every
 * puzzle EditText, and the ad listener that schedules banner reloads.
 */
public class CryptoPuzzle extends Activity implements View.OnClickListener, View.OnFocusChangeListener, AdListener {

  /**
   * Button ids in alphabetical order, so keys[c - 'A'] maps an uppercase letter to its button; for
   * example 'C' gives index 2. This order must match keyEnabledState.
   */
  private int [] keys = { R.id.button_a, R.id.button_b, 
                          R.id.button_c, R.id.button_d, 
                          R.id.button_e, R.id.button_f, 
                          R.id.button_g, R.id.button_h, 
                          R.id.button_i, R.id.button_j, 
                          R.id.button_k, R.id.button_l, 
                          R.id.button_m, R.id.button_n, 
                          R.id.button_o, R.id.button_p, 
                          R.id.button_q, R.id.button_r, 
                          R.id.button_s, R.id.button_t, 
                          R.id.button_u, R.id.button_v, 
                          R.id.button_w, R.id.button_x, 
                          R.id.button_y, R.id.button_z };
  
  /**
   * One enabled flag per letter, indexed like keys. Because it is static it outlives the Activity,
   * so initKeyboardState can re-apply disabled keys after the screen is recreated.
   */
  private static boolean [] keyEnabledState = { true,  true,  true,  true,  true,  true, 
                                                true,  true,  true,  true,  true,  true, 
                                                true,  true,  true,  true,  true,  true, 
                                                true,  true,  true,  true,  true,  true, 
                                                true,  true };
  
  private BlinkHandler blinkHandler;
  
  /**
   * Index of the current puzzle inside its category array, and that array's length; set by
   * getPuzzle or restorePuzzle and used by incrementCategory to wrap.
   */
  private static int currentPosition;
  private static int maxLength;
  
  /**
   * Sizing values read from resources once per process in onCreate while MAX_PORT is still 0, then
   * carried through the Bundle.
   */
  public static int   MAX_PORT = 0;
  public static int   MAX_LAND = 0;
  public static int   TEXT_SIZE = 0;
  public static int   WIDTH = 0;
  
  /**
   * Game state shared across Activity instances; createPuzzle and newGame reset it,
   * saveState/restoreState and savePuzzle/restorePuzzle copy it.
   */
  private static int  score = 0;
  private static int  possibleScore = 0;
  private static int  attempts = 0;
  /**
   * startTime is the wall-clock millisecond of the last resume or save, timeOffset holds whole
   * seconds already played, and elapsedTime (seconds) is derived from both in puzzDone and
   * savePuzzle.
   */
  private static long startTime = 0;
  private static long elapsedTime = 0;
  private static long timeOffset = 0;
  private static int  numHints = 3;
  /**
   * Right and wrong guesses gathered since the last grading; doCheck folds them into score and
   * then zeroes them.
   */
  private static int  countRight = 0;
  private static int  countWrong = 0;
  /**
   * -1 means no fixed random category; any other value makes getPuzzle reuse that category.
   */
  private static int  randomCategoryId = -1;
  
  /**
   * Each array is a sequence of case numbers for the switch in getPuzzle, paired with a next*
   * cursor that getPuzzle advances and wraps to 0; randQuote2 replaces randQuote in trial mode.
   * Example: with nextPlace at 6, randPlace[6] is read, the cursor becomes 7, equals the length
   * and resets to 0.
   */
  private static int  [] randQuote = { 8, 19, 7, 10, 15, 21, 10, 7, 10, 9, 11, 10, 7, 10, 16, 21, 10, 7, 10, 20, 12, 10, 7, 10, 15, 21, 10, 7, 10, 9, 13, 10, 7, 10, 17, 21, 10, 18, 10, 19, 14, 10, 21, 10, 17, 9 };
  private static int  [] randQuote2 = { 21, 12, 11, 15, 17 };
  private static int  nextQuote = 0;
  private static int  [] randPerson = { 1, 4, 1, 2, 0, 1, 0, 4, 23, 1, 4, 0, 1, 2 };
  private static int  nextPerson = 0;
  private static int  [] randPlace = { 5, 24, 25, 5, 25, 5, 25 };
  private static int  nextPlace = 0;
  private static int  [] randThing = { 22, 3, 22, 6, 22 };
  private static int  nextThing = 0;
  
  /**
   * adThread reloads adView with the same targeting; onAdLoaded and onAdFailedToLoad post it with
   * a delay, and onDestroy removes anything still pending.
   */
  private Handler adHandler;
  private AdTargetingOptions adTarget;
  private Runnable adThread;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The order below matters: static state is restored before layout, doLayout builds the views
    // before enableKeyboardButtons and initKeyboardState look up buttons, and blinkHandler exists
    // before any grading can start a blink.
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.puzzle);
    
    /* Get app state from bundles */
    if (savedInstanceState != null) {
      // With a Bundle the static state is reloaded first; letters come back only if a saved row
      // exists, and restorePuzzle deletes that row once read.
      CryptoApp.restoreStateFromPuzzle(savedInstanceState);
      restoreState(savedInstanceState);
      if (CryptoApp.getDB().savedPuzzleExists() == true) {
        restorePuzzle();
      }
    }
    else {
      // A fresh start has no fixed random category and every keyboard key enabled.
      randomCategoryId = -1;
      resetKeyEnabledArray();
    }

    randomCategoryId = 0;
    
    CryptoMain.applyCryptoTheme(this, R.id.puzzle);
    
    final Display display = getWindowManager().getDefaultDisplay();
    final int w = display.getWidth();
    final int h = display.getHeight();
    
    // Because the fields are static this runs once per process; the two listed screen sizes
    // override TEXT_SIZE, and doLayout recomputes WIDTH from TEXT_SIZE anyway.
    if (MAX_PORT == 0) {
      final Resources res = getResources();
      MAX_PORT = res.getInteger( R.integer.max_port);
      MAX_LAND = res.getInteger( R.integer.max_land);
      TEXT_SIZE = res.getInteger( R.integer.text_size);
      WIDTH = res.getInteger( R.integer.width);
      if ((w == 1920 && h == 1080) || (w == 1280 && h == 720)) {
        TEXT_SIZE = 36;
        WIDTH = 80;
      }
    }

    Button close = (Button) findViewById(R.id.button_close);
    close.setOnClickListener(this);
    Button hint = (Button) findViewById(R.id.button_hint);
    hint.setOnClickListener(this);
    Button solve = (Button) findViewById(R.id.button_solve);
    solve.setOnClickListener(this);
    Button check = (Button) findViewById(R.id.button_check);
    check.setOnClickListener(this);
    Button newgame = (Button) findViewById(R.id.button_new);
    newgame.setOnClickListener(this);
    
    // calc_done true means the Letter list already holds the current puzzle, for example after a
    // rotation, so only the views are rebuilt and the timer keeps its values.
    if (CryptoApp.calc_done == true) {
      /* Re-create screen */
      doLayout();
    }
    else {
      if (CryptoApp.restorePuzzle == false) {
        createPuzzle();
        CryptoApp.calc_done = true;
        doLayout();
        initTime();
      }
      else {
        // doLayout reads CryptoApp.restorePuzzle to fill in the saved entries, so the flag is
        // cleared only after the layout; restoreKeyboardState then disables keys of letters
        // already solved.
        restorePuzzle();
        CryptoApp.calc_done = true;
        doLayout();
        initTime();
        CryptoApp.restorePuzzle = false;
        restoreKeyboardState();
      }
    }
    enableKeyboardButtons(w, h);
    initKeyboardState();
    initBlinkHandler();
    
    /* Keep the keyboard from popping up over puzzle */
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                         WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    
    // A solved puzzle shows only the New button and hides the keyboard.
    if (Letter.isSolved() == true) {
      /* Turn on solved buttons */
      findViewById(R.id.keyboard).setVisibility(View.GONE);
      findViewById(R.id.button_hint).setVisibility(View.GONE);
      findViewById(R.id.button_solve).setVisibility(View.GONE);
      findViewById(R.id.button_check).setVisibility(View.GONE);
      findViewById(R.id.button_new).setVisibility(View.VISIBLE);
    }
    
    // Programmatically Setup AdLayout
    AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
    AdRegistration.enableTesting(false);
    AdRegistration.enableLogging(false);
    
    adView = (AdLayout) findViewById(R.id.adview);
    // Ad requests time out after 10 000 ms; failures and successes arrive through the listener
    // methods at the end of the class.
    adView.setTimeout(10000);
    adView.setListener(this);

    adTarget = new AdTargetingOptions();
    // Location targeting is switched on only when CryptoMain.geoLocation equals 1.
    if (CryptoMain.geoLocation == 1) {
      adTarget.enableGeoLocation(true);
    }
    else {
      adTarget.enableGeoLocation(false);
    }
    
    adHandler = new Handler();
    adThread = new Runnable() {
      public void run() {
        adView.loadAd(adTarget);  
      }
    };
    // First request; every later request comes from adThread posted by the listener callbacks.
    adView.loadAd(adTarget);
    
  }
  
  /**
   * Starts the next puzzle in place. Blinking is stopped first so no pending blink touches views
   * about to be removed; incrementCategory stores the next position in the database, which
   * getPuzzle reads back inside createPuzzle.
   */
  private void newGame() {
    
    try {
      // Clear the blink variables
      blinkHandler.removeCallbacks(blinkHandler);
      blinkHandler.blinkList.clear();
      System.gc();
    } catch (Exception e) { e.printStackTrace(); }
    CryptoApp.calc_done = false;
    currentField = null;
    
    score = 0;
    possibleScore = 0;
    attempts = 0;
    startTime = 0;
    elapsedTime = 0;
    timeOffset = 0;
    numHints = 3;
    countRight = 0;
    countWrong = 0;
    
    incrementCategory();
    CryptoApp.getDB().clearSavedData();
    
    findViewById(R.id.keyboard).setVisibility(View.VISIBLE);
    
    // Clear view
    ((RelativeLayout) findViewById(R.id.puzzle_area)).removeAllViews();
    ((RelativeLayout) findViewById(R.id.puzzle_area)).invalidate();
    
    createPuzzle();
    CryptoApp.calc_done = true;
    doLayout();
    initTime();

    findViewById(R.id.puzzle_area).invalidate();

  }
  
  /**
   * Adds the whole seconds since startTime to the running offset. For example, pausing 95 400 ms
   * after resume adds 95 to timeOffset. The clock then restarts, so a save after the pause does
   * not count that stretch again.
   */
  @Override
  protected void onPause() {
    super.onPause();
    timeOffset += (int)(new Date().getTime() - startTime) / 1000;
    startTime = new Date().getTime();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The clock restarts on every resume, and any saved puzzle row is deleted, so a saved game
    // persists only until savePuzzle writes it again.
    startTime = new Date().getTime();
    CryptoApp.getDB().clearSavedData();
  }

  @Override
  protected void onDestroy() {
    // Blinks are stopped, pending ad reloads removed so adThread cannot run against a destroyed
    // adView, and only then is adView destroyed.
    super.onDestroy();
    try {
      // Clear the blink variables
      blinkHandler.removeCallbacks(blinkHandler);
      blinkHandler.blinkList.clear();
      System.gc();
    } catch (Exception e) { e.printStackTrace(); }
    if (adHandler != null) {
      adHandler.removeCallbacksAndMessages(null);
    }
    if (adView != null) {
      adView.destroy();
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    
    // State goes to both the Bundle and the database; onCreate uses the database copy to rebuild
    // the letters when savedPuzzleExists reports a row.
    super.onSaveInstanceState(outState);
    /* Retain the application state */
    CryptoApp.saveStateFromPuzzle(outState);
    saveState(outState);
    savePuzzle();
    
  }
  
  /**
   * Keys written here must match those read in restoreState.
   */
  private void saveState(Bundle outState) {
    
    outState.putInt("port", MAX_PORT);
    outState.putInt("land", MAX_LAND);
    outState.putInt("size", TEXT_SIZE);
    outState.putInt("width", WIDTH);
    
    outState.putInt("curpos", currentPosition);
    outState.putInt("maxlen", maxLength);
    outState.putInt("score", score);
    outState.putInt("posscore", possibleScore);
    outState.putInt("attempts", attempts);
    outState.putInt("hints", numHints);
    
    outState.putInt("quote", nextQuote);
    outState.putInt("person", nextPerson);
    outState.putInt("place", nextPlace);
    outState.putInt("thing", nextThing);

    outState.putInt("right", countRight);
    outState.putInt("wrong", countWrong);
    
    outState.putLong("start", startTime);
    outState.putLong("elapsed", elapsedTime);
    outState.putLong("offset", timeOffset);
    
  }
  
  /**
   * A missing key reads as 0 or 0L through the Bundle defaults.
   */
  private void restoreState(Bundle bundle) {
    MAX_PORT = bundle.getInt("port");
    MAX_LAND = bundle.getInt("land");
    TEXT_SIZE = bundle.getInt("size");
    WIDTH = bundle.getInt("width");
    
    currentPosition = bundle.getInt("curpos");
    maxLength = bundle.getInt("maxlen");
    
    score = bundle.getInt("score");
    possibleScore = bundle.getInt("posscore");
    attempts = bundle.getInt("attempts");
    numHints = bundle.getInt("hints");
    
    nextQuote = bundle.getInt("quote");
    nextPerson = bundle.getInt("person");
    nextPlace = bundle.getInt("place");
    nextThing = bundle.getInt("thing");
    
    countRight = bundle.getInt("right");
    countWrong = bundle.getInt("wrong");
    startTime = bundle.getLong("start");
    elapsedTime = bundle.getLong("elapsed");
    timeOffset = bundle.getLong("offset");
    
  }
  
   private EditText currentField = null;
  
   @Override
   public void onClick(View v) {
     // Control buttons first flush the focused field, so an emptied entry gets its blank state
     // before the action runs.
     int id = v.getId();
    
     /* Hint/Solve/Close is special */
     if (id == R.id.button_hint
         || id == R.id.button_solve
         || id == R.id.button_close
         || id == R.id.button_check
         || id == R.id.button_new
         ) {
       if (currentField != null) {
         /* Force cleanup on current field */
         clearField(currentField);
       }
     }
     
     switch ( id ) {
       case R.id.button_close:
         onButtonClose();
         return;
       case R.id.button_hint:
         doHint();
         return;
       case R.id.button_solve:
         // showDialog builds this dialog through onCreateDialog the first time and reuses it
         // afterwards.
         showDialog(DIALOG_SOLVE);
         return;
       case R.id.button_check:
         // Level 4 grades the whole puzzle at once; lower levels grade individual entries.
         if (CryptoApp.difficultyLevel == 4) {
           doExpertCheck();
         }
         else {
           doCheck();
         }
         return;
       case R.id.button_new:
         // Keys are re-enabled and calc_done cleared before either path; two-player mode hands off
         // to the TwoPlayer activity and finishes this one.
         resetKeyboardState();
         CryptoApp.calc_done = false;
         // In trial mode with the one category checked here, the upgrade dialog is shown and the
         // code below still runs.
         if (CryptoApp.TRIAL && CryptoApp.selectedCategory.equals("Quotes - Mark Twain")) {
           showDialog(DIALOG_UPGRADE);
         }
         if (CryptoApp.two_player == true) {
           CryptoApp.getDB().clearSavedData();
           final Intent items = new Intent().setClass( this, TwoPlayer.class );
           startActivity( items );
           finish();
         }
         else {
           newGame();
         }
         return;
       case R.id.button_hide:
         // Moving focus to the puzzle root and hiding the keyboard lets the whole grid be seen.
         findViewById(R.id.puzzle).requestFocus();
         findViewById(R.id.keyboard).setVisibility(View.GONE);
         return;
     }
     
     // Ignore key clicks if no focused field or it is disabled
     if (currentField == null || currentField.isEnabled() == false) {
       return;
     }

     // Delete empties the field, spreads the empty value through Letter.propagate, then clearField
     // gives it the blank look.
     if (id == R.id.button_del) {
       currentField.setText("");
       doPropagate();
       clearField(currentField);
       return;
     }
     
     
     // The button label is the typed letter and is compared with the letter's current value, so
     // pressing the letter already shown does nothing.
     String ch = ((Button) v).getText().toString();
     Letter l = Letter.getLetter(currentField);
     char [] val = { l.getValue() };
     String cur = new String(val);
     boolean correct = false;
     
     if (ch.equals(cur) == false) {
       char[] key = { l.getKey() };
       String keyStr = new String(key);
       // Levels 1 and 2 grade each keystroke against the plaintext key and call doCheck at once;
       // levels 3 and up leave grading to the Check button. Example: a correct press at level 2
       // raises countRight, which doCheck turns into 20 points.
       if (CryptoApp.difficultyLevel < 3) {
         if (ch.equals(keyStr) == true){
           correct = true;
           countRight++;
         }
         else {
           countWrong++;
         }
       }
       
       currentField.setText(ch);
       doPropagate();
       if (CryptoApp.difficultyLevel < 3) {
         doCheck();
       }
       
       // At levels 1 and 2 the cursor moves on only after a correct press, so a wrong letter stays
       // selected for another try; higher levels always move on.
       if ((correct == true && CryptoApp.difficultyLevel < 3) ||
           CryptoApp.difficultyLevel >= 3) {
         moveToNextField();
       }
     }
  }

  @Override
  public void onBackPressed() {
    // Back takes the same path as the Close button.
    onButtonClose();
  }
   
  /**
   * A solved puzzle advances the category, clears the save and leaves; an unsolved one asks
   * through the close dialog, which offers Quit, No and Save & Quit. Trial mode on the checked
   * category shows the upgrade dialog instead.
   */
  private void onButtonClose() {
    if (Letter.isSolved() == true) {
      incrementCategory();
      CryptoApp.two_player = false;
      CryptoApp.getDB().clearSavedData();
      
      if (CryptoApp.TRIAL && CryptoApp.selectedCategory.equals("Quotes - Mark Twain")) {
        showDialog(DIALOG_UPGRADE);
      }
      else {
        finish();
      }
    }
    else {
      if (CryptoApp.TRIAL && CryptoApp.selectedCategory.equals("Quotes - Mark Twain")) {
        showDialog(DIALOG_UPGRADE);
      }
      else {
        showDialog(DIALOG_CLOSE);
      }
    }
  }
  
  private void calcBonus() {
    
    // Find the time bonus
    // Levels 2 and 3 give up to 100 extra points if under five minutes
    // Level 4 gives up to 500 extra points if under five minutes
    // Scale from the 5 minutes cutoff
    double maxBonus = 0;
    
    if (CryptoApp.difficultyLevel == 2 ||
        CryptoApp.difficultyLevel == 3) {
      maxBonus = 100.0;
    }
    else if (CryptoApp.difficultyLevel == 4) {
      maxBonus = 500.0;
    }
    // Example: level 2 finished in 120 s earns (1 - 120/300) * 100 = 60 points; level 4 at the
    // same time earns 300. At 300 s or more, or at level 1, no bonus is added.
    if (elapsedTime < 300 && CryptoApp.difficultyLevel > 1) {
      double bonus = (1.0 - ((double)elapsedTime / 300.0)) * maxBonus;
      score += (int) bonus;
      updateScores();
    
      doToast(String.format("Time Bonus: %d", (int)bonus));
    }
    
  }
  
  private void updateSavedScore() {
    // Only update for single player games
    if (CryptoApp.two_player == false) {
      // Adds this game's score to the stored total, floors it at 0 and derives a rating of one
      // step per 5000 points capped at 10. Example: 12 400 gives rating 2; 60 000 gives 12, capped
      // to 10.
      int savedScore = CryptoApp.getDB().getScore();
      savedScore += score;
      if (savedScore < 0) {
        savedScore = 0;
      }
      int rating = savedScore / (5000);
      if (rating > 10) {
        rating = 10; /* Cap the rating */
      }
      CryptoApp.getDB().updateScore(rating, savedScore);
    }
  }
  
  /**
   * Static so dialog handlers and other screens can advance the category. Example: maxLength 40
   * and position 39 becomes 40 and wraps to 0; trial mode always resets to 0. The new position is
   * stored per category in the database.
   */
  static public void incrementCategory() {
    // Go to the next item if there is one
    if (CryptoApp.two_player == false) {
      currentPosition++;
      if (CryptoApp.TRIAL == true || currentPosition >= maxLength) { /* Reset next request after each puzzle if trial: only one puzzle */
        currentPosition = 0; /* Index of first item */
      }
      CryptoApp.getDB().incrementCategory(CryptoApp.selectedCategory, currentPosition);
    }
  }
  
  /**
   * Each Letter becomes a cipher TextView with its EditText placed BELOW it; cells chain left to
   * right with RIGHT_OF, and a new row is placed BELOW the last EditText of the previous row. View
   * ids start at 1 and each letter takes two consecutive ids.
   */
  protected void doLayout() {
    RelativeLayout r;
    Letter l;
    int i;
    
    Resources res = getResources();    
    // Input type forces capitals and no suggestions, and the shared filters limit each field to
    // one uppercase character.
    final int cryptview = android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    
    findViewById(R.id.rotate_mesg).setVisibility(View.GONE);
    
    EditText e;
    TextView t;
    if (CryptoApp.two_player == false) {
      ((TextView) findViewById(R.id.category)).setText(CryptoApp.selectedCategory);
    }
    else {
      ((TextView) findViewById(R.id.category)).setText("Custom Message");
    }
    
    r = (RelativeLayout) findViewById(R.id.puzzle_area);
    
    InputFilter [] filters = new InputFilter [] 
               { 
                 new InputFilter.AllCaps(),
               new InputFilter.LengthFilter(1)
               };
    e = null;
    TextView prev = null;
    EditText below = null;
    boolean longword = false;
    int id = 1;
    
    final DisplayMetrics metrics = new DisplayMetrics(); 
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    final int max_line_pixels = metrics.widthPixels;
    
    // Cell width is TEXT_SIZE in dp scaled to pixels plus 2. Example: TEXT_SIZE 36 at
    // scaledDensity 2.0 gives 74 px, and a 1080 px wide screen fits 1080 / 74 = 14 cells per row.
    WIDTH =  (int)(TEXT_SIZE * metrics.scaledDensity) + 2;
    
    final int max_line = max_line_pixels / WIDTH; 
    // eol_count counts the cells still free on the current row.
    int eol_count = max_line;
    int len = Letter.length();
    
    for (i = 0; i < len; ++i) {
      l = Letter.get(i);
      // nextSpace is the number of cells from i up to the next space, or to the end. Example with
      // "AB CD": at i = 0 it is 2; at the space, i = 2, it starts at 3 and the decrement below
      // makes it 2, the length of the following word.
      int nextSpace = len-i;
      for (int n = i + 1; n < len; n++)
      {
        if (Letter.get(n).getCrypt() == ' ') 
        {
          nextSpace = n-i;
          break;
        }
      }
      if (l.getCrypt() == ' ') --nextSpace;
      // A word longer than a whole row cannot fit anywhere, so longword suppresses row breaks
      // until the next mid-row space, and in portrait a rotate hint is shown.
      if (!longword && nextSpace > eol_count && nextSpace > max_line) 
      {
        longword = true;
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
        {
          findViewById(R.id.rotate_mesg).setVisibility(View.VISIBLE);
          ((TextView) findViewById(R.id.rotate_mesg)).setText("Rotate screen to avoid word wrap ");
        }
      }
      // A word that does not fit the rest of this row starts a new row under the last EditText.
      if (!longword && (nextSpace > eol_count && e != null))
      {
        eol_count = max_line;
        below = e;
        prev = null;
      }
      t = new TextView(this);
      t.setId(id);
      ++id;
      t.setText(Character.toString(l.getCrypt()));
      t.setTextColor(Color.BLACK);
      t.setWidth( WIDTH);
      t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
      t.setGravity(Gravity.CENTER_HORIZONTAL);
      t.setPadding(5, 10, 5, 0);
      t.setVisibility(View.VISIBLE);
      
      LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      if (below != null)
      {
        layout.addRule(RelativeLayout.BELOW, below.getId());
      }
      if (prev != null)
      {
        layout.addRule(RelativeLayout.RIGHT_OF, prev.getId());
      }
      r.addView(t, layout);
      
      e = new EditText(this);
      l.setEdit(e);
      e.setId( id);
      ++id;
      e.setFilters(filters);
      e.setTextColor(Color.BLACK);
      e.setInputType(cryptview);
      e.setWidth( WIDTH);
      e.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
      e.setGravity(Gravity.CENTER_HORIZONTAL);
      e.setVisibility(View.VISIBLE);
      e.setOnFocusChangeListener(this);
      e.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_view));
      
      // Entries are filled in only while rebuilding from a database restore.
      if (CryptoApp.restorePuzzle == true) {
        String str = l.getDisplayedText();
        if (str != null) {
          e.setText(str);
        }
      }
      
      // Solved letters get a disabled field, so onClick ignores keystrokes for them.
      if (l.getState() == true) {
        e.setEnabled(false);
      }
      e.setPadding(5, 0, 5, 0);

      layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layout.addRule(RelativeLayout.BELOW, t.getId());
      if (prev != null)
        layout.addRule(RelativeLayout.RIGHT_OF, prev.getId());

      // A space at the start of a row is hidden with GONE and eol_count is raised to cancel the
      // decrement below, so it takes no cell; a mid-row space keeps its cell but shows no edit
      // box.
      if (l.getCrypt() == ' ') {
        if (null == prev)
        {
          ++eol_count;
          t.setVisibility(View.GONE);
          e.setVisibility(View.GONE);
        }
        else
        {
          longword = false;
          e.setVisibility(View.INVISIBLE);
        }
      }
      else if (l.isWhitespace()){
        e.setText(Character.toString(l.getCrypt()));
        e.setEnabled(false);
      }
      r.addView(e, layout);
      
      l.setBackground(res);

      prev = t;
      --eol_count;
      // A full row resets the count and anchors the next row under this EditText.
      if (0 == eol_count) {
        eol_count = max_line;
        below = e;
        prev = null;
      }
      
    }
    
    // Hint and Solve appear only at level 1, Check only at level 3 and above, and a solved puzzle
    // shows only New. With no hints left Hint becomes INVISIBLE, keeping its space.
    findViewById(R.id.button_new).setVisibility(View.GONE);
    if (CryptoApp.difficultyLevel > 1) {
      findViewById(R.id.button_hint).setVisibility(View.GONE);
      findViewById(R.id.button_solve).setVisibility(View.GONE);
    }
    else {
      findViewById(R.id.button_hint).setVisibility(View.VISIBLE);
      findViewById(R.id.button_solve).setVisibility(View.VISIBLE);
    }
    if (CryptoApp.difficultyLevel < 3) {
      findViewById(R.id.button_check).setVisibility(View.GONE);
    }
    else {
      findViewById(R.id.button_check).setVisibility(View.VISIBLE);
    }
    if (Letter.isSolved() == true) {
      findViewById(R.id.button_hint).setVisibility(View.GONE);
      findViewById(R.id.button_solve).setVisibility(View.GONE);
      findViewById(R.id.button_check).setVisibility(View.GONE);
      findViewById(R.id.button_new).setVisibility(View.VISIBLE);
    }
    if (numHints == 0) {
      findViewById(R.id.button_hint).setVisibility(View.INVISIBLE);
    }

    // The levels array is indexed by difficultyLevel - 1, so level 1 reads the first entry.
    String [] array = getResources().getStringArray( R.array.levels);
    ((TextView)findViewById( R.id.diff_level)).setText( array[CryptoApp.difficultyLevel-1]);

    updateScores();
    
  }
  
  private void updateScores() {
    ((TextView) findViewById( R.id.puzz_score)).setText(Integer.toString(score));
    ((TextView) findViewById( R.id.puzz_unique)).setText(Integer.toString(possibleScore));
  }
   
   /**
    * On focus loss levels above 2 propagate the entry, while lower levels, which already
    * propagated on the keystroke, only blank-mark an empty field. On focus gain the caret goes to
    * the end and the field becomes the keyboard's target.
    */
   public void onFocusChange(View v, boolean hasFocus) {
    
    final EditText e = (EditText) v;
    
    if (Letter.isSolved() == false) {
      findViewById(R.id.keyboard).setVisibility(View.VISIBLE);
    }
    
    if (hasFocus == false) {
      if (CryptoApp.difficultyLevel > 2) {
        doPropagate();
      }
      else {
        clearField(e);
      }
      e.setHint("");
      currentField = null;
    }
    else {
      // Move cursor to end of string
      e.setSelection(e.getText().toString().length());
      currentField = e;
    }
  }
  
  /**
   * Only empty fields change: the Letter is marked blank and the background is multiplied with the
   * BLANK colour.
   */
  private void clearField(EditText e) {
    String s = e.getText().toString();
    if (s.length() == 0) {
      Letter.setBlank(e);
      e.getBackground().setColorFilter(getResources().getColor(R.color.BLANK), PorterDuff.Mode.MULTIPLY);
      e.invalidate();
    }
  }
  
  private void doHint() {
    int len = Letter.length();
    int unsolved = Letter.getUnsolved();
    Letter l;
    Random random = new Random();
    
    // idx counts only unsolved non-whitespace letters, so the loop stops at the idx-th such
    // letter; for example idx 2 reveals the third unsolved letter in reading order.
    int idx = random.nextInt(unsolved);
    int j = 0;
    for (int i = 0; i < len; ++i) {
      l = Letter.get(i);
      if (l.getState() == false && l.isWhitespace() == false) {
        if (j == idx) {
          l.setHinted();
          l.setSolved(getResources());
          disableKeyboardLetter(l.getValue());
          break;
        }
        ++j;
      }
    }
    // Each hint costs 30 points, but only level 1 counts down the number of hints left.
    score -= 30;
    updateScores();
    
    if (Letter.isSolved() == true) {
      doToast("Puzzle Completed");
      puzzDone();
    }
    
    if (CryptoApp.difficultyLevel == 1) {
      numHints--;
      if (numHints <= 0) {
        findViewById(R.id.button_hint).setVisibility(View.INVISIBLE);
      }
    }
    
  }
  
  /**
   * Grades each entered, unsolved letter: correct ones are queued to blink, solved and their key
   * disabled; wrong ones are marked. Letters already dirty are skipped, then all dirty flags are
   * cleared. Score changes by countRight*10*level - countWrong*10, so at level 3 with 4 right and
   * 1 wrong it rises by 110.
   */
  private void doCheck() {
    if(Letter.isSolved() == true) {
      return;
    }
    int len = Letter.length();
    Letter l;
    boolean attempted = false;
    Resources res = getResources();
    
    for (int i = 0; i < len; ++i) {
      l = Letter.get(i);
      char c = l.getValue();
      if ( l.getState() == false  && 
          c != 0 )
      {
        if (l.getDirty() == true)
        {
          continue;
        }
        attempted = true;
        if (c == l.getKey()){
          populateBlinkList(c);
          l.setCorrect();
          l.setSolved(res);
          disableKeyboardLetter(c);
          if (CryptoApp.difficultyLevel >= 3) {
            countRight++;
          }
        }
        else {
          l.setWrong();
          l.setIncorrect(res);
          l.setBackground(res);
          if (CryptoApp.difficultyLevel >= 3) {
            countWrong++;
          }
        }
      }
    }
    
    /* Clear the dirty bits */
    Letter.clearAllDirty();

    // attempts counts only checks that graded at least one letter.
    if (attempted == true)
    {
      ++attempts;
    }
    
    score += countRight*10*CryptoApp.difficultyLevel - countWrong*10;
    updateScores();
    
    // A finished puzzle ends the game with the done blink; otherwise correct letters blink.
    // Zeroing the counts keeps the next check from counting them again.
    if (Letter.isSolved() == true) {
      puzzDone();
      blinkHandler.startBlinkDone();
    }
    else if (countRight > 0) {
      blinkHandler.startBlinkCorrect();
    }
    countRight = 0;
    countWrong = 0;
    
  }
  
  /**
   * Disables keys for letters already solved, using getKey() - 'A', so keys must be uppercase A to
   * Z.
   */
  private void restoreKeyboardState() {
    Letter l;
    int len = Letter.length();
    for (int i = 0; i < len; ++i) {
      l = Letter.get(i);
      if (l.getState() == true) {
        char c = l.getKey();
        keyEnabledState[c-'A'] = false;
      }
    }
  }
  
  /**
   * Updates both the button and the static array so the disabled state survives recreation.
   */
  private void disableKeyboardLetter(char c) {
    findViewById(keys[c-'A']).setEnabled(false);
    keyEnabledState[c-'A'] = false;
  }

  private void initKeyboardState() {
    for (int i = 0; i < keys.length; ++i) {
      findViewById(keys[i]).setEnabled(keyEnabledState[i]);
    }
  }
  
  /**
   * Only resets the array; the buttons take the values later through initKeyboardState.
   */
  static public void resetKeyEnabledArray() {
    for(int i = 0; i < keyEnabledState.length; i++) {
      keyEnabledState[i] = true;
    }
  }
  
  /**
   * Resets both the array and the live buttons.
   */
  private void resetKeyboardState() {
    for (int i = 0; i < keys.length; ++i) {
      keyEnabledState[i] = true;
      findViewById(keys[i]).setEnabled(true); 
    }
  }

  /**
   * Searches forward from the focused field for the first non-whitespace letter that is empty or
   * marked WRONG, then wraps to scan from the start up to the focused field. Example: with six
   * fields, focus on 3 and only field 1 empty, the second pass finds it. No match leaves focus
   * where it is.
   */
  private void moveToNextField() {
    Letter l;
    int len = Letter.length();
    boolean found = false;
    int idx = -1;
    
    if (currentField == null) {
      return;
    }
    for (int j = 0; j < len; ++j) {
      l = Letter.get(j);
      EditText ee = l.getEdit();
      int slen = ee.getText().toString().length();
      if (ee == currentField) {
        idx = j;
      }
      else if (idx != -1 && l.isWhitespace() == false && (slen == 0 || l.getBg() == Letter.WRONG)) {
        currentField = l.getEdit();
        found = true;
        break;
      }
      
    }
    /* If wrapped around to beginning */
    if (found == false && idx != -1) {
      for (int k = 0; k < idx; ++k) {
        l = Letter.get(k);
        EditText ee = l.getEdit();
        int slen = ee.getText().toString().length();
        if (l.isWhitespace() == false && (slen == 0 || l.getBg() == Letter.WRONG))
        {
          currentField = l.getEdit();
          found = true;
          break;
        }
      }
    }
    if (found == true) {
      currentField.requestFocus();
    }
  }
  
  /**
   * Scans every letter, not only those for c, adding each unsolved letter whose value equals its
   * key; contains() keeps an EditText from being queued twice.
   */
  private void populateBlinkList(char c) {
    // For accurate count, count ALL occurrences of valid key
    int len = Letter.length();
    for (int i = 0; i < len; ++i) {
      Letter l = Letter.get(i);
      if (l.getValue() == l.getKey()) {
        if (blinkHandler.blinkList.contains(l.getEdit()) == false) {
          if (l.getState() == false) {
            blinkHandler.blinkList.add(l.getEdit());
          }
        }
      }
    }
  }
  
  /**
   * Grades the whole puzzle at once. Every non-whitespace letter not already dirty counts as
   * possible and calls setSameDirty; a correct value counts right, a wrong non-empty value counts
   * wrong, and an empty one counts neither.
   */
  private void doExpertCheck() {
    
    if (Letter.isSolved() == true) {
      return;
    }

    Letter l;
    int len = Letter.length();
    boolean attempted = false;
    int solvedCnt = 0;
    int possCnt = 0;
    Resources res = getResources();
    int i;
    
    for (i = 0; i < len; ++i) {
      l = Letter.get(i);
      char c = l.getValue();
      if (l.getWhitespace() == false) {
        if (l.getDirty() == true)
        {
          continue;
        }
        ++possCnt;
        l.setSameDirty();
        if (c == l.getKey()) {
          attempted = true;
          solvedCnt++;
          countRight++;
        }
        else if (c != 0) {
          attempted = true;
          countWrong++;
        }
      }
    }
    
    /* Clear the dirty bits */
    Letter.clearAllDirty();
    
    if (attempted == true)
    {
      ++attempts;
    }
    
    // When every counted letter is right, all remaining letters are solved and score becomes
    // possibleScore - countWrong*10. Otherwise the toast gives the gap, for example possCnt 20 and
    // solvedCnt 17 shows "3 Incorrect", and score is recomputed from this pass.
    if (solvedCnt == possCnt) {
      for (i = 0; i < len; ++i) {
        l = Letter.get(i);
        if (l.getWhitespace() == false) {
          if (l.getState() == false) {
            l.setCorrect();
            l.setSolved(res);
          }
        }
      }
      
      if (Letter.isSolved() == true) {
        // Reset score
        score = possibleScore - countWrong*10;
        updateScores();
        puzzDone();
        blinkHandler.startBlinkDone();
      }
    }
    else {
      // Puzzle is incomplete
      doToast(String.format("%d Incorrect - Keep Trying", possCnt - solvedCnt));
      // Keep score but update
      score = countRight*10*CryptoApp.difficultyLevel - countWrong*10;
      updateScores();
    }
    countRight = 0;
  }
  
  /**
   * Spreads the focused field's entry through Letter.propagate; without a focused field nothing
   * happens.
   */
  private void doPropagate() {
    if (currentField != null) {
      Resources res = getResources();
      Letter.propagate(currentField, res);
    }
  }

  /**
   * Reveals every unsolved letter as hinted, sets score to 0 and ends through puzzDone, so the
   * stored result records 0.
   */
  private void doSolve() {
    Letter l;
    int len = Letter.length();
    for (int i = 0; i < len; ++i) {
      l = Letter.get(i);
      if (l.getState() == false) {
        l.setHinted();
        l.setSolved( getResources());
      }
    }
    countRight = 0;
    countWrong = 0;
    
    score = 0;
    updateScores();
    puzzDone();
    doToast("Puzzle Completed");
    
  }
  
  protected void createPuzzle() {
    
    char [] input;
    String puzzle;
    countRight = 0;
    countWrong = 0;
    
    if (CryptoApp.two_player == true) {
      /* Get puzzle from intent */
      puzzle = CryptoApp.getPuzzle();
    }
    else {
      /* Get puzzle from user selection */
      puzzle = getPuzzle();
    }
    // Uppercasing makes the plaintext match the A to Z keyboard labels and keys indexing.
    puzzle = puzzle.toUpperCase();
    
    boolean done;
    char [] computer;
    int bailout = 0;
    
    /* Re-encrypt until the cipher text contains no bad words */
    /* Bailout in case no clean key is found */
    do {
      Translate.createKey();
      computer = Translate.encrypt(puzzle);
      String str = new String(computer);
      done = false;
      if (str.contains("SHIT")) {
        continue;
      }
      if (str.contains("FUCK")) {
        continue;
      }
      if (str.contains("CUNT")) {
        continue;
      }
      if (str.contains("DAMN")) {
        continue;
      }
      if (str.contains("PENIS")) {
        continue;
      }
      if (str.contains("BOOB")) {
        continue;
      }
      if (str.contains("BREAST")) {
        continue;
      }
      if (str.contains("VAGINA")) {
        continue;
      }
      if (str.contains("ASSHOLE")) {
        continue;
      }
      if (str.contains("CORNHOLE")) {
        continue;
      }
      if (str.contains("ASS")) {
        continue;
      }
      if (str.contains("IDIOT")) {
        continue;
      }
      if (str.contains("JERK")) {
        continue;
      }
      if (str.contains("MURDER")) {
        continue;
      }
      if (str.contains("PUSSY")) {
        continue;
      }
      if (str.contains("BLOWJOB")) {
        continue;
      }
      if (str.contains("DICK")) {
        continue;
      }
      if (str.contains("SEX")) {
        continue;
      }
      if (str.contains("COCK")) {
        continue;
      }
      if (str.contains("SHAG")) {
        continue;
      }
      if (str.contains("SUCK")) {
        continue;
      }
      if (str.contains("KILL")) {
        continue;
      }
      if (str.contains("ANAL")) {
        continue;
      }
      if (str.contains("TIT")) {
        continue;
      }
      if (str.contains("CRAP")) {
        continue;
      }
      done = true;
    } while((++bailout <= 50) && (done == false));
    
    // Rebuilds the Letter list, pairing each plaintext character with the cipher character at the
    // same index.
    Letter.clear();  
    
    input = puzzle.toCharArray();
    
    for (int i = 0; i < input.length; ++i) {
      Letter l = new Letter(input[i], computer[i]);
      Letter.add(l);
    }
    
    score = 0;
    attempts = 0;
    numHints = 3;
    // Example: 12 unique letters at level 3 give 12 * 3 * 10 = 360, matching the 10 * level points
    // doCheck awards per correct letter.
    possibleScore  = (Letter.getUniqueCount()) * CryptoApp.difficultyLevel*10; 
  }
  
  private void initTime() 
  {
    // A restored game keeps the timeOffset loaded from the database, so elapsed time continues; a
    // fresh game starts at zero.
    if (CryptoApp.restorePuzzle == false) {
      timeOffset = 0;
    }
    startTime = new Date().getTime();
    elapsedTime = 0;
  }
  
  /**
   * Picks a store intent from CryptoApp.MARKET; when no case matches, nothing is launched.
   */
  private void onUpgrade() {
    /* Link to order full version */
    Intent intent = null;
    if (CryptoApp.MARKET == CryptoApp.GOOG) {
      Uri uri = Uri.parse("market://details?id=com.lorlavex.cryptogram");
      intent = new Intent(Intent.ACTION_VIEW, uri);
    }
    else if (CryptoApp.MARKET == CryptoApp.AMZN) {
      Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.lorlavex.cryptogram");
      intent = new Intent(Intent.ACTION_VIEW, uri);
    }
    else if (CryptoApp.MARKET == CryptoApp.BN) {
      intent = new Intent();
      intent.setAction("com.bn.sdk.shop.details");
      intent.putExtra("product_details_ean", "2940043873552");
    }
    
    if (intent != null) {
      startActivity(intent);
    }
  }
  
  /**
   * Ids passed to showDialog and handled in onCreateDialog.
   */
  private final int DIALOG_CLOSE = 1;
  private final int DIALOG_SOLVE = 2;
  public final int DIALOG_UPGRADE = 99;
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // Unknown ids fall through and return null. Quit clears the save and advances the category;
    // Save & Quit keeps the position so the same puzzle resumes; both upgrade buttons finish the
    // screen.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog alert = null;
    
    switch(id) {
      case DIALOG_CLOSE:
        builder.setMessage("Are you sure you want to quit?")
               .setCancelable(false)
               .setTitle("Quit Puzzle")
               .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        CryptoApp.getDB().clearSavedData();
                        incrementCategory();
                        CryptoApp.two_player = false;
                        CryptoPuzzle.this.finish();
                      }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                      }
               })
               .setNeutralButton("Save & Quit", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                   savePuzzle();
                   CryptoApp.two_player = false;
                   CryptoPuzzle.this.finish();
                 }
               });

        alert = builder.create();
        break;
      case DIALOG_SOLVE:
        builder.setMessage("Do you give up and want to see the solution?")
               .setCancelable(false)
               .setTitle("Solve Puzzle")
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        doSolve();
                      }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                      }
               });
        alert = builder.create();
        break;
      case DIALOG_UPGRADE:
        builder.setMessage(getResources().getString(R.string.upgrade1))
               .setCancelable(false)
               .setTitle("Upgrade to Full Version")
               .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                   onUpgrade();
                   dialog.cancel();
                   CryptoPuzzle.this.finish();
                 }
               })
               .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                   dialog.cancel();
                   CryptoPuzzle.this.finish();
                 }
               });
        alert = builder.create();
        break;
    }
    
    return alert;
  }
  
  private String getPuzzle() {
    
    // The first four category entries are random groups and the rest map to switch cases by index
    // - 4. Example: the entry at index 7 gives case 3. A name not found leaves category at 0, the
    // first random group.
    String [] cat = getResources().getStringArray(R.array.categories);
    int length = cat.length;
    String puzzle;
    int category = 0;
    
    // Find the selected puzzle category
    for (int i = 0; i < length; ++i) {
      if (CryptoApp.selectedCategory.equals(cat[i])) {
        category = i;
        break;
      }
    }
    if (randomCategoryId == -1 && category < 4) { // Empty random starts at First to match puzzle select
      randomCategoryId = category;
    }
    else if (randomCategoryId != -1) { // Keep same category until reset
      category = randomCategoryId;
    }
    
    // Check the random categories
    if (category == 0) {
      if (CryptoApp.TRIAL == true) {
        category = randQuote2[nextQuote];
        nextQuote++;
        if (nextQuote >= randQuote2.length) {
          nextQuote = 0;
        }
      }
      else {
        category = randQuote[nextQuote];
        nextQuote++;
        if (nextQuote >= randQuote.length) {
          nextQuote = 0;
        }
      }
    }
    else if (category == 1) {
      category = randPerson[nextPerson];
      nextPerson++;
      if (nextPerson >= randPerson.length) {
        nextPerson = 0;
      }
    }
    else if (category == 2) {
      category = randPlace[nextPlace];
      nextPlace++;
      if (nextPlace >= randPlace.length) {
        nextPlace = 0;
      }
    }
    else if (category == 3) {
      category = randThing[nextThing];
      nextThing++;
      if (nextThing >= randThing.length) {
        nextThing = 0;
      }
    }
    else {
      category = category - 4; /* For first four random */
    }
    
    // Save the actual category for display if random
    CryptoApp.selectedCategory = cat[category+4];
    
    int id = 0;
    switch (category) {
      case 0:
        id = R.array.amer_authors; break;
      case 1:
        id = R.array.artists; break;
      case 2:
        id = R.array.book_author; break;
      case 3:
        id = R.array.plants; break;
      case 4:
        id = R.array.british_authors; break;
      case 5:
        id = R.array.gardens; break;
      case 6:
        id = R.array.inventors; break;
      case 7:
        id = R.array.proverbs; break;
      case 8:
        id = R.array.aesop; break;
      case 9:
        id = R.array.anonymous; break;
      case 10:
        id = R.array.assorted; break;
      case 11:
        id = R.array.buddha; break;
      case 12:
        id = R.array.churchill; break;
      case 13:
        id = R.array.dickens; break;
      case 14:
        id = R.array.einstein; break;
      case 15:
        id = R.array.emerson; break;
      case 16:
        id = R.array.lincoln; break;
      case 17:
        id = R.array.mark_twain; break;
      case 18:
        id = R.array.oscar_wilde; break;
      case 19:
        id = R.array.shaw; break;
      case 20:
        id = R.array.thoreau; break;
      case 21:
        id = R.array.shakespeare; break;
      case 22:
        id = R.array.shake_plays; break;
      case 23:
        id = R.array.presidents; break;
      case 24:
        id = R.array.state_capitals; break;
      case 25:
        id = R.array.world_capitals; break;
    }
    
    // The position is stored per real category in the database and indexes the string array
    // directly.
    currentPosition = CryptoApp.getDB().getCurrent(CryptoApp.selectedCategory); /* Retrieve last position */
    String [] array = getResources().getStringArray(id);
    maxLength = array.length; /* Save the max length */
    puzzle = array[currentPosition];
    return puzzle;
    
  }
  
  private void puzzDone() {
    
    // Seconds since the last resume plus the saved offset; the bonus is applied before the saved
    // total and the result row, so both include it.
    elapsedTime = (int)(new Date().getTime() - startTime) / 1000 + timeOffset;
    findViewById(R.id.button_hint).setVisibility(View.GONE);
    findViewById(R.id.button_solve).setVisibility(View.GONE);
    findViewById(R.id.button_check).setVisibility(View.GONE);
    findViewById(R.id.button_new).setVisibility(View.VISIBLE);
    Button cls = (Button) findViewById(R.id.button_close);
    cls.setText("Back");
    findViewById(R.id.keyboard).setVisibility(View.GONE);
    
    calcBonus();
    updateSavedScore();
    
    saveScore();
    
  }
  
  /**
   * Single-player results only. Example: 3725 s formats as " 1:02:05", the hours padded with a
   * space to width 2; score is stored both as a number and as text.
   */
  private void saveScore() {
    if (CryptoApp.two_player == false) {
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      ContentValues values = new ContentValues();
      values.put("date", df.format(new Date()));
      values.put("value", Integer.valueOf(score));
      values.put("score", String.format("%d",score));
      values.put("attempts", Integer.valueOf(attempts));
      values.put("elapsed_time", String.format("%2d:%02d:%02d", elapsedTime/3600, elapsedTime/60%60, elapsedTime%60));
      CryptoApp.getDB().insertResult(values);
    }
  }
  
  
  /**
   * Shows a short centred toast built from the toast_layout resource.
   */
  private void doToast(String msg)
  {
    LayoutInflater inflater = getLayoutInflater();
    View layout = inflater.inflate(R.layout.toast_layout,
                                   (ViewGroup) findViewById(R.id.toast_layout_root));

    TextView text = (TextView) layout.findViewById(R.id.text);
    text.setText(msg);

    Toast toast = new Toast(getApplicationContext());
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.setView(layout);
    toast.show();
    
  }
  
  /**
   * In one transaction the old rows are cleared, Letter.save writes the letters and one puzzle row
   * is stored. time_offset holds total elapsed seconds, which restorePuzzle loads into timeOffset
   * so the clock resumes.
   */
  protected void savePuzzle() {

    elapsedTime = (int)(new Date().getTime() - startTime) / 1000 + timeOffset;
    
    CryptoApp.getDB().db.beginTransaction();
    CryptoApp.getDB().clearSavedData();
    Letter.save();
    ContentValues values = new ContentValues();
    values.put("level",  Integer.valueOf(CryptoApp.difficultyLevel));
    if (CryptoApp.two_player == true) {
      values.put("two_player", Integer.valueOf(1));
    }
    else {
      values.put("two_player", Integer.valueOf(0));
    }
    values.put("category", CryptoApp.selectedCategory);
    values.put("score", Integer.valueOf(score));
    values.put("possible_score", Integer.valueOf(possibleScore));
    values.put("current_position", Integer.valueOf(currentPosition));
    values.put("max_length", Integer.valueOf(maxLength));
    values.put("time_offset", Long.valueOf(elapsedTime));
    values.put("attempts", Integer.valueOf(attempts));
    values.put("num_hints", Integer.valueOf(numHints));
    values.put("right", Integer.valueOf(countRight));
    values.put("wrong", Integer.valueOf(countWrong));
    CryptoApp.getDB().savePuzzle(values);
    CryptoApp.getDB().db.setTransactionSuccessful();
    CryptoApp.getDB().db.endTransaction();
    
  }
  
  /**
   * Static so other screens can reload a saved game. Cursor columns are read by position, so their
   * order must match the saved tables; the rows are deleted after reading, so a save is loaded
   * once.
   */
  static public void restorePuzzle() {
    
    Letter l;
    Cursor c = 
    CryptoApp.getDB().getSavedLetter();
    int len = c.getCount();
    Letter.clear();
    c.moveToFirst();
    for (int i = 0; i < len; ++i) {
      l = new Letter(c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getString(5));
      Letter.add(l);
      c.moveToNext();
    }
    c.close();
    
    c = CryptoApp.getDB().getSavedPuzzle();
    CryptoApp.setDifficulty(c.getInt(11));
    if (c.getInt(2) == 1) {
      CryptoApp.two_player = true;
    }
    else {
      CryptoApp.two_player = false;
    }
    CryptoApp.selectedCategory = c.getString(3);
    score = c.getInt(4);
    possibleScore  = c.getInt(5);
    currentPosition = c.getInt(6);
    maxLength = c.getInt(7);
    timeOffset = c.getInt(8);
    attempts = c.getInt(9); 
    numHints = c.getInt(10);
    
    countRight = c.getInt(12);
    countWrong = c.getInt(13);
    c.close();
    
    CryptoApp.getDB().clearSavedData();
    
  }
  
  private void initBlinkHandler() {
    // Created in onCreate after layout; newGame and onDestroy clear its list and pending
    // callbacks.
    blinkHandler = new BlinkHandler(getResources());
  }
  
  /**
   * Registers every letter key plus delete and hide, then sizes the letter keys to 90% of the
   * screen split into ten; with integer division a 720 px screen gives (72 * 9) / 10 = 64 px.
   */
  private void enableKeyboardButtons(int w, int h) {
    
    Button button;
    
    button = (Button) findViewById(R.id.button_q);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_w);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_e);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_r);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_t);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_y);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_u);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_i);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_o);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_p);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_a);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_s);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_d);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_f);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_g);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_h);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_j);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_k);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_l);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_del);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_z);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_x);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_c);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_v);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_b);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_n);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_m);
    button.setOnClickListener(this);

    button = (Button) findViewById(R.id.button_hide);
    button.setOnClickListener(this);

    /* Set button width from screen width */
    int buttonWidth = (w/10*9)/10;
    
    ((Button) findViewById(R.id.button_a)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_b)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_c)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_d)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_e)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_f)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_g)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_h)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_i)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_j)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_k)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_l)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_m)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_n)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_o)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_p)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_q)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_r)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_s)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_t)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_u)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_v)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_w)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_x)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_y)).setWidth(buttonWidth);
    ((Button) findViewById(R.id.button_z)).setWidth(buttonWidth);
    
    
  }

  /**
   * Banner view found in onCreate and reloaded through adThread.
   */
  private AdLayout        adView;
  
  public void onAdCollapsed(AdLayout view) {}

  public void onAdExpanded(AdLayout view) {}

  public void onAdFailedToLoad(AdLayout view, AdError adError) {
    // Retry delay depends on the error: 3 s for network, 5 s for no fill, 1 s for internal errors,
    // 30 s for anything else.
    int retry = 30000;
    if(adError.getCode() == ErrorCode.NETWORK_ERROR)
      retry = 3000;
    else if(adError.getCode() == ErrorCode.NO_FILL)
      retry = 5000; //the ad server may be busy or have no ads to show, so wait for 5 seconds
    else if(adError.getCode() == ErrorCode.INTERNAL_ERROR)
      retry = 1000; 
    adHandler.postDelayed(adThread, retry);
  }

  public void onAdLoaded(AdLayout view, AdProperties adProperties) {
    // Each success schedules the next load, so reloads chain until onDestroy removes the pending
    // post.
    adHandler.postDelayed(adThread, 30000); // Refresh the ad every 30 seconds
  }
}
