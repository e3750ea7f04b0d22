package com.pritetix.aghaniafra7islamiya;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences fragment for the app's options screen.
 */
 
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Overrides onCreatePreferences with an empty body, so this does nothing.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}
