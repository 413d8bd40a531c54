package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.http.AbstractHTMLResultHandler;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;

/**
 * This class implements an M3 ServerViewHandler that is used to start debugging
 * in the M3 ServerView system.
 * 
 * Usage 1. Create the handler with a string representing a user.
 * m_wsoHandler = new StartDebugSubsystemHandler( "SUUSER1" ); 2. Perform a
 * request to ServerView with this handler as a parameter.
 * m_viewConnection.handle( m_wsoHandler ); 3. You can now use
 * getResult() to retrieve the result.
 *  
 */
public final class StartDebugSubsystemHandler extends AbstractHTMLResultHandler
   implements ServerViewHandler
{
   private String m_user;
   private String m_cono;
   /**
    * Company and division are optional. When null, they are sent as empty parameters.
    */
   private String m_divi;
   private boolean m_isDebugSubsystemStarted;

   /**
    * Construct an M3 ServerView handler that starts a debug subsystem for the
    * given user.
    */
   public StartDebugSubsystemHandler( String user )
   {
      this.m_user = user;
   }

   /**
    * Construct an M3 ServerView handler that starts a debug subsystem for the
    * given user, company and division.
    */
   public StartDebugSubsystemHandler( String user, String cono, String divi )
   {
      this( user );
      this.m_cono = cono;
      this.m_divi = divi;
   }

   /**
    * Implements ServerViewHandler.getCommand
    */
   public String getCommand( String baseURL )
   {
      // Server/runjob?pgm=TST001&usr=SUUSER1&cono=991&divi=&type=Batch&run=Run
      String result = baseURL + "/runjob?pgm=TST001&usr=" + m_user + "&cono="
         + getCono() + "&divi=" + getDivi() + "&type=Batch&run=Run";
      return result;
   }

   private String getCono()
   {
      if (m_cono == null)
      {
         return "";
      }
      return m_cono;
   }

   private String getDivi()
   {
      if (m_divi == null)
      {
         return "";
      }
      return m_divi;
   }

   /**
    * Implements ServerViewHandler.handleResponse
    */
   public void handleResponse( InputStream response )
      throws MAKException
   {
      parseResponse( this, response );
   }

   public void parseHTML( String response )
   {
      // The reply must contain both "started" and "running", each at an index greater than zero.
      // Otherwise the result stays false.
      m_isDebugSubsystemStarted = response.indexOf( "started" ) > 0
         && response.indexOf( "running" ) > 0;
   }
   /**
    * Returns the parsed result of the operation
    * 
    * @return true if the operation completed successfully, false otherwise
    */
   public boolean getResult()
   {
      return m_isDebugSubsystemStarted;
   }
}
