package com.galtarel.mak.ui.editors.fieldhelp.model;

import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatusProperties;

import org.apache.log4j.Logger;

/**
 * This class will filter and facilitate the status meta data related
 * operations such as accessing table information and data for a
 * particular field help file.
 * @stereotype entity
 * @checked
 */
public final class FieldHelpMetaData
{
	private static final Logger LOGGER = Logger.getLogger(FieldHelpMetaData.class);
	
	/** Fieldhelp id */
	private String 					m_FHID;	
	/** component */
	private String					m_component;
	/** language code */
	private String					m_lngCode;
	/** status field */
	private FieldHelpStatus 		m_status = null;
	/** user */
	private String  				m_user;
	/** maint program*/
	private String				m_maintPgm;
	/** description */
	private String				m_description;
	/** Max length of the field help */
	private int					m_maxLength;
	/** time stamp */
	private long 					m_timestamp;
				
	
    /**	  
	 * Constructor initializes the fields with empty default values.Use
	 * {@link MetaDataModelManager} for loading meta data and encapsulating them.
	 */
	public FieldHelpMetaData()
	{
		// Empty strings, a zero length and a zero timestamp mark meta data that has not been
		// created yet. The status stays null.
		m_FHID 			= "";
		m_component 	= "";
		m_lngCode		= "";
		m_description	= "";
		m_maintPgm		= "";
		m_maxLength 	= 0;
		m_user			= "";
		m_timestamp		= 0;
	}
		
	
	/**
	 * The way constructor
	 * @param fhID			Field help id
	 * @param component 	Field help component
	 * @param lngCode		Language code
	 * @param status		status
	 * @param description	description
	 * @param maintProg 	maintaenance program 
	 * @param maxLength		Maximum length of the field
	 * @param makUser 		user who made a transaction
	 * @param timeStamp 	time stamp of the transaction
	 */
	public FieldHelpMetaData(final String fhID, final String component, final String lngCode,
			final FieldHelpStatus status, final String description, final String maintProg,
			final int maxLength,	final String makUser, final long timeStamp)
	{
		// The defaults are set first, but every field is then overwritten, so null arguments are
		// stored as null.
		this();			
		m_FHID = fhID;
		m_component = component;
		m_lngCode = lngCode;
		m_status = status;
		m_description = description;
		m_maintPgm = maintProg;
		m_maxLength = maxLength;
		m_user = makUser;
		m_timestamp = timeStamp;
	}
	
	/**
	 * The property way of construction for data model
	 * @param prop the property of this field help 
	 */
	public FieldHelpMetaData( final FieldHelpStatusProperties prop )
	{
		// prop must not be null; MetaDataModelManager uses the default constructor when the entity
		// returns none. Values are kept as returned, including null.
		this();
		
		m_FHID = prop.getFieldHelpID();
		m_component = prop.getComponent();
		m_lngCode =prop.getLangCode();
		m_status = prop.getStatus();
		m_description = prop.getDescription();
		m_maintPgm = prop.getMaintPgm();
		m_maxLength = prop.getMaxLength();
		m_user = prop.getUser();
		m_timestamp = prop.getTimestamp();
	}
	 

	/**
	 * Validation status of a field help file. 
	 * @return status as {@link FieldHelpStatus}
	 */
	public FieldHelpStatus getStatus() 
	{
		// This is null when the object was built with the default constructor.
		return m_status;
	}
	
	/**
	 * Returns the field help id 
	 * @return field help id
	 */
	public String getFieldHelpID()
	{
		return m_FHID;
	}
	
	/**
	 * Returns the component 
	 * @return current field help component
	 */
	public String getComponent()
	{
		return m_component;
	}
	
	/**
	 * Returns the the the user associated with this field help
	 * @return the user 
	 */
	public String getUser()
	{
		return m_user;
	}
	
	/**
	 * Returns the the current MAINT_PROG of this field help
	 * status and changes related information.
	 * @return the current MAINT_PROG
	 */
	public String getMaintPgm()
	{
		return m_maintPgm;
	}
	
	/**
	 * Returns the current description of this field help
	 * @return description
	 */
	public String getDescription()
	{
		return m_description;
	}
	
	/**
	 * Returns the max length for this field help
	 * @return max length
	 */
	public int getMaxLength()
	{
		return m_maxLength;
	}
		
	/**
	 * Returns the time stamp of the mod date
	 * @return the time stamp
	 */
	public long getTimestamp()
	{		
		return m_timestamp;
	}
	
	/**
	 * Sets the description
	 * @param desc description to set
	 */
	public void setDescription(final String desc)
	{
		// Only the description and the maintenance program can change. These are the values
		// updateMetaData sends to the entity.
		m_description = desc;		
	}
	
	/**
	 * Sets the maintance program
	 * @param maintProg maintance program to set
	 */
	public void setMaintProg(final String maintProg)
	{
		m_maintPgm = maintProg;
	}
}
