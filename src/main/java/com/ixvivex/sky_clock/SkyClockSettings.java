package com.ixvivex.sky_clock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: spin mode and butterfly lock, kept as "true" or "false" in the
 * preferences that ClockEngine reads.
 */
public class SkyClockSettings extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getPreferenceManager().setSharedPreferencesName("sky_clock_settings");
		this.addPreferencesFromResource(R.xml.settings);
	}
}
