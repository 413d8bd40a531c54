package com.galtarel.mak.core;

import com.galtarel.mak.core.preferences.MAKPreferenceStore;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.License;
import com.galtarel.mak.core.util.LoggingUtil;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;
import org.osgi.framework.BundleContext;

/**
 * The activator of the MAK core plug-in. It sets up the MAK preferences, the MAK log files and
 * loads the access control (licence) settings when the plug-in starts.
 */
public final class MAKCorePlugin extends Plugin {

	private static final Logger LOGGER = Logger.getLogger(MAKCorePlugin.class);

	/** Folder of the MAK log files, below the state location of the plug-in. */
	private static final String LOG_FOLDER = "logs";

	/**
	 * Set in start and cleared in stop; static helpers such as getPath need a started plug-in.
	 */
	private static MAKCorePlugin plugin;

	/**
	 * Gets the shared instance.
	 * 
	 * @return the plug-in, null when it is not started (standalone tools)
	 */
	public static MAKCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Gets the file system path of a file or folder inside the installed plug-in. The plug-in is
	 * installed as a folder, since these paths are handed to external programs.
	 * 
	 * @param pluginRelativePath path relative to the plug-in root, "" for the root itself
	 * @return the absolute path, whether the file exists or not
	 */
	public static IPath getPath(String pluginRelativePath) {
		try {
			return new Path(FileLocator.getBundleFile(plugin.getBundle()).getAbsolutePath()).append(pluginRelativePath);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to locate the folder of the MAK core plug-in", e);
		}
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set before the other steps so that anything they call can reach the instance through
		// getDefault.
		plugin = this;
		// The preferences must exist before the log level is read from them on the next line.
		MAKPreferences.init(new PluginPreferenceStore(getPluginPreferences()));
		// An empty or unknown level name falls back to INFO.
		Logger.getRootLogger().setLevel(Level.toLevel(MAKPreferences.getString(MAKPreferences.LOG_LEVEL), Level.INFO));
		LoggingUtil.setFilePathForAppenders(Logger.getRootLogger());
		LOGGER.info(getPluginName() + " " + getBundle().getVersion() + " started");
		// Loaded last, once logging is configured.
		License.load();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			// The preferences are saved before logging shuts down; super.stop runs in finally so
			// the bundle stops even if either step fails.
			savePluginPreferences();
			LogManager.shutdown();
			plugin = null;
		} finally {
			super.stop(context);
		}
	}

	/**
	 * Gets the id of the plug-in.
	 * 
	 * @return the bundle symbolic name
	 */
	public String getPluginName() {
		return getBundle().getSymbolicName();
	}

	/**
	 * Gets the folder of the MAK log files. It is created when missing.
	 * 
	 * @return the log folder
	 */
	public IPath getLogPath() {
		IPath path = getStateLocation().append(LOG_FOLDER);
		// mkdirs does nothing when the folder exists, so repeated calls are harmless.
		path.toFile().mkdirs();
		return path;
	}

	/**
	 * The MAK preference store over the preferences of the plug-in.
	 */
	private static final class PluginPreferenceStore implements MAKPreferenceStore {

		private final Preferences m_preferences;

		PluginPreferenceStore(Preferences preferences) {
			m_preferences = preferences;
		}

		public void addPropertyChangeListener(Preferences.IPropertyChangeListener listener) {
			m_preferences.addPropertyChangeListener(listener);
		}

		public void removePropertyChangeListener(Preferences.IPropertyChangeListener listener) {
			m_preferences.removePropertyChangeListener(listener);
		}

		public void setValue(String name, String value) {
			m_preferences.setValue(name, value);
		}

		public void setValue(String name, boolean value) {
			m_preferences.setValue(name, value);
		}

		public String getString(String name) {
			return m_preferences.getString(name);
		}

		public boolean getBoolean(String name) {
			return m_preferences.getBoolean(name);
		}
	}
}
