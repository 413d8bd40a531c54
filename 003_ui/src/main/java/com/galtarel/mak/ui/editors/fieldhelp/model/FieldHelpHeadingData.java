package com.galtarel.mak.ui.editors.fieldhelp.model;

/**
 * Advanced heading data model for the field help.This will depend on the 
 * way the xhtml/html is rendered and also used for setting/getting the 
 * heading id/text dynamically 
 * @stereotype entity
 * @checked
 */
public class FieldHelpHeadingData
{
	/** Heading id, empty for default*/
	private String m_headingID;
	
	/** Heading text, empty for default */
	private String m_headingText;
	
	/**
	 * Default constructor 
	 */
	public FieldHelpHeadingData()
	{
		m_headingID = "";
		m_headingText = "";
	}
	
	/**
	 * Constructor
	 * @param headingID the id for the heading section
	 * @param headingText	the heading text
	 */
	public FieldHelpHeadingData(final String headingID, final String headingText)
	{
		// A null id or text becomes an empty string, so after construction the getters never
		// return null.
		if ( headingID == null )
		{
			m_headingID = "";
		}
		else
		{
			m_headingID = headingID;
		}
		
		if ( headingText == null )
		{
			m_headingText = "";
		}
		else
		{
			m_headingText = headingText;
		}
	}
	
	/**
	 * Returns the heading id for this field help
	 * @return heading id
	 */
	public final String getHeadingID()
	{
		return m_headingID;
	}
	
	/**
	 * Returns heading text for this field help
	 * @return heading text
	 */
	public final String getHeadingText()
	{
		return m_headingText;
	}
	
	/**
	 * Updates the data with the new values 
	 * @param headingID	the new heading id
	 * @param headingText	the new heading text
	 */
	public final void update(String headingID, final String headingText)
	{
		// Unlike the constructors, this stores null values as given, so the getters can return
		// null after an update.
		m_headingID = headingID;
		m_headingText = headingText;
	}
}
