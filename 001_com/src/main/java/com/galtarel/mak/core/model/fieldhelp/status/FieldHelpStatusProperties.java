package com.galtarel.mak.core.model.fieldhelp.status;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Properties for fieldhelp statuses.
 * 
 */
public final class FieldHelpStatusProperties
{
	private static final Logger LOGGER = Logger.getLogger(FieldHelpStatusProperties.class);

	private String m_fieldHelpID;
	
	private String m_component;
	
	private String m_lngCode;

	private FieldHelpStatus m_status;
	
	private String m_user;
	
	private String m_maintPgm;
	
	private String m_description;
	
	private int m_maxLength;

	/**
	 * Milliseconds since the epoch, taken from the DateAndTime column.
	 */
	private long m_timestamp;

	/**
	 * Create a new fieldhelp status properties object.
	 */
	public FieldHelpStatusProperties()
	{
		super();
	}

	/**
	 * Create a new fieldhelp status properties object from a result row in a
	 * database.
	 * 
	 * @param rs
	 *            the database result set.
	 */
	public FieldHelpStatusProperties(ResultSet rs)
	{
		this();
		try
		{
			m_fieldHelpID = rs.getString("FieldHelpID");
			m_component = rs.getString("Component");
			m_lngCode = rs.getString("Language");
			// A null or empty Status gives a null status. Rows inserted through the details update
			// carry an empty status. A name that is not an enum constant makes valueOf throw
			// IllegalArgumentException, which is not caught here.
			if (rs.getString("Status") != null && rs.getString("Status").length() > 0)
			{
				m_status = FieldHelpStatus.valueOf(rs.getString("Status"));
			}
			else
			{
				m_status = null;
			}
			m_user = rs.getString("MAKUser");
			// The column is not null in the table, so a timestamp is expected here.
			m_timestamp = rs.getTimestamp("DateAndTime").getTime();
			m_maintPgm = rs.getString("MaintPgm");
			// getInt returns 0 when MaxLength is null.
			m_maxLength = rs.getInt("MaxLength");
			m_description = rs.getString("Description");			
		}
		catch (SQLException e)
		{
			LOGGER.error("Failed to parse properties from result set", e);
		}
	}

	/**
	 * Get the fieldhelp status.
	 * 
	 * @return the status.
	 */
	public FieldHelpStatus getStatus()
	{
		return m_status;
	}

	/**
	 * Get the ID of the fieldhelp these properties are for.
	 * 
	 * @return the ID.
	 */
	public String getFieldHelpID()
	{
		return m_fieldHelpID;
	}
	
	/**
	 * Get the component of the fieldhelp these properties are for.
	 * 
	 * @return the component.
	 */
	public String getComponent()
	{
		return m_component;
	}
	
	/**
	 * Get the user that updated the status
	 * 
	 * @return the user.
	 */
	public String getUser()
	{
		return m_user;
	}
	
	/**
	 * MNS number of the program in which field help is available.
	 * 
	 * @return the MNS number.
	 */
	public String getMaintPgm()
	{
		return m_maintPgm;
	}
	
	/**
	 * Get description used for quick lookup
	 * 
	 * @return the description
	 */
	public String getDescription()
	{
		return m_description;
	}
	
	/**
	 * Get max length of the field
	 * 
	 * @return the max length
	 */
	public int getMaxLength()
	{
		return m_maxLength;
	}

	/**
	 * Get the time stamp when the status last was updated.
	 * 
	 * @return the time stamp.
	 */
	public long getTimestamp()
	{
		return m_timestamp;
	}
	
	/**
	 * Get the language of the fieldhelp these properties are for
	 * 
	 * @return the language
	 */
	public String getLangCode()
	{
		return m_lngCode;
	}
}
