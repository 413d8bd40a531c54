/*
 * Reads and writes one status row per fieldhelp ID, component and language in a FieldHelpStatuses
 * table under the environment schema of an M3 system. Each public method opens its own connection,
 * builds SQL from the column-name constants, binds parameters and commits only when rows were
 * affected. The two update methods fall back to an insert when no row matched. A SQLException in
 * getProperties or either update is treated as a missing table while m_tableIsCreated is false:
 * the table is created and the call repeated once. The schema name is fetched on first use and
 * cached.
 */
package com.galtarel.mak.core.model.fieldhelp.status;

import com.galtarel.mak.core.db.MAKDB;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.util.MAKException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Database fieldhelp status handler. Has functionality for reading and changing
 * fieldhelp status from a database.
 * 
 */
public final class DBFieldHelpStatusHandler implements FieldHelpStatusHandler
{
	/**
	 * Column names shared by the create, select, insert, update and delete statements.
	 * FieldHelpStatusProperties reads the row with its own literal names, so renaming a constant
	 * here does not change that reader.
	 */
	private static final String FIELD_HELP_ID = "FieldHelpID";

	private static final String COMPONENT = "Component";

	private static final String LANGAUGE = "Language";

	private static final String STATUS = "Status";
	
	private static final String MAKUSER = "MAKUser"; 
	
	private static final String MAINTPGM = "MaintPgm";
	
	private static final String DESCRIPTION = "Description";
	
	private static final String MAX_LENGTH = "MaxLength";

	private static final String DATE_TIME = "DateAndTime";

	private static final String TABLE_NAME = "FieldHelpStatuses";

	private MovexSystem m_m3System;

	/**
	 * Starts false for each instance and is set only after createTable succeeds. While it is
	 * false, a SQLException of any cause in getProperties or an update triggers a
	 * create-and-retry.
	 */
	private boolean m_tableIsCreated;

	/**
	 * Cached schema name, filled by getSchema.
	 */
	private String m_schema;

	/**
	 * Create a new instance of the fieldhelp status handler that will use the
	 * provided M3 system.
	 * 
	 * @param m3System
	 *            the system to use for database access.
	 */
	public DBFieldHelpStatusHandler(MovexSystem m3System)
	{
		m_m3System = m3System;
	}

	@Override
	public FieldHelpStatusProperties getProperties(String fieldhelpID, String component, String lngCode) throws MAKException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			// Returns null when no row matches the three-part key, and throws when more than one
			// row does.
			connection = MAKDB.getConnection(m_m3System);
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append(getSchema()).append(".").append(TABLE_NAME);
			sql.append(" where ").append(FIELD_HELP_ID).append("=? and ");
			sql.append(COMPONENT).append("=? and ");
			sql.append(LANGAUGE).append("=?");
			ps = connection.prepareStatement(sql.toString());

			int i = 1;
			ps.setString(i++, fieldhelpID);
			ps.setString(i++, component);
			ps.setString(i++, lngCode);

			ResultSet rs = ps.executeQuery();
			FieldHelpStatusProperties properties = null;
			if (rs.next())
			{
				properties = new FieldHelpStatusProperties(rs);
			}

			// A second row is checked for only to reject ambiguous matches; the first row has
			// already been turned into properties.
			if (rs.next())
			{
				throw new MAKException("Multiple entries matched the search criteria");
			}

			return properties;
		}
		catch (MAKException e)
		{
			// This also wraps the "Multiple entries" exception thrown inside the try block.
			throw new MAKException("Failed to get language status properties for " + fieldhelpID, e);
		}
		catch (SQLException e)
		{
			// The first SQLException is taken as a missing table. If createTable fails, its
			// MAKException propagates out of this catch. Otherwise the flag is now true, so the
			// repeated call cannot loop.
			if (!m_tableIsCreated)
			{
				createTable();
				return getProperties(fieldhelpID, component, lngCode);
			}

			throw new MAKException("Failed to get language status properties for " + fieldhelpID, e);
		}
		finally
		{
			// Closing the statement also closes its ResultSet, following JDBC rules.
			MAKDB.silentClose(ps);
			MAKDB.silentClose(connection);
		}
	}

	private void createTable() throws MAKException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			connection = MAKDB.getConnection(m_m3System);
			StringBuffer sql = new StringBuffer();
			// The primary key spans the same three columns used in every where clause, so an
			// insert for an existing key fails rather than creating a second row. MaintPgm,
			// MaxLength and Description are the only nullable columns.
			sql.append("create table ").append(getSchema()).append(".").append(TABLE_NAME).append(" (");
			sql.append(FIELD_HELP_ID).append(" varchar(30) not null,");
			sql.append(COMPONENT).append(" varchar(3) not null,");
			sql.append(LANGAUGE).append(" varchar(2) not null,");
			sql.append(STATUS).append(" varchar(30) not null,");
			sql.append(MAKUSER).append(" varchar(30) not null,");
			sql.append(DATE_TIME).append(" datetime not null, ");
			sql.append(MAINTPGM).append(" varchar(3),");
			sql.append(MAX_LENGTH).append(" integer,");
			sql.append(DESCRIPTION).append(" varchar(1000),");
			sql.append("constraint pk_fieldHelp primary key (").append(FIELD_HELP_ID).append(",").append(COMPONENT).append(",").append(LANGAUGE).append("))");
			
			ps = connection.prepareStatement(sql.toString());
			ps.executeUpdate();
			connection.commit();
		}
		catch (SQLException e)
		{
			throw new MAKException("Failed to create table " + TABLE_NAME, e);
		}
		catch (MAKException e)
		{
			throw new MAKException("Failed to create table " + TABLE_NAME, e);
		}
		finally
		{
			MAKDB.silentClose(ps);
			MAKDB.silentClose(connection);
		}

		// This is reached only when no exception left the try block, so a failed create leaves the
		// flag false.
		m_tableIsCreated = true;
	}

	@Override
	public void update(String fieldhelpID, String component, String lngCode, FieldHelpStatus status) throws MAKException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			connection = MAKDB.getConnection(m_m3System);
			StringBuffer sql = new StringBuffer();
			sql.append("update").append(" ").append(getSchema()).append(".").append(TABLE_NAME);
			sql.append(" set ").append(" ").append(STATUS).append("=?, ");
			sql.append(MAKUSER).append("=?, ");
			sql.append(" ").append(DATE_TIME).append(" =? ");
			sql.append("where ").append(" ").append(FIELD_HELP_ID).append("=? and ");
			sql.append(COMPONENT).append("=? and ");
			sql.append(LANGAUGE).append("=?");
			ps = connection.prepareStatement(sql.toString());

			int i = 1;
			// The enum name is stored, for example "Verified", which FieldHelpStatus.valueOf reads
			// back in FieldHelpStatusProperties.
			ps.setString(i++, status.name());
			ps.setString(i++, MAKPreferences.getUser());
			ps.setTimestamp(i++, new Timestamp(new Date().getTime()));
			ps.setString(i++, fieldhelpID);
			ps.setString(i++, component);
			ps.setString(i++, lngCode);

			// Zero updated rows means no row exists for the key, so a new row is inserted with
			// this status. The insert commits on its own connection; nothing changed on this one.
			if (ps.executeUpdate() < 1)
			{
				insert(fieldhelpID, component, lngCode, status);
			}
			else
			{
				MAKDB.log(m_m3System, "Status updated. FieldHelpID=" + fieldhelpID + ", Status=" + status);
				connection.commit();
			}
		}
		catch (MAKException e)
		{
			MAKDB.silentRollback(connection);
			throw new MAKException("Failed to update row in LanguageStatuses for " + fieldhelpID + ".", e);
		}
		catch (SQLException e)
		{
			// This is the same create-and-retry as in getProperties. The retry opens a second
			// connection while this one stays open until the finally block.
			if (!m_tableIsCreated)
			{
				createTable();
				update(fieldhelpID, component, lngCode, status);
			}
			else
			{
				MAKDB.silentRollback(connection);
				throw new MAKException("Failed to update row in LanguageStatuses for " + fieldhelpID + ".", e);
			}
		}
		finally
		{
			MAKDB.silentClose(ps);
			MAKDB.silentClose(connection);
		}
	}

	@Override
	public void update(String fieldhelpID, String component, String lngCode, String maintPgm, int maxLength, String description) throws MAKException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			connection = MAKDB.getConnection(m_m3System);
			StringBuffer sql = new StringBuffer();
			sql.append("update").append(" ").append(getSchema()).append(".").append(TABLE_NAME);
			sql.append(" set ").append(MAX_LENGTH).append("=?, ");
			sql.append(DESCRIPTION).append("=?, ");
			sql.append(MAINTPGM).append("=?, ");
			sql.append(MAKUSER).append("=?, ");
			sql.append(DATE_TIME).append("=? ");
			sql.append("where ").append(" ").append(FIELD_HELP_ID).append("=? and ");
			sql.append(COMPONENT).append("=? and ");
			sql.append(LANGAUGE).append("=?");
			ps = connection.prepareStatement(sql.toString());

			int i = 1;
			// Parameter order must follow the set clause: MaxLength, Description, MaintPgm,
			// MAKUser, DateAndTime, then the three key columns.
			ps.setInt(i++, maxLength);
			ps.setString(i++, description);
			ps.setString(i++, maintPgm);
			ps.setString(i++, MAKPreferences.getUser());
			ps.setTimestamp(i++, new Timestamp(new Date().getTime()));
			ps.setString(i++, fieldhelpID);
			ps.setString(i++, component);
			ps.setString(i++, lngCode);

			if (ps.executeUpdate() > 0)
			{
				connection.commit();
				MAKDB.log(m_m3System, "Status details updated. MaxLength=" + maxLength + ", Description=" + description);
			}
			else
			{
				// When no row exists, a row is inserted with an empty status, and this method is
				// called again to write the details. The second call is needed because the insert
				// stores a fixed MaxLength of 140 rather than maxLength; for example, maxLength 60
				// is first stored as 140, then updated to 60. If the insert reports no row, the
				// method ends without error. An empty status is later read back as a null status
				// by FieldHelpStatusProperties.
				if (insert(fieldhelpID, component, lngCode, "", maintPgm, description))
				{
					update(fieldhelpID, component, lngCode, maintPgm, maxLength, description);
				}
			}
		}
		catch (MAKException e)
		{
			MAKDB.silentRollback(connection);
			throw new MAKException("Failed to update row in FieldHelpStatuses for " + fieldhelpID + ", " + component, e);
		}
		catch (SQLException e)
		{
			// The create-and-retry works as it does in the status update above.
			if (!m_tableIsCreated)
			{
				createTable();
				update(fieldhelpID, component, lngCode, maintPgm, maxLength, description);
			}
			else
			{
				MAKDB.silentRollback(connection);
				throw new MAKException("Failed to update row in FieldHelpStatuses for " + fieldhelpID + ", " + component, e);
			}
		}
		finally
		{
			MAKDB.silentClose(ps);
			MAKDB.silentClose(connection);
		}
	}	
	
	/**
	 * Inserts a row with the given status, the current user and time, and MaxLength fixed at 140.
	 * MaintPgm and Description are left null. It returns true when a row was added; the status
	 * update ignores this result.
	 */
	private boolean insert(String fieldhelpID, String component, String lngCode, FieldHelpStatus status) throws MAKException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		int count;
		try
		{
			connection = MAKDB.getConnection(m_m3System);
			StringBuffer sql = new StringBuffer();
			sql.append("insert into ").append(getSchema()).append(".").append(TABLE_NAME);
			sql.append(" (").append(FIELD_HELP_ID).append(", ").append(COMPONENT).append(", ");
			sql.append(LANGAUGE).append(", ").append(STATUS).append(", ");
			sql.append(MAKUSER).append(", ");
			sql.append(MAX_LENGTH).append(", ");
			sql.append(DATE_TIME).append(") ");
			sql.append("values (?, ?, ?, ?, ?, ?, ?)");
			ps = connection.prepareStatement(sql.toString());

			int i = 1;
			ps.setString(i++, fieldhelpID);
			ps.setString(i++, component);
			ps.setString(i++, lngCode);
			ps.setString(i++, status.name());
			ps.setString(i++, MAKPreferences.getUser());
			// The fixed value 140 is written whatever the field's real length; only the details
			// update overwrites it.
			ps.setInt(i++, 140);
			ps.setTimestamp(i++, new Timestamp(new Date().getTime()));
			count = ps.executeUpdate();

			if (count > 0)
			{
				connection.commit();
				MAKDB.log(m_m3System, "Status added. FieldHelpID=" + fieldhelpID + ", Component=" + component + ", Status=" + status);
			}
		}
		catch (MAKException e)
		{
			MAKDB.silentRollback(connection);
			throw new MAKException("Failed to insert a new row into FieldHelpStatuses for " + fieldhelpID + ", " + component, e);
		}
		catch (SQLException e)
		{
			MAKDB.silentRollback(connection);
			throw new MAKException("Failed to insert a new row into FieldHelpStatuses for " + fieldhelpID + ", " + component, e);
		}
		finally
		{
			MAKDB.silentClose(ps);
			MAKDB.silentClose(connection);
		}

		// Count is always assigned when control gets here, because both catch blocks rethrow.
		return count > 0;
	}
	
	/**
	 * This variant also writes MaintPgm and Description and takes the status as a raw string. The
	 * details update passes an empty string, which satisfies the not-null Status column without
	 * naming an enum value.
	 */
	private boolean insert(String fieldhelpID, String component, String lngCode, String status, String maintPgm, String description) throws MAKException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		
		int count;
		try
		{
			connection = MAKDB.getConnection(m_m3System);
			StringBuffer sql = new StringBuffer();
			sql.append("insert into ").append(getSchema()).append(".").append(TABLE_NAME);
			sql.append(" (").append(FIELD_HELP_ID).append(", ").append(COMPONENT).append(", ");
			sql.append(LANGAUGE).append(", ").append(STATUS).append(", ");
			sql.append(MAKUSER).append(", ");
			sql.append(MAINTPGM).append(", ");
			sql.append(DESCRIPTION).append(", ");
			sql.append(MAX_LENGTH).append(", ");
			sql.append(DATE_TIME).append(") ");
			sql.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			ps = connection.prepareStatement(sql.toString());

			int i = 1;
			ps.setString(i++, fieldhelpID);
			ps.setString(i++, component);
			ps.setString(i++, lngCode);
			ps.setString(i++, status);
			ps.setString(i++, MAKPreferences.getUser());
			ps.setString(i++, maintPgm);
			ps.setString(i++, description);
			ps.setInt(i++, 140);
			ps.setTimestamp(i++, new Timestamp(new Date().getTime()));
			count = ps.executeUpdate();
			
			if (count > 0)
			{
				connection.commit();
				MAKDB.log(m_m3System, "Status added. FieldHelpID=" + fieldhelpID + ", Component=" + component + ", Status=" + status);
			}			
		}
		catch (MAKException e)
		{
			MAKDB.silentRollback(connection);
			throw new MAKException("Failed to insert a new row into FieldHelpStatuses for " + fieldhelpID + ", " + component, e);
		}
		catch (SQLException e)
		{
			MAKDB.silentRollback(connection);
			throw new MAKException("Failed to insert a new row into FieldHelpStatuses for " + fieldhelpID + ", " + component, e);
		}
		finally
		{
			MAKDB.silentClose(ps);
			MAKDB.silentClose(connection);
		}
		return count > 0;
	}
	
	/**
	 * The first call asks MAKDB for the environment schema, and later calls reuse it. A null
	 * result is not cached, so it would be requested again on the next call.
	 */
	private String getSchema() throws MAKException
	{
		if (m_schema == null)
		{
			m_schema = MAKDB.getEnvSchema(m_m3System);
		}

		return m_schema;
	}

	/**
	 * Unlike the read and update methods, delete has no table-creation retry: any SQLException is
	 * rolled back and wrapped.
	 */
	@Override
	public void delete(String fieldhelpID, String component, String lngCode) throws MAKException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			connection = MAKDB.getConnection(m_m3System);
			StringBuffer sql = new StringBuffer();
			sql.append("delete from").append(" ").append(getSchema()).append(".").append(TABLE_NAME);
			sql.append(" where ").append(FIELD_HELP_ID).append("=? and ");
			sql.append(COMPONENT).append("=? and ");
			sql.append(LANGAUGE).append("=?");
			ps = connection.prepareStatement(sql.toString());

			int i = 1;
			ps.setString(i++, fieldhelpID);
			ps.setString(i++, component);
			ps.setString(i++, lngCode);
			int count = ps.executeUpdate();

			// Deleting a key that has no row affects zero rows. In that case nothing is committed
			// or logged, and no exception is thrown.
			if (count > 0)
			{
				connection.commit();
				MAKDB.log(m_m3System, "Status deleted. FieldhelpID=" + fieldhelpID + ", Component=" + component + ", Language=" + lngCode);
			}
		}
		catch (MAKException e)
		{
			MAKDB.silentRollback(connection);
			throw new MAKException("Failed to remove row in FieldHelpStatuses for " + fieldhelpID + ", " + component, e);
		}
		catch (SQLException e)
		{
			MAKDB.silentRollback(connection);
			throw new MAKException("Failed to remove row in FieldHelpStatuses for " + fieldhelpID + ", " + component, e);
		}
		finally
		{
			MAKDB.silentClose(ps);
			MAKDB.silentClose(connection);
		}
	}
}
