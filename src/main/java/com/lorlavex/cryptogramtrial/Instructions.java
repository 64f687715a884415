/*
 * Shows the instructions layout over the current theme background; its back button closes the
 * screen.
 */
package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Instructions extends Activity implements View.OnClickListener 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);
        
        Button button = (Button) findViewById(R.id.back_button);
        button.setOnClickListener(this);
        
        CryptoMain.applyCryptoTheme(this, R.id.instr_screen);
    }

    /**
     * Only the back button registers this listener, so any click finishes the activity.
     */
    public void onClick(View v) 
    {
    	finish();
    }
}
