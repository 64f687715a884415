package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 *    File: EULA.java
 *    Description: Show the end user license agreement. Accepting it stores the flag, so the
 *    main menu opens it no more.
 */
public class EULA extends Activity implements View.OnClickListener
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula);
        
        Button button = (Button) findViewById(R.id.eula_button);
        button.setOnClickListener(this);
    }

    public void onClick(View v) 
    {
    	// The flag is stored only here. Leaving the screen any other way keeps it unset, so the
    	// main menu opens the agreement again.
    	CryptoMain.setEULA(true);
    	finish();
    }
}
