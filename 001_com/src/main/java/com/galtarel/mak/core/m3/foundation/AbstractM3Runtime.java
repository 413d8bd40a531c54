/*
 * Serves as the base for runtimes reached at an address and port. Subclasses supply raw class and
 * view paths, along with listing and shutting down debug subsystems. The final getters pass the
 * raw paths through a separator conversion, and shutdownSubSystemsForUser walks the listed
 * subsystems of one user and configuration, shutting each one down.
 */
package com.galtarel.mak.core.m3.foundation;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractM3Runtime {
	private static final Logger LOGGER = Logger.getLogger(AbstractM3Runtime.class);
	protected String m_address;
	protected int m_port;
	
	public  AbstractM3Runtime(String address, int port) {
		m_address = address;
		m_port = port;
	}

	/**
	 * Converts the paths in any std format to windows format for windows exec use.
	 */
	private String convertToWinPaths(String path){
		// Every colon becomes the platform path separator, and then every slash becomes the
		// platform file separator. On Windows, "a/b:c/d" becomes "a\b;c\d". On Unix the string is
		// unchanged.
		String tmp = path.replaceAll(":",File.pathSeparator);
		tmp = tmp.replace('/', File.separatorChar);
		return tmp;
	}
	
	private String gridFix(String classpath) {
		String[] cpEntries = classpath.split(File.pathSeparator);
		String[] newCpEntries = cpEntries.clone();
		List<String> fndEntries = new ArrayList<String>();
		int j = 0;
		for(String cpEntrie : cpEntries) {
			if (isFndCpEntry(cpEntrie))
				fndEntries.add(cpEntrie);
			else {
				newCpEntries[j++] = cpEntrie;
				if (cpEntrie.matches(".*\\\\MVX\\\\[0-9]{4}\\\\base\\\\bindbg.*")) {
					for (String s : fndEntries)
						newCpEntries[j++]=s;
				}
			}
		}
		StringBuffer newClasspath = new StringBuffer();
		for (int i = 0; i < newCpEntries.length; i++) {
			if (i>0) newClasspath.append(File.pathSeparator);
			newClasspath.append(newCpEntries[i]);
		}
		return newClasspath.toString();
	}
	
	/**
	 * Checks if the classpath entry is a foundation entry
	 */
	private boolean isFndCpEntry(String cpEntry){
		if(cpEntry.matches(".*env\\\\[\\w]+\\\\Fix\\\\FND\\\\TFix.*")
			|| cpEntry.matches(".*FND\\\\[\\w]+\\\\Foundation.jar")
			|| cpEntry.matches("(.*\\\\)*FND\\\\.*"))
			return true;
		else
			return false;
	}
	
	/**
	 * Subclasses provide only the raw form. This final method always applies the same conversion.
	 */
	public final String getClassPath(String configuration) throws MAKException {
		return convertToWinPaths(getRawClassPath(configuration));
	}
	
	protected abstract String getRawClassPath(String configuration) throws MAKException;
	
	public final String getViewPath(String configuration) throws MAKException {
		return convertToWinPaths(getRawViewPath(configuration));
	}
	
	protected abstract String getRawViewPath(String configuration) throws MAKException;
	
	/**
	 * A false result from one shutdown only logs a warning, and the loop moves on to the next
	 * subsystem. A MAKException from listing or from any shutdown ends the loop and is rethrown
	 * with the user and configuration in its message.
	 */
	protected final void shutdownSubSystemsForUser(String configuration, String user) throws MAKException{
		try{
			for(DebugSubsystem subSystem: listActiveSubsystems(configuration, user)){
				if(!shutdownDebugSubsystem(subSystem)){
					LOGGER.warn("Failed to stop debug subsystem " + subSystem);
				}
			}
		} catch (MAKException e) {			
			throw new MAKException("Error shutting down debug subsystems for user="+user+" and configuration="+configuration, e);
		}
	}
	
	protected abstract boolean shutdownDebugSubsystem(DebugSubsystem subSystem) throws MAKException;
	
	protected abstract DebugSubsystem[] listActiveSubsystems(String configuration, String user) throws MAKException;

	protected final String getAddress() {
		return m_address;
	}

	protected final int getPort() {
		return m_port;
	}
	
}
