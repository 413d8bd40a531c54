package com.galtarel.mak.core.model.language.status;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The class holds information having to do with the Language Status table.  Information like:
 * Record ID, LNG file name, Status, Modified date, etc...
 */
public final class LanguageStatusProperties {
	
	/**
	 * Only SQL read failures are logged here; the status parse and the timestamp read can still
	 * throw out of the constructor.
	 */
	private static final Logger LOGGER = Logger.getLogger(LanguageStatusProperties.class);
	
	/** Main attributes holding the actual information for this language status record */
	private String m_recordID;
	private String m_lngFile;
	private LanguageStatus m_status;
	private String m_user;
	private String m_solutionID;
	private String m_description;
	private int m_maxLength;
	private long m_timestamp;
	
	/**
	 * Creates a new LanguageStatusProperties object.
	 */
	 public LanguageStatusProperties() {
		
	}
	
	/**
	 * Creates a new LanguageStatusProperties object given a result set.  Populates the internal
	 * attributes based on current record which the ResultSet object points too.
	 * 
	 * @param rs - the ResultSet as a reference to the language status record
	 */
	public LanguageStatusProperties(ResultSet rs) {
		this();
		
		// Fields are read in order. If one read fails, those read before it keep their values and
		// the rest stay null or 0.
		try {
			this.m_recordID = rs.getString("RecordID");
			this.m_lngFile = rs.getString("LngFile");
			// valueOf needs the exact name of a LanguageStatus constant. Any other text, or a null
			// column, throws an unchecked exception that the catch below does not handle.
			this.m_status = LanguageStatus.valueOf(rs.getString("Status"));
			this.m_user = rs.getString("MAKUser");
			this.m_solutionID = rs.getString("SolutionID");
			this.m_description = rs.getString("Description");
			this.m_maxLength = rs.getInt("MaxLength");
			// The value is stored as epoch milliseconds, not as a Timestamp.
			this.m_timestamp = rs.getTimestamp("DateAndTime").getTime();
		} catch(SQLException ex) {
			LOGGER.error("Failed to parse properties from result set", ex);
		}
	}
	
	/**
	 * Gets the language status of this record.
	 */
	public final LanguageStatus getStatus() {
		return this.m_status;
	}
	
	public final String getRecordID() {
		return this.m_recordID;
	}
	
	public final String getLngFile() {
		return this.m_lngFile;
	}
	
	public final String getUser() {
		return this.m_user;
	}
	
	public final String getSolutionID() {
		return this.m_solutionID;
	}
	
	public final String getDescription() {
		return this.m_description;
	}
	
	public final int getMaxLength() {
		return this.m_maxLength;
	}
	
	public final long getTimestamp() {
		return this.m_timestamp;
	}
	
}
