/*
 * Connects M3 runtime operations to a foundation API server over HTTP through one Supervisor,
 * obtained lazily and cached per instance. Each public operation calls getSupervisor first and
 * then delegates to it. The connection starts without SSL and switches to SSL after an I/O
 * failure. On an HTTP 401 it asks the user for credentials and retries, up to three times. When no
 * supervisor could be obtained, most operations return an empty or false result. The class also
 * builds source paths for debug subsystems from their classpath properties.
 */
package com.galtarel.mak.core.m3.foundation.api;

import com.galtarel.foundation.api.Communication;
import com.galtarel.foundation.api.entity.Subsystem;
import com.galtarel.foundation.api.entity.Supervisor;
import com.galtarel.foundation.api.entity.types.MovexContext;
import com.galtarel.foundation.api.entity.types.PropertyValue;
import com.galtarel.foundation.api.entity.types.SubsKey;
import com.galtarel.foundation.api.http.HTTPCommunication;
import com.galtarel.foundation.api.http.HTTPException;
import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.m3.foundation.AbstractM3Runtime;
import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.M3ConfigurationInfo;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLException;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public final class M3APIRuntime extends AbstractM3Runtime implements M3Runtime{

    /**
     * Ports accepted by checkServerAddress, both bounds inclusive; for example, port 80 is
     * rejected.
     */
    private static final int MIN_PORT = 1024;
    private static final int MAX_PORT = 65536;
    
	private static final Logger LOGGER = Logger.getLogger(M3APIRuntime.class);
	/**
	 * Static, so getSupervisor calls from every instance of this class run one at a time, not only
	 * calls on the same instance.
	 */
	private static final Object LOCK = new Object();
	
	
	/**
	 * Starts false and is set to true by getSupervisor when a plain connection fails with an I/O
	 * error; getComm and getServerViewURL read it.
	 */
	private boolean m_useSSL;
	/**
	 * Cached after the first successful lookup and reused by every later call; a null value means
	 * the next call tries again.
	 */
	private Supervisor m_supervisor;
	private MAKCredentialsProvider m_credentialsProvider;
	
	
	/**
	 * The connection starts in plain HTTP mode; whether SSL is needed is only found out on first
	 * use.
	 */
	public M3APIRuntime(String serverAddress, int serverPort, MAKCredentialsProvider credentialsProvider) {
        super(serverAddress, serverPort);
        m_credentialsProvider = credentialsProvider;
        m_useSSL = false;
    }
	
	
	
	/**
	 * Validates the address, seeds the attempt with any cached credentials (or null name and
	 * password when none are cached), and allows three authentication retries. A null result (the
	 * user gave no credentials) is stored but not treated as cached, so the next call goes through
	 * the whole sequence again and may prompt the user again.
	 */
	private Supervisor getSupervisor() throws MAKException {
		try {
			synchronized(LOCK) {
				if (m_supervisor != null) {
					return m_supervisor;
				}
				checkServerAddress(m_address, m_port);
				UsernamePasswordCredentials credentials = m_credentialsProvider.getCachedCredentials(m_address, m_port);
				String name = null;
				String pass = null;
				if (credentials != null) {
					name = credentials.getUserName();
					pass = credentials.getPassword();
				}
				m_supervisor = getSupervisor(m_address, m_port, name, pass, 3);
				LOCK.notifyAll();
				return m_supervisor;
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to get foundation API supervisor", e);
		}
	}



	/**
	 * Will try to get a supervisor for the given server and port, 
	 * requesting credentials from the user if authentication fails, 
	 * allowing up to the given number of retries. If succesful we will keep the supervisor.
	 * 
	 * @return supervisor, or null if unable to get one
	 * @throws MAKException on error
	 */
	private Supervisor getSupervisor(String serverAddress, int serverPort, String username, String password, int retries) throws MAKException {
		// The result is stored in m_supervisor here as well as by the caller, so a successful
		// retry deep in the recursion is kept.
		try {
			m_supervisor = getSupervisor(serverAddress, serverPort, username, password);
			return m_supervisor;
		} catch (HTTPException e) {
			// With retries=3, a repeatedly rejected login prompts the user at most three times;
			// the fourth 401 arrives with retries=0 and ends in an exception.
			if (e.getResponseCode() == 401) { // User needs to authenticate
				if (retries <= 0) {
					throw new MAKException("Authentication failed", e);
				}
				LOGGER.warn("Authentication failed for user " + username + ", requesting credentials and retrying (retries=" + retries + ")");
				return getSupervisorWithAuthentication(m_address, m_port, retries);
			} else {
				throw new MAKException("Failed to get foundation API communication supervisor for " + serverAddress + ":" + serverPort, e);
			}
		} catch (SSLException e) {
			// The flip happens only in plain mode, so the recursive call runs at most once per
			// failure chain; a second failure with SSL on throws.
			if (!isUseSSL()) {
				LOGGER.debug("Failed to use without SSL, will try again with", e);
				setUseSSL(!isUseSSL());
				return getSupervisor(m_address, m_port, username, password, retries);
			} else {
				throw new MAKException("Communication with foundation API failed for " + serverAddress + ":" + serverPort, e);
			}
		} catch (IOException e) {
			if (!isUseSSL()) {
				LOGGER.debug("Failed to use without SSL, will try again with", e);
				setUseSSL(!isUseSSL());
				return getSupervisor(m_address, m_port, username, password, retries);
			} else {
				throw new MAKException("Communication with foundation API failed for " + serverAddress + ":" + serverPort, e);
			}
		}
	}
	
	/**
	 * Opens a new HTTPCommunication on each call and turns a null supervisor into an exception, so
	 * callers never receive null from this overload.
	 */
	private Supervisor getSupervisor(String serverAddress, int serverPort, String username, String password) throws MAKException, IOException {
		Communication communication = getComm(serverAddress, serverPort, username, password); 
		Supervisor supervisor = communication.getSupervisor();
		if (supervisor == null) {
			LOGGER.error("Error during system foundation communication. Failed to get a FND supervisor (" 
				+ serverAddress + ", " + serverPort + ", " + username + ", " + "***" + ")");
			throw new MAKException("Error during system foundation communication");
		}
		
		return supervisor;
	}
	
	/**
	 * @return supervisor, or null if no credentials could be retrieved
	 * @throws MAKException on error
	 */
	private Supervisor getSupervisorWithAuthentication(String serverAddress, int serverPort, int retries) throws MAKException {
		// A null from the provider (no credentials given) stops the retry chain and makes
		// getSupervisor return null instead of throwing.
		UsernamePasswordCredentials credentials = m_credentialsProvider.getCredentialsFromUser(m_address, m_port);
		if (credentials == null) {
			return null;
		}
		// Decrements the budget that the 5-argument getSupervisor checks before it prompts again.
		return getSupervisor(serverAddress, serverPort, credentials.getUserName(), credentials.getPassword(), retries - 1);
	}
	
	private Communication getComm(String serverAddress, int serverPort, String username, String password) throws MAKException {
		Communication communication = null;
		try {
			// The SSL flag is read at construction time, so a flip by getSupervisor takes effect
			// on the next call to getComm.
			communication = new HTTPCommunication(serverAddress, serverPort, username, password, isUseSSL());
			return communication;
		} catch (MalformedURLException e) {
			throw new MAKException("Failed to connect through foundation API", e);
		}		
	}

	
	/**
	 * Builds one info object per entry of the supervisor's name-to-description map, in the map's
	 * iteration order; it returns an empty array when there is no supervisor.
	 */
	@Override
	public M3ConfigurationInfo[] listConfigurations() throws MAKException {
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor == null) {
				return new M3ConfigurationInfo[0];
			}
			Map<String, String> configurationNames = supervisor.listConfigurationNames();
			M3ConfigurationInfo[] configurationArray = new M3ConfigurationInfo[configurationNames.size()];
			
			int i = 0;
			for(Entry<String, String> cfgEntry: configurationNames.entrySet()) {
				configurationArray[i] = new M3ConfigurationInfo();
				configurationArray[i].setName(cfgEntry.getKey().toString());
				configurationArray[i].setDescription(cfgEntry.getValue().toString());
				i++;
			}
			return configurationArray;
		} catch (IOException e) {
			throw new MAKException("Failed to list configurations", e);
		} catch (MAKException e) {
			throw new MAKException("Failed to list configurations", e);
		}
	}

	/**
	 * Throws for a null or empty address, or for a port outside MIN_PORT..MAX_PORT; this is called
	 * before any connection attempt is made.
	 */
	public static void checkServerAddress(String serverAddress, int serverPort) throws MAKException {
		if (serverAddress == null || serverAddress.length() == 0) {
			throw new MAKException("Invalid server address: " + " " + serverAddress);
		}
		if (serverPort < MIN_PORT || serverPort > MAX_PORT) {
			throw new MAKException("Invalid server port: " + serverPort);
		}
	}

	protected void setUseSSL(boolean b) {
		m_useSSL = b;
	}


	public boolean isUseSSL() {
		return m_useSSL;
	}
	/**
	 * Returns false, after logging, both when no supervisor is available and when the server
	 * refuses to enable the user; only I/O errors throw.
	 */
	@Override
	public boolean activateDebugUser(String user) throws MAKException {
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor == null || (!supervisor.enableDebugUser(user))) {
				LOGGER.error("Failed to activate debug user=" + user);
				return false;
			}
		} catch (IOException e) {
			throw new MAKException("Failed to activate debug user=" + user, e);
		}
		return true;
	}
	/**
	 * A failure while shutting down the user's subsystems is only logged, so the user is still
	 * disabled even if cleanup fails.
	 */
	@Override
	public boolean deactivateDebugUser(String config, String user) throws MAKException {
		try {
			shutdownSubSystemsForUser(config, user);
		} catch (MAKException e) {
			LOGGER.warn("Error shutting down debug subsystems when deactivating user=" + user +
											", configuration=" + config, e);
		}
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor != null) {
				return supervisor.disableDebugUser(user);
			} 
			return false;
		} catch (IOException e) {
			throw new MAKException("Failed to deactivate debug user=" + user + ", configuration=" + config, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to deactivate debug user=" + user + ", configuration=" + config, e);
		}
	}

	
	/**
	 * Looks up subsystems by a "config:user" key and attaches a computed source path to each one.
	 */
	@Override
	public DebugSubsystem[] listActiveSubsystems(String aConfig, String aUser) throws MAKException {
		
		List<DebugSubsystem> debugSystems = new ArrayList<DebugSubsystem>();
		try {
			// Example: config "TST" and user "BOB" give "TST:BOB"; config "MVX" gives ":BOB",
			// because getValidConfigName maps it to an empty string.
			String configAndCorrId = getValidConfigName(aConfig)+ ":"+aUser;
			SubsKey subsysKey = new SubsKey(configAndCorrId);
			
			Supervisor supervisor = getSupervisor();
			if (supervisor == null) {
				return new DebugSubsystem[0];
			}
			Iterator<Subsystem> subsystems = supervisor.listSubsystems(64, subsysKey);
			while (subsystems.hasNext()) {
				Subsystem systemInfo = subsystems.next();
				debugSystems.add(new DebugSubsystem(systemInfo, getSourcePath(systemInfo)));
			}
			return debugSystems.toArray(new DebugSubsystem[debugSystems.size()]);
		} catch (IOException e) {
			throw new MAKException("Failed to list active debug subsystems for user=" + aUser + ", configuration=" + aConfig, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to list active debug subsystems for user=" + aUser + ", configuration=" + aConfig, e);
		}
	}



	/**
	 * "MVX" maps to an empty configuration name; any other value, including null, is returned
	 * unchanged.
	 */
	private String getValidConfigName(String aConfig) {
		if ("MVX".equals(aConfig)) {
			return "";
		}
		return aConfig;
	}



	/**
	 * Returns an empty string, not null, when no supervisor is available, as getRawViewPath also
	 * does.
	 */
	@Override
	protected String getRawClassPath(String configuration) throws MAKException {
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor != null) {
				return supervisor.getConfiguration(configuration);
			} else {
				return "";
			}
		} catch (IOException e) {
			throw new MAKException("Failed to get the classpath for configuration " + configuration, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to get the classpath for configuration " + configuration, e);
		}
	}



	@Override
	protected String getRawViewPath(String configuration) throws MAKException {
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor != null) {
				return supervisor.getViewPath(configuration);
			} else {
				return "";
			}
		} catch (IOException e) {
			throw new MAKException("Failed to get the viewpath for configuration " + configuration, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to get the viewpath for configuration " + configuration, e);
		}
	}



	/**
	 * The grid lookup returns null only when the grid classpath property is missing or its lookup
	 * fails; an empty string from the grid is kept and the classic lookup is skipped.
	 */
	private String getSourcePath(Subsystem subsystem) {
		String srcPath = getSourcePathFromGrid(subsystem);
		if (srcPath == null) {
			srcPath = getSourcePathFromClassic(subsystem);
		}
		return srcPath;
	}

	
	/**
	 * Builds a ";"-terminated list from the JVM classpath: each entry has the application root
	 * removed, its separators turned into backslashes, a "*" prefix added and a final bin
	 * directory mapped to src.
	 */
	private String getSourcePathFromClassic(Subsystem subsystem) {
		String srcPath = null;
	      
		try {
			PropertyValue pClassPath = subsystem.getProperty("JVM", "java.class.path");
			PropertyValue pPathSep = subsystem.getProperty("JVM", "path.separator");
			PropertyValue pFileSep = subsystem.getProperty("JVM", "file.separator");
			PropertyValue pRootPath = subsystem.getProperty("MOVEX", "boot.approotpath");
			String tmp = pClassPath.getStringValue();
	    	  
			// String.split treats the separator as a regular expression.
			String[] sa = tmp.split(pPathSep.getStringValue());

			srcPath = "";
			for (String entry: sa) {
				// Blank or one-character entries, such as the empty piece left by a doubled
				// separator, add nothing to the result.
				if (entry.trim().length() < 2) {
					continue;
				}
				// Example: root "/app", entry "/app/mod/bin/" and separator '/' give "/mod/bin/",
				// then "\mod\bin", then "*\mod\bin", and makeSrcPath turns that into "*\mod\src".
				srcPath += makeSrcPath("*" + convertFileSeparators(pFileSep.getStringValue().charAt(0), removeClassicPrefix(entry, pRootPath.getStringValue()), subsystem)) + ";";
			}
			return srcPath;
		} catch (IOException e) {
			LOGGER.error("Failed to get source path from the Grid for subbsystem " + subsystem, e);
		}
		return srcPath;
	}
	
	
	/**
	 * A path outside the root is kept whole, after a warning.
	 */
	private String removeClassicPrefix(String path, String rootPath) {
		if (path.startsWith(rootPath)) {
			return path.substring(rootPath.length());
		}
		LOGGER.warn("" + path + " was not a valid grid URL");
		return path;
	}


	/**
	 * Used only when the subsystem has a grid module classpath; the entries from m3.makClasspath
	 * are listed first, followed by the module classpath entries.
	 */
	@SuppressWarnings("unchecked")
	private String getSourcePathFromGrid(Subsystem subsystem) {
		String srcPath = null;
		try {
			PropertyValue pClassPath = subsystem.getProperty("MOVEX", "grid.module.classpath");
			
			if (pClassPath != null) {
				srcPath = "";
				PropertyValue fndPath = subsystem.getProperty("", "m3.makClasspath");
	    	  
				for (String urlEntry: (String[])fndPath.getListValue()) {
					srcPath += makeSrcPath("*" + convertFileSeparators('/', removeGridPrefix(urlEntry), subsystem)) + ";";
				}
	    	  
				for (String urlEntry: (String[])pClassPath.getListValue()) {
					srcPath += makeSrcPath("*" + convertFileSeparators('/', removeGridPrefix(urlEntry), subsystem)) + ";";
				}
			}
		} catch (IOException e) {
			LOGGER.error("Failed to get source path from the Grid for subsystem " + subsystem, e);
		}
		return srcPath;
	}

	/**
	 * The order matters: separators are turned into backslashes first, so trailing-separator
	 * removal and the leading-separator check only need to look for backslashes.
	 */
	private String convertFileSeparators(char fileSep, String aPath, Subsystem subsys) {
		String path = aPath;
		// first replace file separators by Windows file separator
		path = path.replace(fileSep, '\\');
		// Now remove trailing file separators
		path = removeTrailingFileSeparators(path);
		// FInally re-add the leading file separator
		path = ensureLeadingSeparators(path);
		return path;
	}

	/**
	 * An empty path stays empty, so an entry that equals the root becomes just "*" after the
	 * caller adds its prefix.
	 */
	private String ensureLeadingSeparators(String path) {
		if ((path != null) && (path.length() > 0) && (!path.startsWith("\\"))) {
			return "\\" + path;
		}
		return path;
	}

	/**
	 * A path made only of backslashes becomes an empty string.
	 */
	private String removeTrailingFileSeparators(String aPath) {
		String path = aPath;
		while (path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Callers always pass a value that starts with "*", so the split yields at least one element
	 * and SIZE - 1 is a valid index.
	 */
	private String makeSrcPath(String entry) {
		// The regular expression "\\\\" matches a single backslash.
		String[] pathEntries = entry.split("\\\\");

		int SIZE = pathEntries.length;
	      
		// Only the last path element is checked; for example, "*\a\bindbg" becomes "*\a\src",
		// while "*\bin\a" is left unchanged.
		if ("bin".equals(pathEntries[(SIZE - 1)]) || "binopt".equals(pathEntries[(SIZE - 1)]) || "bindbg".equals(pathEntries[(SIZE - 1)])) {
			return entry.substring(0, entry.lastIndexOf('\\') + 1) + "src";
		}
	      
		return entry;
	}
	
	  /**
	   * A URL without the grid root prefix is returned unchanged, after a warning.
	   */
	  private String removeGridPrefix(String url)
	  {
	    String rootGrid = "grid://NG_ROOT";
	    if (url.startsWith(rootGrid)) {
	      return url.substring(rootGrid.length());
	    }
	    LOGGER.warn("" + url + " was not a valid grid URL");
	    return url;
	  }

	@Override
	public boolean isActiveDebugUser(String user) throws MAKException {
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor != null) {
				Iterator<String> debugEnabledUsers = supervisor.listDebugEnabledUsers();
				while (debugEnabledUsers.hasNext()) {
					String activeUser = debugEnabledUsers.next();
					// The names are compared case-insensitively, so "bob" matches an enabled user
					// "BOB"; with no supervisor the result is false.
					if (activeUser.toUpperCase().equals(user.toUpperCase())) {
						return true;
					}
				}
			}
		} catch (IOException e) {
			throw new MAKException("Failed to check if user " + user + " is an active debug user", e);
		} catch (MAKException e) {
			throw new MAKException("Failed to check if user " + user + " is an active debug user", e);
		}
		return false;
	}



	/**
	 * A missing supervisor or a missing subsystem counts as already shut down and returns true;
	 * only a refused shutdown returns false.
	 */
	@Override
	public boolean shutdownDebugSubsystem(DebugSubsystem dbgSys)
			throws MAKException {
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor == null) {
				return true;
			}
			// The key is built from the stored configuration as it is, without the "MVX" mapping
			// that listActiveSubsystems applies.
			Subsystem sub = supervisor.getFindSubsystem(64, false, 
										new SubsKey(dbgSys.getConfiguration() 
														+ ":" + dbgSys.getUser()));
			if (sub == null) {
				LOGGER.warn("Could not find debug subsystem " + dbgSys + " to shutdown. It might already have been shutdown");
				return true;
			}
			if (sub.shutdown(0)) {
				return true;
			} else {
				LOGGER.warn("Failed to stop debug subsystem " + dbgSys);
				return false;
			}
		} catch (IOException e) {
			throw new MAKException("Failed to shutdown debug subsystem " + dbgSys, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to shutdown debug subsystem " + dbgSys, e);
		}
	}



	/**
	 * Delegates with no company or division, so the configuration-key branch is used.
	 */
	@Override
	public boolean startDebugSubsystem(String configuration, String user)
			throws MAKException {
		return startDebugSubsystem(configuration, user, null, null);
	}



	/**
	 * Returns true as soon as the supervisor hands back any subsystem; otherwise it logs the
	 * supervisor's last error and returns false.
	 */
	@Override
	public boolean startDebugSubsystem(String configuration, String user,
			String cono, String divi) throws MAKException {
		try {
			final Supervisor supervisor = getSupervisor();
			if (supervisor == null) {
				return false;
			}
			Subsystem sub = null;
			// The context branch is used only when both cono and divi are given; if either one is
			// null, the configuration key is used instead.
			if (cono != null && divi != null) {
				// A cono that is not numeric throws an unchecked NumberFormatException, which
				// neither catch block handles.
				MovexContext context = new MovexContext(Integer.parseInt(cono), divi);
				sub = supervisor.getDebugSubsystem(user, context);
				if (sub != null) {
					return true;
				}
			} else {
				String configAndCorrId = getValidConfigName(configuration);
				SubsKey subsysKey = new SubsKey(configAndCorrId);
				sub = supervisor.getDebugSubsystem(user, subsysKey);
				if (sub != null) {
					return true;
				}
			}
			LOGGER.error("Failed to start debug subsystem through foundation API: " + supervisor.getLastError());
			return false;
		} catch (IOException e) {
			throw new MAKException("Failed to start debug subsystem for user=" + user + ", configuration=" + configuration +
							", cono=" + cono + ", divi=" + divi, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to start debug subsystem for user=" + user + ", configuration=" + configuration +
					", cono=" + cono + ", divi=" + divi, e);
		}
	}



	/**
	 * Writes every supervisor property to a single UTF-8 file and returns it, or returns an empty
	 * array when there is no supervisor.
	 */
	@Override
	public File[] dumpProperties(File outputDir) throws MAKException {
		// Example: address "srv" and port 8080 give the file name "srv_8080_properties.txt".
		File f = new File(outputDir, m_address +"_" + m_port + "_properties.txt");
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor == null) {
				return new File[0];
			}
			
			Map<String, PropertyValue> prop = supervisor.getProperties();
			StringBuffer properties = new StringBuffer();
		    for (Iterator<Entry<String, PropertyValue>> iterator = prop.entrySet().iterator();iterator.hasNext();) {
		        Entry<String, PropertyValue> entry = iterator.next();
		        // Only each value's string form is written, one per line; the map keys are not
		        // written.
		        properties.append(entry.getValue() + "\n");
		        
		    }
			FileUtils.writeStringToFile(f, properties.toString(), "UTF-8");
			return new File[] {f};
		} catch (IOException e) {
			throw new MAKException("Failed to dump properties to " + f, e);
		} catch (MAKException e) {
			throw new MAKException("Failed to dump properties to " + f, e);
		} 
	}



	/**
	 * Folds the active subsystems through findMostAppropriate and returns null when the user has
	 * none.
	 */
	@Override
	public DebugSubsystem getActiveSubsystem(String configuration, String user) throws MAKException {
		try {
			DebugSubsystem[] subsystems = listActiveSubsystems(configuration, user);
			DebugSubsystem subsystem = null;
			// Example: with configuration "PRD" and the list [A invalid, B "TST", C "PRD"], A is
			// replaced by B because A has no valid configuration, and B is replaced by C because C
			// matches exactly.
			for (int i = 0; i < subsystems.length; i++) {
					subsystem = findMostAppropriate(subsystem, subsystems[i], configuration);
			}
			return subsystem;
		} catch (MAKException e) {
			throw new MAKException("Failed to get active debug subsystem for user=" + user 
										+ " and configuration=" + configuration, e);
		}
	}

	/**
	 * Order of preference: any subsystem over none, a valid configuration over an invalid one,
	 * then an exact configuration match; in a tie the earlier subsystem is kept.
	 */
	private DebugSubsystem findMostAppropriate(DebugSubsystem current,
			DebugSubsystem newSys, String configuration) {
		
		if (current == null) {
			return newSys;
		}
		if (!current.hasValidConfiguration()) {
			return newSys;
		} else if (!newSys.hasValidConfiguration()) {
			return current;
		}
		// This compares the raw configuration argument, so a request for "MVX" matches a subsystem
		// whose configuration is literally "MVX".
		if (!current.getConfiguration().equals(configuration) && newSys.getConfiguration().equals(configuration)) {
			return newSys;
		}
		return current;
	}



	/**
	 * Unlike most other operations, this one throws when no supervisor is available; the exception
	 * is then wrapped again by the catch below.
	 */
	@Override
	public String getServerViewURL() throws MAKException {
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor == null) {
				throw new MAKException("No foundation API supervisor available");
			}
			String url = supervisor.getAppletUrl();
			if (url == null) {
				LOGGER.warn("No Server View URL provided by foundation");
				StringBuffer baseUrl = new StringBuffer(m_address);
				baseUrl.append(":").append(m_port);
				
				if (isUseSSL()) {
					url = "https://" + baseUrl;
				} else {
					url = "http://" + baseUrl;
				}
			}
			return url;
		} catch (MAKException e) {
			throw new MAKException("Failed to retrieve the server view URL for " + m_address + ":" + m_port, e);
		} catch (IOException e) {
			throw new MAKException("Failed to retrieve the server view URL for " + m_address + ":" + m_port, e);
		}
	}
	

	@Override
	public String toString() {
		return "API runtime handler for " + m_address + ", " + m_port;
		
	}



	/**
	 * A missing supervisor and a missing property both end in the same exception here.
	 */
	@Override
	public int getIntProperty(String name) throws MAKException {
		PropertyValue pv = getProperty(name);
		if (pv != null) {
			return pv.getIntValue();
		}
		throw new MAKException("Error looking up MOVEX property \"" + name + "\"");
	}



	/**
	 * Reads the property from the "MOVEX" group and returns null when no supervisor is available.
	 */
	private PropertyValue getProperty(String name) throws MAKException {
		try {
			Supervisor supervisor = getSupervisor();
			if (supervisor == null) {
				return null;
			}
			PropertyValue pv = supervisor.getProperty("MOVEX", name);
			return pv;
		} catch (MAKException e) {
			throw new MAKException("Failed to lookup value for MOVEX property " + name, e);
		} catch (IOException e) {
			throw new MAKException("Failed to lookup value for MOVEX property " + name, e);
		}
	}

}
