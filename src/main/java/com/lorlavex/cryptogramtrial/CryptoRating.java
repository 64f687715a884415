/*
 * Shows the player's rating as a number with its label from the ratings array, plus the total
 * score, both read from CryptoApp.getDB(). Back closes the screen and History opens CryptoScores.
 */
package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 *    File: CryptoRating.java
 *    Description: Show rating index and total XP
 */
public class CryptoRating extends Activity implements View.OnClickListener
{
	//**** OVERRIDE METHODS ****
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating);
        
        Button button = (Button) findViewById(R.id.rating_button);
        button.setOnClickListener(this);
        
        button = (Button) findViewById(R.id.rating_history);
        button.setOnClickListener(this);
                
        int index = CryptoApp.getDB().getRating();
        String arr[] = getResources().getStringArray(R.array.ratings);
        // The rating is used directly as an array index, so it must lie within the ratings array.
        // For example, a rating of 2 prints as "2 - " followed by the third label.
        String str = String.format("%d - %s", index, arr[index]);
        
        TextView text;
        text = (TextView) findViewById(R.id.rating_1);
        text.setText(str);
        
        text = (TextView) findViewById(R.id.rating_2);
        str = Integer.toString(CryptoApp.getDB().getScore());
        text.setText(str);
    }
    
    public void onClick(View v)
    {
    	switch (v.getId())
    	{ //Buttons: Back, History
	    	case R.id.rating_button:
	    		finish();
	    		break;
	    		
	    	case R.id.rating_history:
	    		Intent intent = new Intent().setClass(this, CryptoScores.class);
	    		startActivity(intent);
	    		break;
    	}
    }

}
