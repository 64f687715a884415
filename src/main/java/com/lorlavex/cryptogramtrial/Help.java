package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 *    File: Help.java
 *    Description: Static help screen with the current theme applied. Any click finishes it.
 */
public class Help extends Activity implements View.OnClickListener 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        
        findViewById(R.id.help_button).setOnClickListener(this);
        // The whole screen listens as well, so a tap anywhere closes it, not only the button.
        findViewById(R.id.help_screen).setOnClickListener(this);
        
        // Runs after setContentView, because the view with this id must already exist.
        CryptoMain.applyCryptoTheme(this, R.id.help_screen);
    }

    public void onClick(View v) 
    {
    	finish();
    }
}
