/*
 * Records message additions and replacements for one language file as tab-separated lines, kept in
 * memory until `close()` writes them to a log file next to it. `log()` builds the shared line
 * prefix on first use. It also loads any existing log text once, so new lines follow the old ones,
 * and skips ids it has already recorded. Nothing reaches disk unless `close()` is called after the
 * `log()` calls.
 */
package com.galtarel.mak.core.model.language;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public final class ClashLogger {
  private static final Logger LOGGER = Logger.getLogger( ClashLogger.class );
  /**
   * Appended to the first eight characters of the language file name to form the log file name.
   */
  private static final String MERGE_CLASH_LOG = "_merge_log.txt";
  private static final String FILE_ENCODING = "UTF-8";
  
  private final File m_logFile;
  private final String m_lngFileName;
  private String m_baseMsg;
  private String m_fileContent;
  private String m_actionNumber;
  /**
   * Ids already logged by this instance; used so each id yields at most one line.
   */
  private List<String> m_ids;

  ClashLogger( final File lngFile )
  {
    this( lngFile, "" );
  }
  
  public ClashLogger( final File lngFile, final String actionNumber )
  {
    // The language file name must have at least eight characters, or `substring` throws; for
    // example `ABCDEFGH.xml` gives `ABCDEFGH_merge_log.txt` in the same folder.
    final String logFileName = lngFile.getName().substring( 0, 8 ).concat( MERGE_CLASH_LOG );
    this.m_logFile = new File( lngFile.getParentFile(), logFileName );
    this.m_lngFileName = lngFile.getName();
    this.m_fileContent = null;
    this.m_baseMsg = null;
    this.m_actionNumber = actionNumber;
    this.m_ids = new ArrayList< String >();
  }

  void log( final String id, final String newMsg, final String oldMsg ) throws MAKException
  {
    // A repeated id is ignored for the lifetime of this logger, so only its first change is kept.
    if( m_ids.contains( id ) ) return;
    try
    {
      String newLine = null;

      // Built once, so every line from this instance carries the user and minute timestamp of the
      // first call.
      if( m_baseMsg == null )
      {
        final StringBuffer buffer = new StringBuffer( MAKPreferences.getUser() ).append( '\t' );
        final SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmm" );
        buffer.append( format.format( Calendar.getInstance().getTime() ) ).append( '\t' );
        buffer.append( m_actionNumber ).append( '\t' );
        buffer.append( m_lngFileName ).append( '\t' );
        buffer.append( "For id \"" );
        m_baseMsg = buffer.toString();
      }

      // A null old message means the id is new; otherwise the old text is trimmed and the new one
      // is kept as is.
      if( oldMsg == null )
      {
        newLine = m_baseMsg.concat( id + "\", the message \"" + newMsg + "\" was added." );
      } else
      {
        newLine = m_baseMsg.concat( id + "\", the message \"" + oldMsg.trim() + "\" was replaced by message \"" + newMsg + "\"." );
      }
      // The existing log file is read only on the first line, when nothing is buffered yet.
      if( ( m_fileContent == null ) && m_logFile.exists() )
      {
        m_fileContent = FileUtils.readFileToString( this.m_logFile, FILE_ENCODING );
      }
      if( m_fileContent == null )
      {
        m_fileContent = newLine;
      } else
      {
        // Lines are joined with CRLF and no trailing line break is added.
        m_fileContent += ( "\r\n" + newLine );
      }
      // The id is marked as logged only after its line has been buffered, so a failed read leaves
      // it retryable.
      m_ids.add( id );
    } catch( FileNotFoundException e )
    {
      throw new MAKException( "Could not open " + m_logFile, e );
    } catch( UnsupportedEncodingException e )
    {
      throw new MAKException( "Could not open " + m_logFile, e );
    } catch( IOException e )
    {
      throw new MAKException( "Could not open " + m_logFile, e );
    }
  }

  /**
   * Overwrites the log file with the whole buffer; a write failure is only logged, not thrown.
   */
  void close()
  {
    try
    {
      if( m_fileContent != null )
      {
        FileUtils.writeStringToFile( m_logFile, m_fileContent, FILE_ENCODING );
      }
    } catch( IOException ioe )
    {
      final String msg = "Could not save file " + m_logFile + ".";
      LOGGER.error( msg, ioe );
    }
  }
  
  public File getLogFile()
  {
    return m_logFile;
  }
}
