package com.galtarel.mak.core.views.browser.tool;

import com.galtarel.mak.core.util.Address;
import com.galtarel.mak.core.util.PropertiesUtil;
import com.galtarel.mak.core.views.browser.objects.BrowserViewEntity;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Static helpers for the browser view: folder and entity-name constants, description parsing from
 * source files, database schema creation, and building entity paths.
 */
public final class BrowserViewUtil {	
	public static final String				BASE						= "base";
	public static final String				SP							= "SP";
	public static final String				HFIX						= "HFix";
	public static final String				TFIX						= "TFix";
	public static final String				VFIX						= "VFix";
	
	public static final String				BINDBG						= "bindbg";
	public static final String				BINOPT						= "binopt";
	public static final String				SRC							= "src";
	
	public static final String				EXTENSION_CLASS				= "class";
	public static final String				EXTENSION_JAVA				= "java";
	
	public static final String				FOLDER_ENV					= "env";
	public static final String				FOLDER_FIX					= "Fix";
	
	public static final String				PATH_MVX					= "mvx";
	public static final String				PATH_APP					= "app";
	public static final String				PATH_PGM					= "pgm";
	public static final String				PATH_PLIST					= "plist";
	public static final String				PATH_UTIL					= "util";
	public static final String				PATH_OUT					= "out";
	public static final String				PATH_OBJ					= "obj";
	public static final String				PATH_DS						= "ds";
	public static final String				PATH_DB						= "db";
	public static final String				PATH_DTA					= "dta";
	public static final String				PATH_DEF					= "def";
	public static final String				PATH_DSP					= "dsp";
	public static final String				PATH_CUSTOMER				= "customer";
	public static final String				PATH_MARKET					= "market";
		
	// DBI paths
	public static final IPath[]			DBI_PACKAGES_PATHS			= { new Path( PATH_MVX ).append( PATH_DB ).append( PATH_DTA ) };
	
	// Data Structure paths
	public static final IPath[]			DS_PACKAGES_PATHS			= { new Path( PATH_MVX ).append( PATH_APP ).append( PATH_DS ) };
	
	// OutInterface paths	
	public static final IPath[]			OUT_PACKAGES_PATHS			= { new Path( PATH_MVX ).append( PATH_OUT ).append( PATH_OBJ ) };
	
	// Program paths
	public static final IPath[]			PROGRAM_PACKAGES_PATHS		= { 
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_PGM ),
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_PGM ).append( PATH_CUSTOMER ),
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_PGM ).append( PATH_MARKET ),
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_PLIST ),
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_PLIST ).append( PATH_CUSTOMER ),
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_PLIST ).append( PATH_MARKET ),
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_UTIL ),
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_UTIL ).append( PATH_CUSTOMER ),
		new Path( PATH_MVX ).append( PATH_APP ).append( PATH_UTIL ).append( PATH_MARKET )
	};
	
	// Misc folder above version number
	public static final String				FOLDER_TOOLS				= "tools";
	public static final String				FOLDER_LANG					= "Languages";
	public static final String				FOLDER_HELP					= "Help";
	public static final String				FOLDER_SUB_HELP				= "FieldHelp";
	public static final String				FOLDER_VIEWDEF				= "ViewDefinitions";
	public static final String				FOLDER_MAK					= "mak";
		
	public static final String				ENTITY_PROGRAM				= "Program";
	public static final String				ENTITY_OUT					= "Out Interface";
	public static final String				ENTITY_DS					= "Data Structure";
	public static final String				ENTITY_HELP					= "Field Help";
	public static final String				ENTITY_LANGUAGE				= "Language";
	public static final String				ENTITY_VIEWDEF				= "View Definition";
	public static final String				ENTITY_DBI					= "Database Interface";
	
	/**
	 * These are the locationFlag values taken by the view definition folder methods.
	 */
	public static final int					VIEWDEF_LOCATION_BASE		= 0;
	public static final int					VIEWDEF_LOCATION_FIX		= 1;
	public static final int					VIEWDEF_LOCATION_SP			= 2;
			
	protected final static Logger			LOGGER						= Logger.getLogger( BrowserViewUtil.class );
	
	/**
	 * Default Constructor. Do not instantiate this class
	 */
	private BrowserViewUtil() {	}
	
	/**
	 * Concatenate the elements of the path by using the specified separator
	 * 
	 * @param pkg
	 * @param separator
	 * @return separator seperated string
	 */
	public static String changeSeparator( IPath pkg, String separator ) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for( String segment : pkg.segments() ) {
			// The separator goes only between segments: mvx/app/pgm with "." gives "mvx.app.pgm",
			// and an empty path gives "".
			if( i++ > 0 ) {
				sb.append( separator );
			}
			sb.append( segment );
		}
		
		return sb.toString();
	}	
		
	
	/**
	 * Extract a programs description from the mak comments
	 * 
	 * @param file
	 * @return the description
	 */
	@SuppressWarnings("deprecation")
	public static String extractPgmDescription( File file ) {
		// Parse the program source to extract the description
		StringBuffer sb = new StringBuffer();
		BufferedInputStream reader = null;
		try {
			// Each byte is taken as one char, and a line is examined only once its newline has
			// been read. The buffer holds just the current line.
			reader = new BufferedInputStream( new FileInputStream( file ) );
			int b = 0;
			while( ( b = reader.read() ) >= 0 ) {
				sb.append( ( char )b );
				if( ( char )b == '\n' ) {
					String line = sb.toString().trim();
					// Reading stops at the class declaration, so the description must appear in
					// the header comment above it. Otherwise "" is returned.
					if( line.startsWith( "public class" ) ) {
						return "";
					}
					else if( line.indexOf( "<BR><B><FONT SIZE=+2>" ) > 0 ) {
						return fixPgmDescription( line );
					}
					sb = new StringBuffer();
				}
			}
			// This is reached only at end of input without the class declaration or the marker. It
			// returns the text after the last newline, which is "" when the file ends with one.
			return sb.toString();
		}
		catch( FileNotFoundException e ) {
			LOGGER.error( e.getMessage(), e );
		}
		catch( IOException e ) {
			LOGGER.error( e.getMessage(), e );
		}
		finally {
			// Runs on every exit, including the early returns inside the loop.
			IOUtils.closeQuietly( reader );
		}
		
		return "";
	}
	
	/**
	 * Extract the description of a program from the html tags.
	 * 
	 * @param line
	 * @return the description
	 */
	private static String fixPgmDescription( String line ) {
		// This runs only for lines containing markStart, so offset is never negative. For example,
		// "* <BR><B><FONT SIZE=+2>Work with orders</FONT></B><BR><BR>" yields "Orders". Without
		// the end marker, the rest of the line is used.
		final String markStart = "<BR><B><FONT SIZE=+2>", markEnd = "</FONT></B><BR><BR>";
		final String trimString = "work with";
		
		int offset = line.indexOf( markStart );
		int width = line.indexOf( markEnd );
		StringBuffer fixed = new StringBuffer();
		String temp = "";
		if( width < 0 ) {
			temp = line.substring( offset + markStart.length() ).trim();
		}
		else {
			temp = line.substring( offset + markStart.length(), width ).trim();
		}
		// The prefix is removed only when it starts the text, compared case-insensitively.
		offset = temp.toLowerCase().indexOf( trimString );
		if( offset == 0 ) {
			temp = temp.substring( offset + trimString.length() ).trim();
		}
		// Only the first character is upper-cased. An empty remainder gives "".
		if( temp.length() > 0 ) {
			fixed.append( temp.substring( 0, 1 ).toUpperCase() );
			fixed.append( temp.substring( 1 ) );
		}
			
		return fixed.toString();
	}
	
	/**
	 * Builds a default sql string using quotes
	 * 
	 * @param value
	 * @return sql string in quotes
	 */
	public static String sql( String value ) {
		// Single quotes are doubled, so O'Neil becomes 'O''Neil'. Null is returned as null, not as
		// the text NULL.
		if( value != null ) {
			return "'" + value.replaceAll( "'", "''" )  + "'";
		}
		return value;
	}
		
	
	/**
	 * Try to lookup the better ip address.
	 * 
	 * @param mappingFile
	 * @param address
	 * @return the IP address
	 */
	public static String lookupIP( File mappingFile, Address address ) {
		String mappedIP = "";
		if( mappingFile.exists() ) {
			Properties properties = PropertiesUtil.load( mappingFile );
			// Candidates are tried in this order, and the first one matching any key,
			// case-insensitively, wins. A missing file or no match falls back to the address IP.
			for( String adr : new String[] { address.toString(), address.getIP(), address.getName(), address.getQualifiedName() } ) {
				Enumeration<Object> keys = properties.keys();
				while( keys.hasMoreElements() ) {
					String key = keys.nextElement().toString();
					if( adr.equalsIgnoreCase( key ) ) {
						mappedIP = properties.getProperty( key );
						return mappedIP;
					}
				}
			}
		}
		mappedIP = address.getIP();
		return mappedIP;
	}
	
	/**
	 * Create the needed database structure 
	 * 
	 * @param connection
	 * @param schema
	 * @return boolean - True if creation was successful 
	 * @throws MAKException
	 */
	public static boolean createDBStructure( Connection connection, String schema ) throws MAKException {
		// The tables are created in this order because the entity table adds foreign keys to
		// component, type and location. The &= operator does not short-circuit, so every step runs
		// even after an earlier one fails. The method returns true only if all four succeed.
		StringBuffer sb = new StringBuffer();
		try {
			Statement stmt = connection.createStatement();
			boolean result = BrowserViewUtil.createComponentTable( stmt, schema );
			result &= BrowserViewUtil.createTypeTable( stmt, schema );
			result &= BrowserViewUtil.createLocationTable( stmt, schema );
			result &= BrowserViewUtil.createEntityTable( stmt, schema );
			if( result ) {
				LOGGER.info( "Successfully created database structure." );
			}
			return result;
		}
		catch( SQLException e ) {
			throw new MAKException( sb.toString(), e );
		}
	}
	
	/**
	 * Create the entity table
	 * 
	 * @param stmt
	 * @param schema
	 * @return boolean True if OK or false
	 */
	private static boolean createEntityTable( Statement stmt, String schema ) {
		// All statements share one try block, so the first failure stops the rest. If the table
		// already exists, the trigger, the indexes and the foreign keys are skipped and false is
		// returned. The DDL uses SQL Server syntax: IDENTITY, GETDATE() and the inserted
		// pseudo-table.
		try {
			StringBuffer sb = new StringBuffer();
			sb = new StringBuffer();
			sb.append( "CREATE TABLE " ).append( schema ).append( ".entity (\n" );
			sb.append( "   id int PRIMARY KEY IDENTITY(1, 1) NOT NULL, \n" );
			sb.append( "   name VARCHAR(40) NOT NULL,\n" );
			sb.append( "   type_id int NOT NULL,\n" );
			sb.append( "   component_id int NOT NULL,\n" );
			sb.append( "   package VARCHAR(20),\n" );
			sb.append( "   location_id int NOT NULL,\n" );
			sb.append( "   path VARCHAR(500) NOT NULL,\n" );
			sb.append( "   description VARCHAR(200),\n" );
			sb.append( "   last_updated DATETIME DEFAULT GETDATE() NOT NULL\n" );
			sb.append( ")\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			sb.append( "CREATE TRIGGER tr_entity_last_updated\n" );
			sb.append( "ON " ).append( schema ).append( ".entity\n" );
			sb.append( "AFTER UPDATE AS\n" );
			sb.append( "BEGIN\n" );
			// Updates that set last_updated themselves keep their value. The trigger's own UPDATE
			// sets last_updated, so if it fires again for that update, the guard ends the chain.
			sb.append( "  IF NOT UPDATE(last_updated)\n" );
			sb.append( "    UPDATE " ).append( schema ).append( ".entity SET last_updated = GETDATE()\n" );
			sb.append( "    WHERE id IN (SELECT id FROM inserted)\n" );
			sb.append( "END\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			// One row per file path.
			sb.append( "CREATE UNIQUE INDEX uniq_entity_1 ON " ).append( schema ).append( ".entity(path)\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			// A name may repeat across any combination of type, component, package and location,
			// but never within one combination.
			sb.append( "CREATE UNIQUE INDEX uniq_entity_2 ON " ).append( schema );
			sb.append( ".entity(name, type_id, component_id, package, location_id)\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			// The foreign keys come last and need the referenced tables to exist already.
			// createDBStructure creates those first.
			sb.append( "ALTER TABLE " ).append( schema ).append( ".entity ADD CONSTRAINT fk_component_id \n" );
			sb.append( "  FOREIGN KEY (component_id) REFERENCES " ).append( schema ).append( ".component(id)\n" );
		
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			sb.append( "ALTER TABLE " ).append( schema ).append( ".entity ADD CONSTRAINT fk_type_id \n" );
			sb.append( "  FOREIGN KEY (type_id) REFERENCES " ).append( schema ).append( ".type(id)\n" );
		
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			sb.append( "ALTER TABLE " ).append( schema ).append( ".entity ADD CONSTRAINT fk_location_id \n" );
			sb.append( "  FOREIGN KEY (location_id) REFERENCES " ).append( schema ).append( ".location(id)\n" );
		
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			return true;
		}
		catch( SQLException e ) {
			LOGGER.warn( "Failed to create entity table. " + e.getMessage() );
		}
		return false;
	}
	
	/**
	 * Create the location table
	 * 
	 * @param stmt
	 * @param schema 
	 * @return boolean True if OK or false
	 */
	private static boolean createLocationTable( Statement stmt, String schema ) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append( "CREATE TABLE " ).append( schema ).append( ".location (\n" );
			sb.append( "   id INT PRIMARY KEY IDENTITY(1, 1) NOT NULL, \n" );
			// VARCHAR(4) has to hold every location name, including fix names taken from folder
			// tokens. The defaults base, SP, VFix, TFix and HFix all fit.
			sb.append( "   name VARCHAR(4) NOT NULL\n" );
			sb.append( ")\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			sb.append( "CREATE UNIQUE INDEX uniq_location_1 ON " ).append( schema ).append( ".location(name)\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			return true;
		}
		catch( SQLException e ) {
			LOGGER.warn( "Failed to create location table. " + e.getMessage() );
		}
		return false;
	}
	
	/**
	 * Create the type table
	 * 
	 * @param stmt
	 * @param schema 
	 * @return boolean True if OK or false
	 */
	private static boolean createTypeTable( Statement stmt, String schema ) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append( "CREATE TABLE " ).append( schema ).append( ".type (\n" );
			sb.append( "   id INT PRIMARY KEY IDENTITY(1, 1) NOT NULL, \n" );
			// The longest default type name, "Database Interface", has 18 characters and fits in
			// 20.
			sb.append( "   name VARCHAR(20) NOT NULL\n" );
			sb.append( ")\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			sb.append( "CREATE UNIQUE INDEX uniq_type_1 ON " ).append( schema ).append( ".type(name)\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			return true;
		}
		catch( SQLException e ) {
			LOGGER.warn( "Failed to create type table. " + e.getMessage() );
		}
		return false;
	}
	
	/**
	 * Create the component table
	 * 
	 * @param stmt
	 * @param schema 
	 * @return boolean True if OK or false
	 */
	private static boolean createComponentTable( Statement stmt, String schema ) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append( "CREATE TABLE " ).append( schema ).append( ".component (\n" );
			sb.append( "   id INT PRIMARY KEY IDENTITY(1, 1) NOT NULL, \n" );
			sb.append( "   name VARCHAR(10) NOT NULL\n" );
			sb.append( ")\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			sb = new StringBuffer();
			sb.append( "CREATE UNIQUE INDEX uniq_component_1 ON " ).append( schema ).append( ".component(name)\n" );
			
			LOGGER.debug( sb.toString() );
			stmt.execute( sb.toString() );
			
			return true;
		}
		catch( SQLException e ) {
			LOGGER.warn( "Failed to create component table. " + e.getMessage() );
		}
		return false;
	}
	
	/**
	 * Insert some default data into the location and type table if not already existing
	 * 
	 * @param connection
	 * @param schema
	 * @throws MAKException
	 */
	public static void initDefaultValues( Connection connection, String schema ) throws MAKException {
		// Each insert logs its own failure and does not throw. Rows that already exist are
		// rejected by the unique name indexes and only cause a warning, so running this again is
		// harmless.
		Statement stmt = null;
		try {
			// Default branches
			stmt = connection.createStatement();
			for( String locationName : new String[] { BASE, SP, VFIX, TFIX, HFIX } ) {
				insertInto( stmt, schema + ".location", "name", locationName );
			}
			
			// Default entities
			for( String typeName : new String[] { ENTITY_PROGRAM, ENTITY_OUT, ENTITY_DS, ENTITY_HELP, ENTITY_LANGUAGE, ENTITY_VIEWDEF, ENTITY_DBI } ) {
				insertInto( stmt, schema + ".type", "name", typeName );
			}
		}
		catch( SQLException e ) {
			throw new MAKException( "Failed to init default values", e );
		}
	}
	
	/**
	 * Insert a value in the specified column in the specified table
	 * 
	 * @param stmt
	 * @param table
	 * @param column
	 * @param value
	 */
	private static void insertInto( Statement stmt, String table, String column, String value ) {
		// The value goes between quotes unchanged, so it must not contain a single quote. The
		// constants passed from initDefaultValues do not.
		String sql = new StringBuilder().append( "INSERT INTO " ).append( table ).append( " (" ).append( column ).append( ") values ('" ).append( value ).append( "')" ).toString();
		try {
			LOGGER.debug( sql );
			stmt.executeUpdate( sql );
		}
		catch( SQLException e ) {
			LOGGER.warn( "Insert statement failed: " + sql + ", " + e.getMessage() );
		}
	}
	
	/**
	 * Save the specified browser entity
	 * 
	 * @param schema
	 * @param name
	 * @param entityTypeId 
	 * @param componentId
	 * @param language 
	 * @param locationId - location.id
	 * @param absolutePath
	 * @throws MAKException 
	 */
	public static void save( Statement statement, String schema, String name, int entityTypeId, int componentId, String language, int locationId, String absolutePath ) throws MAKException {
		// The description defaults to null.
		save( statement, schema, name, entityTypeId, componentId, language, locationId, absolutePath, null );
	}
	
	/**
	 * Save the specified browser entity
	 * 
	 * @param statement
	 * @param name
	 * @param entityTypeId
	 * @param componentId
	 * @param language
	 * @param locationId
	 * @param absolutePath
	 * @param description
	 * @throws MAKException
	 */
	public static void save( Statement statement, String schema, String name, int entityTypeId, int componentId, String language, int locationId, String absolutePath, String description ) throws MAKException {
		// Duplicates fail by default.
		save( statement, schema, name, entityTypeId, componentId, language, locationId, absolutePath, description, true );
	}
	
	/**
	 * Save the specified browser entity
	 * 
	 * @param statement
	 * @param name
	 * @param entityTypeId
	 * @param componentId
	 * @param language
	 * @param locationId
	 * @param absolutePath
	 * @param description
	 * @throws MAKException
	 */
	public static void save( Statement statement, String schema, String name, int entityTypeId, int componentId, String language, int locationId, String absolutePath, String description, boolean failDup ) throws MAKException {
		// The language argument is stored as the entity's package. How duplicates are handled is
		// left to BrowserViewEntity.save through failDup.
		BrowserViewEntity entity = new BrowserViewEntity();
		entity.setName( name );
		entity.setTypeId( entityTypeId );
		entity.setComponentId( componentId );
		entity.setPackage( language );
		entity.setLocationId( locationId );
		entity.setPath( absolutePath );
		entity.setDescription( description );
		
		entity.save( statement, schema, failDup );
	}
	
	/**
	 * Get all ViewDefinition sub-folders at the specified location level
	 * 
	 * @param viewDefPath
	 * @param locationFlag 
	 * 0 = after m3version= ..\<m3version>\viewDef_<package>\viewDef_XX_XX
	 * 1 = after Fix on the corresponding m3 version = ..\<m3version>\viewDef_<package>\viewDef_XX_XX_<fix materia e.g: 3.10(SP05_F)>
	 * 2 = service pack level on the corresponding m3 version
	 * @return a list with file objects
	 */
	public static File[] getViewDefPathFolders1243( IPath viewDefPath, final int locationFlag ) {
		// Only the fix and SP levels return an empty array for a missing folder. At base level
		// listFiles returns null when the folder does not exist or cannot be listed.
		if( locationFlag != VIEWDEF_LOCATION_BASE && !viewDefPath.toFile().exists() ) {
			LOGGER.warn( "Path not found: " + viewDefPath.toOSString() );
			return new File[] {};
		}
		
		return viewDefPath.toFile().listFiles( new FileFilter() {
			public boolean accept( File file ) {
				if( file.isDirectory() && 
					file.getName().startsWith( "viewDef_" )  && isEnoughTokenLength( file.getName() ) ) {
					return true;
				}
				return false;
			}
			
			/**
			 * Check if the folder has the length intended to do a depth search
			 * 
			 * @param name
			 * @return
			 */
			private boolean isEnoughTokenLength( String name ) {
				// Names split on "_". Base needs exactly 3 tokens, e.g. viewDef_XX_XX. Fix and SP
				// both need 4 tokens and are told apart by whether the fourth ends with "Fix",
				// e.g. viewDef_XX_XX_TFix is fix level and viewDef_XX_XX_SP05 is SP level.
				String[] tokens = name.split( "_" );
				if( locationFlag == VIEWDEF_LOCATION_SP ){
					if( tokens.length == 4 && !tokens[3].endsWith( "Fix" ) ) {
						return true;
					}
					return false;
				}
				else if( locationFlag == VIEWDEF_LOCATION_FIX ){
					if( tokens.length == 4 && tokens[3].endsWith( "Fix" ) ) {
						return true;
					}
					return false;
				}
				else if( locationFlag == VIEWDEF_LOCATION_BASE ){
					if( tokens.length == 3 ) {
						return true;
					}
					return false;
				}
				return false;
			}
		} );
	}
	
	/**
	 * Determine location of a viewdefinition. SP, FIX or BASE
	 * 
	 * @param tokens
	 * @param locationFlag
	 * @return
	 */
	public static String getViewLocation( String[] tokens, int locationFlag ) {
		// At fix level the last token is the location name, e.g. viewDef_XX_XX_TFix gives "TFix".
		// Any flag other than SP or fix maps to BASE.
		String location;
		if( locationFlag == VIEWDEF_LOCATION_SP ) {
			location = SP;
		}
		else if( locationFlag == VIEWDEF_LOCATION_FIX ) {
			location = tokens[ tokens.length - 1 ];
		}
		else {
			location = BASE;
		}
		return location;
	}
	
	/**
	 * Extract the M3 component part of the viewdefinition name.
	 * If none is found MVX is assumed
	 * 
	 * @param tokens
	 * @param locationFlag
	 * @return
	 */
	public static String getViewComponent( String[] tokens, int locationFlag ) {
		// For a fix-level name with only three tokens, the third token is the fix name, not a
		// component, so the default is kept. For example, viewDef_810_TFix gives MVX, while
		// viewDef_810_XX_TFix gives XX.
		String component = "MVX";
		// Minimum size is viewDef_XX_XX 
		if( tokens.length > 2  ) { 
			if( locationFlag != VIEWDEF_LOCATION_FIX || tokens.length > 3 ) {
				component = tokens[ 2 ];				
			}
		}
		return component;
	}
		
	/**
	 * Get all ViewDefinition sub-folders at the specified version folder
	 * 
	 * @param viewDefPath
	 * @param locationFlag If location flag not 0 and viewdef path does not exist then folders is empty
	 * 0 = after m3version= ..\<m3version>\viewDef_<package>\viewDef_XX_XX
	 * 1 = after Fix on the corresponding m3 version = ..\<m3version>\viewDef_<package>\viewDef_XX_XX_<fix materia e.g: 3.10(SP05_F)>
	 * 2 = service pack level on the corresponding m3 version
	 * @param version of the current M3 e.g. 810
	 * @return a list with file objects
	 */
	public static File[] getViewDefPathFolders( IPath viewDefPath, final int locationFlag, final String version ) {
		// Same rule as above: only non-base levels turn a missing folder into an empty array, and
		// at base level a missing folder gives null.
		if( locationFlag != VIEWDEF_LOCATION_BASE && !viewDefPath.toFile().exists() ) {
			LOGGER.warn( "Path not found: " + viewDefPath.toOSString() );
			return new File[] {};
		}
		
		return viewDefPath.toFile().listFiles( new FileFilter() {
			public boolean accept( File file ) {
				if( file.isDirectory() && 
					file.getName().startsWith( "viewDef_" + version )  && isEnoughTokenLength( file.getName() ) ) {
					return true;
				}
				return false;
			}
			
			/**
			 * Check if the folder has the length intended to do a depth search
			 * @param name
			 * @return
			 */
			private boolean isEnoughTokenLength( String name ) {
				// The accepted token counts overlap: 4 tokens pass at both SP and fix level, and 3
				// tokens pass at both fix and base level. Only the folder passed in separates
				// them.
				String[] tokens = name.split( "_" );
				if( locationFlag == VIEWDEF_LOCATION_SP ){
					if( tokens.length == 4 ) {
						return true;
					}
					return false;
				}
				else if( locationFlag == VIEWDEF_LOCATION_FIX ){
					if( tokens.length == 3 || tokens.length == 4 ) {
						return true;
					}
					return false;
				}
				else {
					if( tokens.length == 2 || tokens.length == 3 ) {
						return true;
					}
					return false;
				}
			}
		} );
	}
	
	/**
	 * Return a default value if value is null
	 * 
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static String nvl( String value, String defaultValue ) {
		if( value == null ) { 
			return defaultValue;
		}
		return value;
	}
	
	
	/**
	 * Extract a DBI description from the fileDescription field of its source file
	 * 
	 * @param file
	 * @return the description
	 */
	@SuppressWarnings("deprecation")
	public static String extractDbiDescription( File file ) {
		// Recreate the java path
		IPath path = new Path( file.getAbsolutePath() );
		// The source path is derived from the file's own location: the last five segments are
		// dropped and src/mvx/db/def/d<name> is appended, then the extension is swapped. For
		// example, /r/v/p/q/s/X.class becomes /r/src/mvx/db/def/dX.java.
		IPath srcPath = path.removeLastSegments( 5 ).append( SRC ).append( PATH_MVX ).append( PATH_DB ).append( PATH_DEF ).append( "d" + file.getName() );
		srcPath = srcPath.removeFileExtension().addFileExtension( EXTENSION_JAVA );
		if( !srcPath.toFile().exists() ) {
			// Returns null, not "", when no source file exists.
			return null;
		}
		
		// Parse the source code to extract the description
		StringBuffer sb = new StringBuffer();
		BufferedInputStream reader = null;
		try {
			reader = new BufferedInputStream( new FileInputStream( srcPath.toFile() ) );
			int b = 0;
			while( ( b = reader.read() ) >= 0 ) {
				sb.append( ( char )b );
				if( ( char )b == '\n' ) {
					String line = sb.toString().trim();
					// The first line starting with this exact declaration, after trimming, wins.
					if( line.startsWith( "public final static String fileDescription" ) ) {
						return fixDbiDescription( line );
					}
					sb = new StringBuffer();
				}
			}
			return sb.toString();
		}
		catch( FileNotFoundException e ) {
			LOGGER.error( e.getMessage(), e );
		}
		catch( IOException e ) {
			LOGGER.error( e.getMessage(), e );
		}
		finally {
			IOUtils.closeQuietly( reader );
		}
		
		return null;
	}
	
	/**
	 * Extract the DBI description from the quoted string literal of the line
	 * 
	 * @param line
	 * @return
	 */
	private static String fixDbiDescription( String line ) {
		// Splitting on the double quote yields exactly three parts only for a line with one quoted
		// literal followed by more text, e.g. `... fileDescription = "Orders";` gives "Orders". A
		// line with no text after the closing quote yields two parts and returns null, as does a
		// literal that itself holds a quote.
		String[] tokens = line.split( "\"" );
		if( tokens.length == 3 ) {
			return tokens[ 1 ];
		}
		return null;
	}
	
	/**
	 * Utility method that builds up a file path from the specified rootpath with the
	 * specified entity path elements
	 * 
	 * @param path the MvxSource path
	 * @param record the record describing the element
	 * @return the path
	 * @throws MAKException 
	 */
	public static IPath getEntityResourcePath( IPath path, BrowserViewResultRecord record ) throws MAKException {
		IPath vaPath = path;
		String component = record.getDisplayComponent();
		String type = convertEntityTypeToFoldername( record.getDisplayEntityType() );
		IPath workplaceName = getProjectRelativePath( record.getDisplayName(), record.getDisplayPackage(), record.getDisplayEntityType() );
		
		// Special case for languages
		if( ENTITY_LANGUAGE.equals( record.getDisplayEntityType() ) ) { 
			// Every subfolder of the root is tried as a language folder, and the first that holds
			// the file wins. listFiles gives no defined order. Without a hit, the path without a
			// language folder is returned.
			File[] files = vaPath.toFile().listFiles( new FileFilter() {
				public boolean accept( File pathname ) {
					return pathname.isDirectory();
				}
			} );
			
			// Iterate all language folders below a M3 version root folder 
			for( File file : files ) {
				IPath langPath = vaPath.append( file.getName() ).append( component ).append( type ).append( workplaceName );				
				if( langPath.toFile().exists() ) {
					return langPath;
				}				
			}		
		}
		
		return vaPath.append( component ).append( type ).append( workplaceName );
	}
	
	/**
	 * Generate the relative project path of the element for the specified type and name
	 * 
	 * @param name of entity
	 * @param pkg package of entity
	 * @param type type of entity
	 * @return the relative path without the project folder
	 */
	public static IPath getProjectRelativePath( String name, String pkg, String type ) {
		IPath path = new Path( "" );
		// Package dots become folders: ("ABC", "mvx.app.pgm", Program) gives mvx/app/pgm/ABC.java.
		// pkg must be non-null even for types that ignore it.
		String folder = pkg.replaceAll( "\\.", "/" );
		if( ENTITY_DBI.equals( type ) || ENTITY_DS.equals( type ) || ENTITY_HELP.equals( type ) || ENTITY_OUT.equals( type ) ) {
			path = path.append( folder ).append( name ).addFileExtension( "xml" );
		}
		else if( ENTITY_PROGRAM.equals( type ) ) {
			path = path.append( folder ).append( name ).addFileExtension( EXTENSION_JAVA );
		}
		else if( ENTITY_VIEWDEF.equals( type ) ) {
			// View definitions are grouped by the first two characters of the name, so the name
			// needs at least two characters.
			path = path.append( name.substring( 0, 2 ) ).append( name ).addFileExtension( "xml" );
		}
		else if( ENTITY_LANGUAGE.equals( type ) ) {
			path = path.append( name ).addFileExtension( "xml" );
		}
		// An unknown type yields an empty path.
		return path;
	}
	
	/**
	 * Convert the entity type to the type's corresponding folder name
	 * @param type
	 * @return entity folder name
	 * @throws MAKException 
	 */
	public static String convertEntityTypeToFoldername( String type ) throws MAKException {
		// The folder names differ from the display names, e.g. "Data Structure" maps to
		// "Datastructure". An unknown or null type throws.
		if( ENTITY_DBI.equals( type ) ) {
			return "DatabaseInterface";
		}
		else if( ENTITY_DS.equals( type ) ) {
			return "Datastructure";
		}
		else if( ENTITY_HELP.equals( type ) ) {
			return "FieldHelp";
		}
		else if( ENTITY_LANGUAGE.equals( type ) ) {
			return "Language";
		}
		else if( ENTITY_OUT.equals( type ) ) {
			return "OutInterface";
		}
		else if( ENTITY_PROGRAM.equals( type ) ) {
			return "Program";
		}
		else if( ENTITY_VIEWDEF.equals( type ) ) {
			return "ViewDefinition";
		}		
		else {
			throw new MAKException( "Unable to determine entity type: " + type );
		}
	}
	
	/**
	 * Get the current version
	 * 
	 * @param rootPath
	 * @return the version number e.g. 910
	 * @throws MAKException if the version cannot be found
	 */
	public static String getVersion( IPath rootPath ) throws MAKException {
		IPath standardPath = rootPath.append( "MVX" );
		if( standardPath.toFile().exists() && standardPath.toFile().isDirectory() ) {
			File[] files = standardPath.toFile().listFiles();
			
			// The first subfolder whose name Integer.parseInt accepts counts as the version,
			// including names with a leading sign. listFiles gives no defined order, so when there
			// are several numeric folders, which one is returned is not fixed.
			for( File file : files ) {
				if( file.isDirectory() ) {
					try {
						Integer.parseInt( file.getName() );
						return file.getName();
					} 
					catch( NumberFormatException e ) {
						// Not a version folder
					}
				}
			}
		}
		throw new MAKException( "Cannot determine M3 Version, Please check <rootPath>\\MVX\\<version folder>" );
	}
	
	/**
	 * Generate the log4j property file
	 * 
	 */
	public static void generateLoggerFile( File file ) throws MAKException {
		OutputStream os = null;
		try {
			os = new FileOutputStream( file );
			// The writer uses the platform default encoding. close() flushes it, and the finally
			// block also covers failures before the writer exists.
			BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( os ) );
			bw.write( getTemplateText() );
			bw.close();
		}
		catch( FileNotFoundException e ) {
			throw new MAKException( "Failed to create logger file: " + file.getAbsolutePath(), e );
		}
		catch( IOException e) {
			throw new MAKException( "Failed to create logger file: " + file.getAbsolutePath(), e );
		}
		finally {
			IOUtils.closeQuietly( os );
		}
	}
	
	/**
	 * Generate the template text
	 * @return
	 */
	private static String getTemplateText() {
		StringBuffer sb = new StringBuffer();
		// The header holds the generation time, so each generated file differs.
		sb.append( "#This file was automatically generated..." ).append( new Date().toString() );
		sb.append( "\r\n" );

		// The Threshold=info settings keep debug output of the package logger out of the console
		// and info file. The browser_debug appender receives it.
		sb.append( "log4j.rootLogger=info, console_info, browser_info\r\n" );
		sb.append( "\r\n" );

		sb.append( "log4j.appender.console_info=org.apache.log4j.ConsoleAppender\r\n" );
		sb.append( "log4j.appender.console_info.Threshold=info\r\n" );
		sb.append( "log4j.appender.console_info.layout=org.apache.log4j.PatternLayout\r\n" );
		sb.append( "log4j.appender.console_info.layout.ConversionPattern=%5p %d - %m%n\r\n" );
		sb.append( "\r\n" );

		sb.append( "log4j.appender.browser_info=org.apache.log4j.RollingFileAppender\r\n" );
		sb.append( "log4j.appender.browser_info.Threshold=info\r\n" );
		sb.append( "log4j.appender.browser_info.File=browser_info.log\r\n" );
		// Each file rolls at 1000KB and keeps 10 backups, so up to 11 files per appender. File
		// names are relative to the working directory.
		sb.append( "log4j.appender.browser_info.MaxFileSize=1000KB\r\n" );
		sb.append( "log4j.appender.browser_info.MaxBackupIndex=10\r\n" );
		sb.append( "log4j.appender.browser_info.layout=org.apache.log4j.PatternLayout\r\n" );
		sb.append( "log4j.appender.browser_info.layout.ConversionPattern=%5p %d (%F:%L) - %m%n\r\n" );
		sb.append( "\r\n" );

		sb.append( "log4j.logger.com.galtarel.mak=debug, browser_debug\r\n" );
		sb.append( "\r\n" );

		sb.append( "log4j.appender.browser_debug=org.apache.log4j.RollingFileAppender\r\n" );
		sb.append( "log4j.appender.browser_debug.File=browser_debug.log\r\n" );
		sb.append( "log4j.appender.browser_debug.MaxFileSize=1000KB\r\n" );
		sb.append( "log4j.appender.browser_debug.MaxBackupIndex=10\r\n" );
		sb.append( "log4j.appender.browser_debug.layout=org.apache.log4j.PatternLayout\r\n" );
		sb.append( "log4j.appender.browser_debug.layout.ConversionPattern=%5p %d (%F:%L) - %m%n\r\n" );
		
		return sb.toString();
	}
}
