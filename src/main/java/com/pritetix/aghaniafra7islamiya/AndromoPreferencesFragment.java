package com.pritetix.aghaniafra7islamiya;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences fragment for the app's options screen.
 */
 
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Overrides a() with an empty body, so this does nothing.
	 */
	@Override
	public final void a()
	{
	}
}
