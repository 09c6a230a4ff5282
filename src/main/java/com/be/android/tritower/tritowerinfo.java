package com.be.android.tritower;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help screen with the game's instructions; Back returns to the game.
 */
public class tritowerinfo extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
