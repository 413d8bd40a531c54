/*
 * Registers the default workspace user as the operating-system user name in upper case, e.g. "abc"
 * becomes "ABC".
 */
package com.galtarel.mak.core.preferences;

import com.galtarel.mak.core.MAKCorePlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public final class MAKCorePreferenceInititalizer extends AbstractPreferenceInitializer
{
	@Override
	public void initializeDefaultPreferences()
	{
		final Preferences node = MAKCorePlugin.getDefault().getPluginPreferences();

		node.setDefault( MAKPreferences.WORKSPACE_USER, System.getProperty( "user.name" ).toUpperCase() );
	}
}
