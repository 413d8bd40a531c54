/*
 * Reads and writes per-record language status rows (status, user, timestamp, solution id, max
 * length, description) in a LanguageStatuses table, kept in the schema MAKDB reports for one
 * system. Each public operation opens its own connection, builds SQL around the cached schema,
 * binds parameters by position, commits only when rows were affected, and closes the statement and
 * connection in finally. When getProperties or either update hits an SQLException before this
 * instance has created the table, it creates the table and calls itself again. The status update
 * falls back to an insert when no row matched.
 */
package com.galtarel.mak.core.model.language.status;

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

/** Class for handling language status information via the MAK modification database. */
public final class DBLanguageStatusHandler implements LanguageStatusHandler {

    private MovexSystem m_m3System;
    /**
     * Becomes true only after createTable commits. It limits the create-and-retry path to one
     * successful creation per handler. If creation throws, the flag stays false and a later call
     * may try again.
     */
    private boolean m_tableIsCreated;
    /**
     * Filled lazily by getSchema on first use and reused by every statement afterwards.
     */
    private String m_schema;

    /** Constructor. Normally used through the factory, which keeps one 
     *  handler per M3 system. */
    public DBLanguageStatusHandler(MovexSystem m3System) {
        m_m3System = m3System;
    }

    /** @see LanguageStatusHandler#getProperties(String, String) */
    @Override
    public LanguageStatusProperties getProperties(
            String lngFile, String recordID)
            throws MAKException {

        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = MAKDB.getConnection(m_m3System);
            StringBuffer sql = new StringBuffer()
                    .append("select * from ").append(getSchema())
                    .append(".LanguageStatuses ")
                    .append("where LngFile=? and RecordID=?");
            ps = connection.prepareStatement(sql.toString());
            // JDBC parameter indexes start at 1 and follow the order of the ? marks in the SQL
            // built above.
            int i = 1;
            ps.setString(i++, lngFile);
            ps.setString(i++, recordID);
            ResultSet rs = ps.executeQuery();
            // Stays null when no row matches, so a record without stored information returns null
            // rather than throwing.
            LanguageStatusProperties lsp = null;
            if (rs.next()) {
                lsp = new LanguageStatusProperties(rs);
            }
            // A second matching row is treated as an error. This exception is raised inside the
            // try, so the catch below wraps it once more with the file and record id.
            if (rs.next()) {
                throw new MAKException(
                        "Multiple entries matched the search criteria");
            }
            return lsp;
        } catch (MAKException e) {
            // Catches failures from getConnection, getSchema, the LanguageStatusProperties
            // constructor and the duplicate check, and adds the lngFile:recordID context.
            throw new MAKException("Failed to get language status properties for "
                    + lngFile + ":" + recordID, e);
        } catch (SQLException e) {
            // The table may not exist yet; create it once and retry
            if (!m_tableIsCreated) {
                // After createTable succeeds the flag is true, so an SQLException in the recursive
                // call is thrown instead of looping. If createTable fails, its MAKException
                // propagates from here.
                createTable();
                return getProperties(lngFile, recordID);
            }
            throw new MAKException("Failed to get language status properties for " 
                    + lngFile + ":" + recordID, e);
        } finally {
            MAKDB.silentClose(ps);
            MAKDB.silentClose(connection);
        }
    }

    /** Create the database table needed for storing language statuses. */
    private void createTable()
            throws MAKException {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = MAKDB.getConnection(m_m3System);
            // The primary key is the pair (RecordID, LngFile), so a file/record combination is
            // unique in a table created here. SolutionID, MaxLength and Description are the only
            // nullable columns.
            StringBuffer sql = new StringBuffer()
                    .append("create table ").append(getSchema())
                    .append(".LanguageStatuses (")
                    .append("LngFile varchar(10) not null, RecordID varchar(30) not null,")
                    .append("Status varchar(30) not null, MAKUser varchar(30) not null,")
                    .append("DateAndTime datetime not null, SolutionID varchar(30),")
                    .append("MaxLength integer, Description varchar(1000),")
                    .append("constraint pk_lngRecord primary key (RecordID, LngFile))");

            ps = connection.prepareStatement(sql.toString());
            ps.executeUpdate();
            // Committed explicitly, as every write in this class is, before the flag is set.
            connection.commit();
            m_tableIsCreated = true;
        } catch (SQLException e) {
            throw new MAKException("Failed to create table LanguageStatuses", e);
        } catch (MAKException e) {
            throw new MAKException("Failed to create table LanguageStatuses", e);
        } finally {
            MAKDB.silentClose(ps);
            MAKDB.silentClose(connection);
        }
    }

    /** @see LanguageStatusHandler#update(String, String, LanguageStatus, String) */
    @Override
    public void update(
            String lngFile, String recordID, LanguageStatus status, String solutionID)
            throws MAKException {

        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = MAKDB.getConnection(m_m3System);
            StringBuffer sql = new StringBuffer()
                    .append("update ").append(getSchema())
                    .append(".LanguageStatuses set Status=?, ");
            // The SolutionID clause is added only when an id is given, so a null solutionID leaves
            // the stored value untouched. The bind at 1226 must follow the same condition, or the
            // placeholder count and indexes would disagree.
            if (solutionID != null) {
                sql.append("SolutionID=?, ");
            }
            sql.append("MAKUser=?, DateAndTime=? ")
                    .append("where  LngFile=? and RecordID=?");
            ps = connection.prepareStatement(sql.toString());
            int i = 1;
            // The enum constant's name is stored, for example "Verified". getProperties reads back
            // whatever the row holds.
            ps.setString(i++, status.name());
            if (solutionID != null) {
                ps.setString(i++, solutionID);
            }
            ps.setString(i++, MAKPreferences.getUser());
            ps.setTimestamp(i++, new Timestamp(new Date().getTime()));
            ps.setString(i++, lngFile);
            ps.setString(i++, recordID);

            // No existing row; add a new one instead
            if (ps.executeUpdate() < 1) {
                if (insert(lngFile, recordID, status) && solutionID != null) {
                    update(lngFile, recordID, status, solutionID);
                }
            } else {
                MAKDB.log(m_m3System,
                        "Status updated. LngFile=" + lngFile
                        + ", RecordID=" + recordID + ", Status=" + status);
                connection.commit();
            }
        } catch (MAKException e) {
            MAKDB.silentRollback(connection);
            throw new MAKException("Failed to update row in LanguageStatuses for " +
                    lngFile + ", " + recordID, e);
        } catch (SQLException e) {
            // Here the table may not exist. Once it is created, the recursive call updates nothing
            // and therefore goes down the insert path above.
            if (!m_tableIsCreated) {
                createTable();
                update(lngFile, recordID, status, solutionID);
            } else {
                MAKDB.silentRollback(connection);
                throw new MAKException("Failed to update row in LanguageStatuses for " +
                        lngFile + ", " + recordID, e);
            }
        } finally {
            MAKDB.silentClose(ps);
            MAKDB.silentClose(connection);
        }
    }

    /** @see LanguageStatusHandler#update(String, String, int, String) */
    @Override
    public void update(
            String lngFile, String recordID, int maxLength, String description) 
            throws MAKException {

        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = MAKDB.getConnection(m_m3System);
            StringBuffer sql = new StringBuffer()
                    .append("update ").append(getSchema())
                    .append(".LanguageStatuses set MaxLength=?, Description=?, ")
                    .append("MAKUser=?, DateAndTime=? ")
                    .append("where  LngFile=? and RecordID=?");
            
            ps = connection.prepareStatement(sql.toString());
            int i = 1;
            // MaxLength and Description are written together. Passing a null description clears
            // that column.
            ps.setInt(i++, maxLength);
            ps.setString(i++, description);
            ps.setString(i++, MAKPreferences.getUser());
            ps.setTimestamp(i++, new Timestamp(new Date().getTime()));
            ps.setString(i++, lngFile);
            ps.setString(i++, recordID);
            
            // There is no insert fallback here. If the record has no row, nothing is written or
            // committed, so these details can only be set after a status row exists.
            if (ps.executeUpdate() > 0) {
                connection.commit();
                MAKDB.log(m_m3System,
                        "Status details updated. MaxLength=" + maxLength + 
                        ", Description=" + description);
            }
        } catch (MAKException e) {
            MAKDB.silentRollback(connection);
            throw new MAKException("Failed to update row in LanguageStatuses for " +
                    lngFile + ", " + recordID, e);
        } catch (SQLException e) {
            if (!m_tableIsCreated) {
                createTable();
                update(lngFile, recordID, maxLength, description);
            } else {
                MAKDB.silentRollback(connection);
                throw new MAKException("Failed to update row in LanguageStatuses for " +
                        lngFile + ", " + recordID, e);
            }
        } finally {
            MAKDB.silentClose(ps);
            MAKDB.silentClose(connection);
        }        
    }

    /** Insert a new row into the LanguageStatuses table. */
    private boolean insert(String lngFile, String recordID, LanguageStatus status)
            throws MAKException {
        
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = MAKDB.getConnection(m_m3System);
            StringBuffer values = new StringBuffer()
                    .append("values (?, ?, ?, ?, ?, ?)");
            // The insert lists six columns and leaves SolutionID and Description null. The status
            // update then sets SolutionID separately when one is given.
            StringBuffer sql = new StringBuffer().append("insert into ")
                    .append(getSchema())
                    .append(".LanguageStatuses (LngFile, RecordID, Status, MAKUser, MaxLength, DateAndTime) ")
                    .append(values);
            ps = connection.prepareStatement(sql.toString());
            int i = 1;
            ps.setString(i++, lngFile);
            ps.setString(i++, recordID);
            ps.setString(i++, status.name());
            ps.setString(i++, MAKPreferences.getUser());
            // A new row gets -1 as its MaxLength until the detail update at 1282 replaces it.
            ps.setInt(i++, -1);
            ps.setTimestamp(i++, new Timestamp(new Date().getTime()));

            int count = ps.executeUpdate();
            if (count > 0) {
                connection.commit();
                MAKDB.log(m_m3System,
                        "Status added. LngFile=" + lngFile
                        + ", RecordID=" + recordID + ", Status=" + status);
            }
            // update uses this result to decide whether to repeat itself with the solution id. A
            // zero count returns false without committing.
            return count > 0;
        } catch (MAKException e) {
            MAKDB.silentRollback(connection);
            throw new MAKException(
                    "Failed to insert a new row into LanguageStatuses for "
                    + lngFile + ", " + recordID, e);
        } catch (SQLException e) {
            MAKDB.silentRollback(connection);
            throw new MAKException(
                    "Failed to insert a new row into LanguageStatuses for "
                    + lngFile + ", " + recordID, e);
        } finally {
            MAKDB.silentClose(ps);
            MAKDB.silentClose(connection);
        }
    }

    /** Get the status schema, i.e. owner. */
    private String getSchema()
            throws MAKException {

        // Looked up once per handler. If getEnvSchema throws, the field stays null and the next
        // call tries again.
        if (m_schema == null) {
            m_schema = MAKDB.getEnvSchema(m_m3System);
        }
        return m_schema;
    }

    /** @see LanguageStatusHandler#delete(String, String) */
    @Override
    public void delete(String lngFile, String recordID)
            throws MAKException {
        
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = MAKDB.getConnection(m_m3System);
            StringBuffer sql = new StringBuffer()
                    .append("delete from ").append(getSchema())
                    .append(".LanguageStatuses where LngFile=? and RecordID=?");
            ps = connection.prepareStatement(sql.toString());
            int i = 1;
            ps.setString(i++, lngFile);
            ps.setString(i++, recordID);
            // Deleting a record with no row affects zero rows and is a silent no-op with nothing
            // committed.
            int count = ps.executeUpdate();
            if (count > 0) {
                connection.commit();
                MAKDB.log(m_m3System,
                        "Status deleted. LngFile=" + lngFile + ", RecordID=" + recordID);
            }
        } catch (MAKException e) {
            MAKDB.silentRollback(connection);
            throw new MAKException(
                    "Failed to insert a new row into LanguageStatuses for "
                    + lngFile + ", " + recordID, e);
        } catch (SQLException e) {
            MAKDB.silentRollback(connection);
            throw new MAKException(
                    "Failed to insert a new row into LanguageStatuses for "
                    + lngFile + ", " + recordID, e);
        } finally {
            MAKDB.silentClose(ps);
            MAKDB.silentClose(connection);
        }
    }

}
