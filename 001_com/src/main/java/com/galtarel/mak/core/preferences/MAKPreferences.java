/*
 * Static access to MAK preferences through a MAKPreferenceStore given to init. Every static
 * accessor goes through getStore, which logs and throws a RuntimeException until init has run. It
 * also resolves the local MAK data folder: first from the mak.data.path system property, otherwise
 * from the ALLUSERSPROFILE application-data directory. The result is cached until clear is called.
 */
package com.galtarel.mak.core.preferences;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Preferences;

/**
 * Convenience class for accessing MAK core preferences.
 */
public final class MAKPreferences
{
	/**
	 * These constants are the keys under which values are saved in the store.
	 */
	public static final String WORKSPACE_USER      = "workspace_user";
	public static final String LICENSE_SERVER_IP   = "license_server";
	public static final String LICENSE_SERVER_PORT = "license_server_port";
	
	public static final String LOG_LEVEL            = "log_level";
	public static final String PROFILER_STATUS      = "profiler_status";
	public static final String CLEARSANDBOX_STATUS  = "clear_sandbox_status";
	public static final String BE_CACHE_LOCATION    = "BE_cache_location";
	public static final String PROGRAM_MARKING      = "program_marking";
	public static final String MDP_URL              = "mdp_url";
	public static final String MDP_PASS             = "mdp_pass"; 
	
	private static final Logger LOGGER = Logger.getLogger( MAKPreferences.class.getName() );

	private static final String MAK_DATA_PATH_KEY = "mak.data.path";
	private static MAKPreferenceStore store;
	/**
	 * Cached result of getLocalDataFolder; null means not yet resolved.
	 */
	private static File localDataFolder;

	/**
	 * Hidden dummy constructor.
	 */
	private MAKPreferences()
	{
	}

	/**
	 * Initialize the preferences store. Must be called before the preferences can be used.
	 * 
	 * @param preferenceStore the preference store
	 */
	public static void init( final MAKPreferenceStore preferenceStore )
	{
		store = preferenceStore;
	}

	/**
	 * Gets the preferences store.
	 * 
	 * @return the store
	 */
	private static MAKPreferenceStore getStore()
	{
		if ( store != null )
		{
			return store;
		}
		final String msg = "MAK preferences has not been initialized";
		LOGGER.error( msg );
		throw new RuntimeException( msg );
	}

	public void addPropertyChangeListener( final Preferences.IPropertyChangeListener listener )
	{
		store.addPropertyChangeListener( listener );
	}

	public static String getString( final String key )
	{
		return getStore().getString( key );
	}

	public static void setString( final String key, final String value )
	{
		getStore().setValue( key, value );
	}

	public static String getUser()
	{
		return getStore().getString( WORKSPACE_USER );
	}

	/**
	 * A null user is ignored. Names are upper-cased, matching the default set by the preference
	 * initializer.
	 */
	public static void setUser( final String user )
	{
		if ( user != null )
		{
			getStore().setValue( WORKSPACE_USER, user.toUpperCase() );
		}
	}

	public static String getLicenseServerAddress()
	{
		return getStore().getString( LICENSE_SERVER_IP );
	}

	public static void setLicenseServerAddress( final String address )
	{
		getStore().setValue( LICENSE_SERVER_IP, address );
	}

	public static String getLicenseServerPort()
	{
		return getStore().getString( LICENSE_SERVER_PORT );
	}

	public static void setLicenseServerPort( final String port )
	{
		getStore().setValue( LICENSE_SERVER_PORT, port );
	}

	/**
	 * Applies the level at once to the parent of this class's logger, then saves its name, e.g.
	 * Level.WARN is stored as "WARN".
	 */
	public static void setLogLevel( Level level )
	{
		LOGGER.getParent().setLevel( level );
		
		getStore().setValue( LOG_LEVEL, level.toString() );
	}

	public static Level getLogLevel()
	{
		String levelString = getStore().getString( LOG_LEVEL );
		Level level;

		// A null or blank stored value falls back to the parent logger's current level. A
		// non-blank value that log4j does not recognise maps to DEBUG in Level.toLevel.
		if ( levelString == null || levelString.trim().length() < 1 )
		{
			level = LOGGER.getParent().getLevel();
		}
		else
		{
			level = Level.toLevel( levelString );
		}
		return level;
	}
	
	public static void setProfilerEnabled( boolean enabled )
	{
		
		getStore().setValue( PROFILER_STATUS, Boolean.toString( enabled ) );
	}

	public static void setClearSandboxEnabled( boolean enabled )
	{
		getStore().setValue( CLEARSANDBOX_STATUS, Boolean.toString( enabled ) );
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case, so an unset or empty value reads as
	 * false.
	 */
	public static boolean isProfilerEnabled() 
	{
		String profiler = MAKPreferences.getStore().getString(PROFILER_STATUS);
		return Boolean.valueOf( profiler );
	}

	public static boolean isClearSandboxEnabled() 
	{
		String clearSandbox = MAKPreferences.getStore().getString(CLEARSANDBOX_STATUS);
		return Boolean.valueOf( clearSandbox );
	}

	/**
	 * Set cache location for the BE files.
	 */
	public static void setM3CacheLocation(String location)
	{
		getStore().setValue(BE_CACHE_LOCATION, location);
	}
	
	/**
	 * Get the location under which the BE files cache is deployed locally.
	 */
	public static String getLocalBECacheLocation()
	{
		return getStore().getString(BE_CACHE_LOCATION);
	}
	
	/**
	 * Resolves only once: later calls return the cached File, even if that folder could not be
	 * created.
	 */
	public static File getLocalDataFolder()
	{
		if(localDataFolder != null) return localDataFolder;
		
		File localMakDataFolder = getLocalMAKDataFolderFromProperty();
		
		if(localMakDataFolder == null)
		{
			localMakDataFolder = getDefaultLocalMAKDataFolder();
		}
		
		localDataFolder = localMakDataFolder;
		
		LOGGER.info("Local MAK data location: " + localMakDataFolder);
		
		return localMakDataFolder;
	}
	
	private static File getDefaultLocalMAKDataFolder()
	{
		// Default root is "Application Data" under the ALLUSERSPROFILE environment variable
		String allUsersProfile = System.getenv("ALLUSERSPROFILE");
		// A missing root is only logged; the derived path is still returned.
		File root             = new File(allUsersProfile + "\\" + "Application Data");
		if(!root.exists()) {
			LOGGER.error("Could not find " + root + ". Please provide an alternative path using parameter '-D" + MAK_DATA_PATH_KEY +"=\"c:\\mypath\"' when starting Eclipse/MAK");
		}
		
		return getMAKDataFolder(root);
	}

	/**
	 * Uses the directory given by property mak.data.path if it is an absolute existing directory
	 * and the MAK subfolder under it exists or can be created; otherwise returns null.
	 */
	private static File getLocalMAKDataFolderFromProperty()
	{
		final String localMakDataPathProperty = System.getProperty(MAK_DATA_PATH_KEY);
		if(localMakDataPathProperty != null && localMakDataPathProperty.trim().length() > 0)
		{
			File propertySelectedDataRoot = new File(localMakDataPathProperty);
			
			if(!isValidDirectory(propertySelectedDataRoot)) {
				LOGGER.error("Failed to use the path that was supplied as property '" + MAK_DATA_PATH_KEY +"=\"" + localMakDataPathProperty + "\"'");
				return null;
			}
			
			// getMAKDataFolder tries to create the folder, so this check catches a creation that
			// failed.
			File localDataPath = getMAKDataFolder(propertySelectedDataRoot);
			if(!localDataPath.exists()) {
				LOGGER.error("Failed to use the path that was supplied as property '" + MAK_DATA_PATH_KEY +"=\"" + localMakDataPathProperty + "\"'");
				return null;
			}
			
			return localDataPath;
		}
		
		LOGGER.debug("No " + MAK_DATA_PATH_KEY + " specified");
		
		return null;
	}

	/**
	 * Does not create the directory, only checks if parameter is an absolute valid directory
	 */
	private static boolean isValidDirectory(final File localMakDataPathProperty)
	{
		if(!localMakDataPathProperty.exists()) {
			LOGGER.error(localMakDataPathProperty +" does not exist");
			return false;
		}
		
		if(!localMakDataPathProperty.isDirectory()) {
			LOGGER.error(localMakDataPathProperty +" is not a directory");
			return false;
		}
		
		if(!localMakDataPathProperty.isAbsolute()) {
			LOGGER.error(localMakDataPathProperty +" is not an absolute path");
			return false;
		}
		
		return true;
	}

	/**
	 * Given a root directory (that must exist), create the name of MAK subfolder and create it 
	 */
	private static File getMAKDataFolder(File rootFolder)
	{
		// For a root of C:\data this yields C:\data\Infor\MAK.
		File makDataFolder	 = new File(new File(rootFolder, "Infor"), "MAK");
		
		// The folder is created only under an existing root. A failed creation is logged, not
		// thrown, and the path is still returned.
		if(rootFolder.exists() && !makDataFolder.exists())
		{
			makDataFolder.mkdirs();
			if(!makDataFolder.exists())
			{
				final String msg = "Failed to create the local MAK data folder structure under '" + rootFolder + "'";
				LOGGER.error(msg);
			}
		}
		
		return makDataFolder;
	}

	/**
	 * Resets the cached local data folder.
	 */
	public static void clear()
	{
		// The next getLocalDataFolder call resolves the folder again from the property and
		// environment.
		localDataFolder = null; 
	}

	public static void setProgramMarking( boolean booleanValue) 
	{
		getStore().setValue(PROGRAM_MARKING, Boolean.toString( booleanValue ));
	}
	
	public static boolean isProgramMarkingEnabled() 
	{
		// An empty value means never set, so true is saved as the default before reading. This
		// relies on the store returning a non-null string for unset keys.
		if (getStore().getString( PROGRAM_MARKING ).length() < 1)
		{
			setProgramMarking(true);
		}
		return Boolean.valueOf(getStore().getString( PROGRAM_MARKING ));
	}

	public static void setMdpUrl( String text )
	{
		getStore().setValue(MDP_URL, text);
	}

	public static void setMdpPassword( String text )
	{
		getStore().setValue(MDP_PASS, text);
	}

	public static String getMdpUrl() {
		return getStore().getString( MDP_URL );
	}

	public static String getMdpPassword()
	{
		return getStore().getString( MDP_PASS );
	}
	
}
