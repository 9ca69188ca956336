/*
 * Inflates the preferences XML and adds click handlers to two preferences, found by their key
 * strings. One clears the search history and confirms with a toast. The other signs out, drops the
 * stored status and restarts at MainActivity in a fresh task. Both keys must exist in the XML,
 * because findPreference's result is used without a null check.
 */
package com.calsabex.android.views;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.calsabex.android.R;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.SessionData;

/**
 * Settings screen. Map type and pictures quality are plain list preferences read by
 * PreferencesUtils; clearing the search history and signing out are done here on click.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource and findPreference on PreferenceActivity are deprecated, hence
	 * the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Preference clearHistory = findPreference(getString(R.string.pref_key_clear_history));
		clearHistory.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				PreferencesUtils.clearSearchHistory(SettingsActivity.this);
				Toast.makeText(SettingsActivity.this, R.string.toast_search_history_cleared, Toast.LENGTH_SHORT).show();
				// Returning true marks the click as handled.
				return true;
			}
		});

		Preference signOut = findPreference(getString(R.string.pref_key_sign_out));
		signOut.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SessionData.performSignOut(SettingsActivity.this);
				// The next account signed in gets its own status fetched by the drawer
				SessionData.setStatus(null);

				// Back to the sign-in screen, with no screen of the signed-out user left behind
				Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
				// CLEAR_TASK only takes effect together with NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// This activity is finished explicitly as well.
				finish();
				return true;
			}
		});
	}
}
