package com.be.android.tritower;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: every preference that tritower and tritowerhighscore read, stored under the
 * keys they read.
 */
public class tritowersettings extends PreferenceActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
