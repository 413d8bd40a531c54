package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.http.AbstractHTMLResultHandler;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;

/**
 * This class implements an M3 ServerViewHandler that is used to shutdown debug
 * subsystems that eventually are active in the M3 ServerView system.
 * 
 * Usage 1. Create the handler with a DebugSubsystem object
 * m_wsoHandler = new ShutdownDebugSubsystemHandler( debugSys ); 2. Perform a
 * request to ServerView with this handler as a parameter.
 * m_viewConnection.handle( m_wsoHandler ); 3. You can now use
 * getResult() to retrieve the result.
 *  
 */
public final class ShutdownDebugSubsystemHandler extends AbstractHTMLResultHandler
   implements ServerViewHandler
{
	/**
	 * Stays false until a reply has been parsed.
	 */
	private boolean m_isShutdown;
	private DebugSubsystem m_debugSystem;
	
	/**
	 * Construct an M3 ServerView handler that shuts down the given debug subsystem.
	 */
	public ShutdownDebugSubsystemHandler( DebugSubsystem dbgSys )
	{
		this.m_debugSystem = dbgSys;
	}

	/**
	 * Extracts the result of the operation
	 * 
	 * @param response
	 *            text contents
	 */
	public void parseHTML( String response )
	{
		// The reply must contain both words, each at an index greater than zero, for the shutdown
		// to count as successful.
		m_isShutdown =  response.indexOf( "Shutdown" ) > 0 && 
								   response.indexOf( "starting" ) > 0;
	}
	
	/**
	 * Implements ServerViewHandler.getCommand
	 */
	public String getCommand( String baseURL )
	{	
		// The base URL is ignored. The URL comes from the DebugSubsystem, which may have been
		// built from the status page or derived from its start link.
		return m_debugSystem.getShutdownURL().toString();			
	}
	
	/**
	 * Implements ServerViewHandler.handleResponse
	 */
	public void handleResponse( InputStream response )
	   throws MAKException
	{
		parseResponse( this, response );
	}
	
	/**
	 * Returns the parsed result of the operation 
	 * @return true if the operation completed successfully, false otherwise
	 */
	public boolean getResult()
	{
		return m_isShutdown;
	}
}
