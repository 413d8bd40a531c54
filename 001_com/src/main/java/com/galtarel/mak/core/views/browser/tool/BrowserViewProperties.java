/*
 * Builds the browser tool's settings from a startup argument map and the properties file it names,
 * checking each value and throwing MAKException at the first missing or invalid one. The
 * constructor calls the loaders in a fixed order because later loaders read fields set by earlier
 * ones. The properties file comes first, the root path before the version, the version before the
 * viewdef port and MEX path checks, and the environment name before the database file lookup.
 * After construction, values are only read through the getters.
 */
package com.galtarel.mak.core.views.browser.tool;

import com.galtarel.mak.core.util.Address;
import com.galtarel.mak.core.util.PropertiesUtil;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class BrowserViewProperties {

	/* constants */
	public static final String PROPERTIES = "properties";
	public static final String FIRST_RUN = "firstrun";
	public static final String BE_HOST = "mak.hostname";
	public static final String VIEWDEF_PORT = "mak.viewdefport";
	public static final String ROOT_PATH = "mak.rootpath";
	public static final String MNE_PATH = "mak.mnepath";
	public static final String ENV_NAME = "mak.environment";
	public static final String MEX_PATH = "mak.mexpath";
	public static final String SERVER_PORT = "mak.serverport";

	/**
	 * Expected under root/tools/mak/<environment>; it supplies the four mak.db.* values checked in
	 * loadDBProperties.
	 */
	public static final String LPD_PROPERTIES_FILE = "lpd.properties";

	/**
	 * Only the PROPERTIES and FIRST_RUN entries of this map are read.
	 */
	private Map<String, String> m_arguments;

	/* attributes */
	private Properties m_properties;
	private boolean m_firstrun;
	private Address m_beHost;
	private Path m_rootPath;
	private String m_version;
	/**
	 * Set only when the version does not start with "12", otherwise left null.
	 */
	private String m_viewDefPort;
	/**
	 * Set only when the version starts with "12", otherwise left null.
	 */
	private Path m_mexPath;
	private String m_envName;
	private Path m_mnePath;
	private int m_serverPort;
	private Properties m_dbProps;

	/**
	 * Constructor
	 * 
	 * @param arguments
	 *            the arguments
	 * @throws MAKException
	 *             if anything goes wrong
	 */
	public BrowserViewProperties(Map<String, String> arguments)
			throws MAKException {
		m_arguments = arguments;

		// loadProperties must run first, since every later property lookup dereferences
		// m_properties; any loader that throws aborts construction.
		loadProperties();
		loadFirstRunArgument();
		loadRootPathArgument();
		loadVersion();
		loadBEHostArgument();
		loadViewDefPortArgument();
		loadMexPathArgument();
		loadEnvironmentArgument();
		loadMnePathArgument();
		loadServerPort();
		loadDBProperties();
	}

	/**
	 * Returns true if the application is in startup mode
	 * 
	 * @return true if applicaton is starting up
	 */
	public final boolean isFirstRun() {
		return m_firstrun;
	}

	/**
	 * Returns the business engine host
	 * 
	 * @return BE host name
	 */
	public final Address getBEHost() {
		return m_beHost;
	}

	/**
	 * Returns the root path
	 * 
	 * @return root path
	 */
	public final Path getRootPath() {
		return m_rootPath;
	}

	/**
	 * Returns the version
	 * 
	 * @return version
	 */
	public final String getVersion() {
		return m_version;
	}

	/**
	 * Returns the view def port
	 * 
	 * @return view def port
	 */
	public final String getViewDefPort() {
		return m_viewDefPort;
	}

	/**
	 * Returns the MEX path
	 * 
	 * @return MEX path
	 */
	public final Path getMEXPath() {
		return m_mexPath;
	}

	/**
	 * Returns the environment name
	 * 
	 * @return environment name
	 */
	public final String getEnvName() {
		return m_envName;
	}

	/**
	 * Returns the MNE path
	 * 
	 * @return MNE path
	 */
	public final Path getMNEPath() {
		return m_mnePath;
	}

	/**
	 * Returns the server port
	 * 
	 * @return server port
	 */
	public final int getServerPort() {
		return m_serverPort;
	}

	/**
	 * Returns the database properties
	 * 
	 * @return database properties
	 */
	public final Properties getDBProperties() {
		return m_dbProps;
	}

	private void loadProperties() throws MAKException {
		String propFile = m_arguments.get(PROPERTIES);

		// A missing argument and a path that does not exist give separate error messages.
		if (propFile != null) {
			File file = new File(propFile);
			if (file.exists()) {
				m_properties = PropertiesUtil.load(file);
			} else {
				throw new MAKException("File not found: " + propFile);
			}
		} else {
			throw new MAKException("Missing path argument: " + PROPERTIES);
		}
	}

	private void loadFirstRunArgument() throws MAKException {
		String firstRun = m_arguments.get(FIRST_RUN);

		if (firstRun != null && firstRun.length() > 0) {
			// Only the exact lowercase strings are accepted, so "TRUE" is rejected here even
			// though parseBoolean alone would read it as true.
			if ("true".equals(firstRun) || "false".equals(firstRun)) {
				m_firstrun = Boolean.parseBoolean(firstRun);
			} else {
				throw new MAKException("Invalid value must be 'true' or 'false' only: " + FIRST_RUN);
			}
		} else {
			throw new MAKException("Missing argument: " + FIRST_RUN);
		}
	}
	
	private void loadRootPathArgument() throws MAKException {
		String rootPath = m_properties.getProperty(ROOT_PATH);

		if (rootPath != null && rootPath.length() > 0) {
			m_rootPath = new Path(rootPath);
			
			// The root must exist on disk, because the version, environment and database file are
			// all resolved beneath it.
			if(!m_rootPath.toFile().exists()){
				throw new MAKException("Invalid path: "+m_rootPath.toOSString());
			}
		} else {
			throw new MAKException("Missing property: " + ROOT_PATH);
		}
	}

	private void loadVersion() throws MAKException{
		// Needs m_rootPath, so this must run after loadRootPathArgument.
		m_version = BrowserViewUtil.getVersion(m_rootPath);
	}

	private void loadBEHostArgument() throws MAKException {
		String hostname = m_properties.getProperty(BE_HOST);
		
		if(hostname!=null){
			m_beHost = new Address(hostname);
			// A hostname string whose Address gives back an empty name is rejected, even though
			// the property itself was present.
			if("".equals(m_beHost.getName())){
				throw new MAKException("Invalid hostname: "+hostname);
			}
		}else{
			throw new MAKException("Missing property: " + BE_HOST);
		}
	}

	private void loadViewDefPortArgument() throws MAKException {
		// A version such as "12.1" skips this check, while "11.0" makes the port mandatory; the
		// port is kept as an unparsed string.
		if (!m_version.startsWith("12")) {
			String port = m_properties.getProperty(VIEWDEF_PORT);

			if (port != null && port.length() > 0) {
				m_viewDefPort = port;
			} else {
				throw new MAKException("Missing required property for BE Version "+m_version+": " + VIEWDEF_PORT);
			}
		}
	}

	private void loadMexPathArgument() throws MAKException {
		if (m_version.startsWith("12")) {
			String mexPath = m_properties.getProperty(MEX_PATH);

			if (mexPath != null) {
				// Double quotes are removed first, so a value written as "\"C:/mex\"" becomes the
				// path C:/mex.
				m_mexPath = new Path(mexPath.replaceAll("\"", ""));
				
				if(!m_mexPath.toFile().exists()){
					throw new MAKException("Invalid MEX path: "+m_mexPath.toOSString());
				}
			} else {
				throw new MAKException("Missing required property for BE Version "+m_version+": "+MEX_PATH);
			}
		}
	}
	
	private void loadEnvironmentArgument() throws MAKException{
		String envName = m_properties.getProperty(ENV_NAME);
		
		if(envName!=null && envName.length()>0){
			// For a root of /opt/be and environment "dev", the directory /opt/be/env/dev must
			// exist.
			IPath envPath = m_rootPath.append("env").append(envName);
			if(envPath.toFile().exists()){
				m_envName = envName;
			}else{
				throw new MAKException("Invalid path: "+envPath.toOSString());
			}
		}else{
			throw new MAKException("Missing property: "+ENV_NAME);
		}
	}

	private void loadMnePathArgument() throws MAKException{
		String mnePath = m_properties.getProperty(MNE_PATH);
		if(mnePath != null && mnePath.length()>0){
			// Quotes are stripped here in the same way as for the MEX path before the existence
			// check.
			m_mnePath = new Path(mnePath.replaceAll("\"", ""));
			if(!m_mnePath.toFile().exists()){
				throw new MAKException("Invalid path: "+m_mnePath.toOSString());
			}
		}else{
			throw new MAKException("Missing property: "+MNE_PATH);
			
		}
	}

	private void loadServerPort() throws MAKException{
		String serverPort = m_properties.getProperty(SERVER_PORT);
		
		if(serverPort != null && serverPort.length()>0){
			try{
				// No range check is made, so "-1" is accepted, while "80a" raises
				// NumberFormatException and is reported as an invalid port.
				m_serverPort = Integer.parseInt(serverPort);
			}catch(NumberFormatException e){
				throw new MAKException("Invalid server port: "+serverPort);
			}  
		}else{
			throw new MAKException("Missing property: "+SERVER_PORT);
		}
	}

	private void loadDBProperties() throws MAKException{
		// With root /opt/be and environment "dev", this resolves to
		// /opt/be/tools/mak/dev/lpd.properties.
		IPath propertiesFile = m_rootPath.append("tools").append("mak").append(m_envName).append(LPD_PROPERTIES_FILE);
		
		if(propertiesFile.toFile().exists()){
			m_dbProps = PropertiesUtil.load(propertiesFile.toFile());
			
			// Each of the four keys must have a non-empty value, and the first one missing stops
			// the load.
			checkProperty(propertiesFile,"mak.db.driver");
			checkProperty(propertiesFile,"mak.db.url");
			checkProperty(propertiesFile,"mak.db.user");
			checkProperty(propertiesFile,"mak.db.password");
		}else{
			throw new MAKException("Property file not found: "+propertiesFile.toOSString());
		}
	}

	/**
	 * Reads m_dbProps, so it is only valid once loadDBProperties has loaded the file; the path is
	 * used only for the error message.
	 */
	private void checkProperty(IPath propertiesFile, String property) throws MAKException{
		if(isEmpty(m_dbProps.getProperty(property))){
			throw new MAKException("Missing property "+property+" in "+propertiesFile.toOSString());
		}
	}
	
	/**
	 * Treats both null and "" as empty; whitespace-only strings count as present.
	 */
	private boolean isEmpty(String string){
		return string==null||string.length()==0;
	}
}
