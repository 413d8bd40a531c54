package com.galtarel.mak.core.m3.foundation;

import com.galtarel.mak.util.MAKException;

import java.io.File;

/**
 * Declares a runtime's operations: listing configurations, getting class and view paths,
 * activating and deactivating debug users, listing, starting and shutting down debug subsystems,
 * dumping properties, and reading the server view URL and integer properties. Each operation may
 * throw MAKException. Interface methods are public, so a class that implements this and also
 * extends AbstractM3Runtime must widen listActiveSubsystems and shutdownDebugSubsystem from
 * protected to public.
 */
public interface M3Runtime {
	public abstract M3ConfigurationInfo[] listConfigurations() throws MAKException;
	public String getClassPath(String configuration) throws MAKException;
	public String getViewPath(String configuration) throws MAKException;
	public boolean activateDebugUser(String aUser) throws MAKException;
	public boolean deactivateDebugUser(String configuration, String aUser) throws MAKException;
	public boolean isActiveDebugUser(String aUser) throws MAKException;
	public DebugSubsystem[] listActiveSubsystems(String configuration, String aUser) throws MAKException;
	public boolean shutdownDebugSubsystem(DebugSubsystem aSub) throws MAKException;
	public boolean startDebugSubsystem(String configuration, String aUser) throws MAKException;
	public boolean startDebugSubsystem(String configuration, String aUser, String srcPath, String srcModule) throws MAKException;
	public File[] dumpProperties(File aFile) throws MAKException;
	public DebugSubsystem getActiveSubsystem(String configuration, String aUser) throws MAKException;
	
	/**
	 * Get server view debug server URL
	 * @return server view debug server URL
	 */
	public String getServerViewURL() throws MAKException;
	
	/**
	 * Get int value of property param
	 */
	public int getIntProperty(String property) throws MAKException;
}
