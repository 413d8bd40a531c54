package com.galtarel.mak.ui.editors.fieldhelp.model;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatusProperties;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.util.language.LangUtils;
import com.galtarel.mak.ui.editors.fieldhelp.FieldHelpXMLHandler;
import com.galtarel.mak.util.MAKException;
import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageException;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;

/**
 * The base model manager class for all the controllers who are hosted inside
 * this field help editor. 
 * @stereotype control
 * @checked
 */
public class MetaDataModelManager 
{	
	private static final Logger LOGGER = Logger.getLogger( MetaDataModelManager.class );
	
	/** LPD properties used in this model. */
	private static final String MAINT_PGMS = "mak.fieldhelp.maintpgms";
	
	/** The help id for help file in XML form */
	private static final String HELP_ID_ATTR = "helpId";
	
	/** The label defined in xhtml file */
	private static final String LABEL_TAG = "label";
	
	/** Log entries */
	private List 					m_logEntries = new ArrayList();
	
	/** The Entity this model holds */
	private IFile					m_file;	
	
	/** Entity the field help in the fle */
	private FieldHelpEntity 		m_entity;
	
	/** list of maintenance programs from the lpd.properties of the
	 * associated movex system */
	private String[]				m_maintPrgs; 	
	
	/** The Meta data for this file / entity */ 
	private FieldHelpMetaData 		m_metaData;
		
	/** advanced Heading data for this file */ 
	private FieldHelpHeadingData	m_headingData;
	
	/** 
	 * The constants read from the mvxcon file of this
	 * language.
	 */
	private Map<String, String> 		m_langConstants;
	
	/** Will be used for loading the heading data */
	private FieldHelpXMLHandler 	m_xmlHandler;
	
		
	/**
	 * Constructor 
	 */
	public MetaDataModelManager(final IFile file)
	{	
		m_file = file;
		
		//The entity which has access to the database function
		m_entity = ( FieldHelpEntity ) Projects.getEntity( file );
		
		// Each loader catches its own MAKException and logs it, so a failed source does not abort
		// construction. If the first meta data load fails, m_metaData stays null.
		loadHeadingData();
		loadMetaData();
		loadMaintancePgms();

		//No constants will be loaded here instead we will be loading it on demand.
	}
		
	/** 
	 * Returns the corresponding status for this field help
	 * file. 
	 * @return meta data instance
	 */
	public final FieldHelpMetaData getMetaData()
	{
		return m_metaData;
	}	
	
	/** 
	 * Returns the advanced heading data corresponding to this 
	 * field help file.
	 * @return the heading data instance
	 */
	public final FieldHelpHeadingData getHeadingData()
	{
		return m_headingData;
	}
	
	/**
	 * Returns the of different available maintance program found
	 * in the lpd.properties file of the movex system.Beware if the
	 * model is up and running, any changes made will not be reflected.
	 * @return array of registered maintance programs
	 */
	public final String[] getMaintPrograms()
	{
		// This is null when the property is missing or could not be read. For "A,B" the array is
		// {"A","B"}; spaces around commas are not trimmed.
		return m_maintPrgs;
	}
	
	/** 
	 * Returns all the constants used for this language.
	 * @return all constants for this language
	 */
	public final Map<String, String> getheadingConstants()
	{
		// The constants load on the first call. If the mvxcon file is missing or fails to load,
		// the map stays null and every later call tries again.
		if (m_langConstants==null) {
			loadMVXCON();
		}
		return m_langConstants;
	}

	/**
	 * Will load if any heading values are existing
	 * in each help file. 
	 */
	private void loadHeadingData()
	{
		try 
		{
			m_xmlHandler = new FieldHelpXMLHandler( m_file );
			String headingID = m_xmlHandler.getTagValue("HeadingID");
			String headingText = m_xmlHandler.getTagValue("HeadingText");
			// When HeadingText yields null, the simple label tag supplies the text. Null values
			// become empty strings in FieldHelpHeadingData.
			if (headingText==null){
				headingText = m_xmlHandler.getTagValue(LABEL_TAG);
			}
			m_headingData = new FieldHelpHeadingData(headingID, headingText);
		} 
		catch (MAKException me) 
		{				
			LOGGER.error("Heading data can not be loaded", me);
			// Empty heading data lets the model finish loading even when the help file cannot be
			// read.
			m_headingData = new FieldHelpHeadingData("","");
		}
	}
	
	/**
	 * Updates the status meta data of the field help entity and
	 * reloads it afterwards.
	 * @throws MAKException	If the update fails
	 */
	public final void updateMetaData() throws MAKException
	{		
		try
		{					
			// Only the maintenance program and the description are sent from the current meta
			// data.
			m_entity.updateStatusInfo(m_metaData.getMaintPgm(), 140, m_metaData.getDescription());
			
			// This replaces m_metaData with a new instance, so objects obtained earlier from
			// getMetaData no longer reflect the stored state.
			loadMetaData();
		} 
		catch ( MAKException me ) 
		{
			LOGGER.error("Failed to update meta data for field help " + m_file.getName() + 
					".");
			throw me;
		}
	}
	
	/**
	 * Updates the heading data and commits it in the Help file
	 * forever. Remember change the log level for more details about
	 * the update steps
	 * @throws MAKException	If data can not be loaded
	 */
	public final void updateHeadingData() throws MAKException 
	{				
		// HeadingID takes precedence over the label tag. A file with neither tag is still written
		// back, with no heading change.
		if ( m_xmlHandler.tagExists("HeadingID") )
		{
			//These are the more advanced heading data
			m_xmlHandler.setTagValue("HeadingID", m_headingData.getHeadingID());	
			m_xmlHandler.setTagValue("HeadingText", m_headingData.getHeadingText());			
		}
		else if ( m_xmlHandler.tagExists(LABEL_TAG) ) 
		{
			//These are simple heading data
			m_xmlHandler.setTagValue(LABEL_TAG, m_headingData.getHeadingText());			
		}

		m_xmlHandler.saveHelpFileToXML();
	}
	
	/**
	 * Loads the mvxcon for this language code
	 */
	private void loadMVXCON()
	{		
		if (m_langConstants == null)
		{
			// The file name is mvxcon plus the lower-cased language code; for example, code "GB"
			// gives "mvxcongb".
			String conFilePath =LangUtils.getFileByName( "mvxcon"+m_entity.getLanguageCode().toLowerCase(), 
							m_entity.getMovexSystem(), false );
			
			List<Map.Entry<String, String>> constants = null;
			
			MvxLanguage language = null;
			if (conFilePath!=null)
			{
				try 
				{
					//read using the MvxLanguageManager utility to single representations
					language = MvxLanguageManager.load( new Path(conFilePath).toFile() );
					
					//Under way to more local model representation
					constants = language.asList();
					// The map is created only after the language file loads, so a failed load
					// leaves it null. A duplicate key keeps the last value.
					m_langConstants= new HashMap<String, String>();
					Map.Entry<String, String> item;
					for ( int i=0; i<constants.size(); i++ )
					{
						item = constants.get(i);
						m_langConstants.put( item.getKey(),  item.getValue() );
					}
					
				} 
				catch (MvxLanguageException e) 
				{
					LOGGER.error("Failed to load language file "+conFilePath+"." , e);
				}										
			}
		}
	}
	
	/** 
	 * Loads the static meta data associated with the field help.
	 * It will fetch value from {@link FieldHelpEntity} again and again 
	 * so don't call this method like a beast
	 */
	private void loadMetaData()
	{
		try 
		{			
			FieldHelpStatusProperties prop = m_entity.getStatusProperties();
			// A null result means no status record exists yet, so empty defaults are used.
			if ( prop != null )
			{
				m_metaData = new FieldHelpMetaData( prop );				
			}
			else
			{
				//no created meta data
				m_metaData = new FieldHelpMetaData();
			}
		} 
		catch ( MAKException me )
		{
			// On failure the previous meta data is kept.
			LOGGER.error("Failed to get meta data for field help " + m_file.getName()
						+ ". Error:"
						+ me.getMessage() );
		}		
	}
	
	/**
	 * Loads the Maintance programs from the lpd.properties file
	 */
	private void loadMaintancePgms()
	{
		String[] mntPgms = null;
		try 
		{
			//based on the movex system
			String mPrograms = LPD.getProperties( Projects.getMovexSystem( m_file.getProject() ) ).getProperty( MAINT_PGMS );			
			if ( mPrograms !=null )
			{
				mntPgms = mPrograms.split(","); //$NON-NLS-1$
			}
		} 
		catch (MAKException me) 
		{					
			LOGGER.error("Failed to load Maintenance program from lpd.properties. " +
					"Error:" + me.getMessage() );
		}
		m_maintPrgs = mntPgms;		
	}

	
	/**
	 * Keeps a log entry as a key/value pair
	 * @param key	key for the log
	 * @param value	the value of the log
	 */
	protected final void keepLog(String key, String value)
	{		
		// Each entry is a two-element array holding the key, then the value.
		m_logEntries.add( new String[] {key, value} );		
	}
	
	/**
	 * Walks through the kept log entries when info logging is enabled.
	 */
	private void writeLog()
	{
		if ( LOGGER.isInfoEnabled() ) 
		{			
			// check if keys exists
			String[] field = null;
			Iterator entries = m_logEntries.iterator();
			if ( entries.hasNext() ) 
			{
				while ( entries.hasNext() ) 
				{
					field = ( String[] ) entries.next();
				} 
			}
		}
	}	
}
