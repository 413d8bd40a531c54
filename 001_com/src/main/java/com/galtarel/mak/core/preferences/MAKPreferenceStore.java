/*
 * Minimal key-value preference store behind MAKPreferences, with string and boolean values and
 * change listeners.
 */
package com.galtarel.mak.core.preferences;

import org.eclipse.core.runtime.Preferences;

public interface MAKPreferenceStore
{
	void addPropertyChangeListener( final Preferences.IPropertyChangeListener listener );

	void removePropertyChangeListener( final Preferences.IPropertyChangeListener listener );

	void setValue( final String name, final String value );

	void setValue( final String name, final boolean value );

	String getString( final String name );
	
	boolean getBoolean ( final String name );
}
