/*
 * Shows the release notes screen, using the trial layout when CryptoApp.TRIAL is set. Its button
 * tells CryptoMain the notes were seen and closes the activity.
 */
package com.lorlavex.cryptogramtrial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ReleaseNotes extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CryptoApp.TRIAL) {
        	setContentView(R.layout.release_notes_trial);
        } else {
        	setContentView(R.layout.release_notes);
        }
		Button releaseButton = (Button) findViewById(R.id.release_button);
		releaseButton.setOnClickListener(this);
		CryptoMain.applyCryptoTheme(this, R.id.release_screen);
    }

	@Override
	public void onClick(View v) {
		CryptoMain.setReleaseNotes(true);
		finish();
	}
}
