/*
 * Loads every entity row for a project's system from the database and turns each row into a
 * BrowserViewResultRecord for the browser view. generateEntityList drives the work. initDB first
 * resolves the schema name into m_schema. loadDB then opens a connection, probes for the
 * FieldHelpStatuses table, picks the query with or without status columns, rebuilds the component
 * lookup and walks the result set. Each row goes through createRecord, which maps the entity type
 * to a FileObject and appends the record to m_records, the list that getInput hands out. The
 * schema must be resolved before any query is built, because every query embeds it as a table
 * prefix.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.core.db.MAKDB;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.movex.objects.LanguageFileObject;
import com.galtarel.mak.core.movex.objects.ViewDefFileObject;
import com.galtarel.mak.util.MAKException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

public class BrowserViewModel {
    
    protected static final Logger LOGGER = 
        Logger.getLogger(BrowserViewModel.class);
    
    protected List<BrowserViewEntity> m_entities;
    
    /**
     * Filled by createRecord during a load and returned as-is by getInput; loadDB holds its lock
     * while appending.
     */
    private List<BrowserViewResultRecord> m_records = 
        new ArrayList<BrowserViewResultRecord>();
    
    /**
     * Stays null until the first load, which getComponentList treats as having no components;
     * every load builds a new one.
     */
    private BrowserViewComponent m_lookUpComponent;
    
    /**
     * Row count of the last main query, found by scrolling to the end; it is also the total given
     * to the progress monitor.
     */
    private int m_rowCount;
    
    private Project m_project;
    
    private String m_schema;
    
    /**
     * Set only after the probe query on FieldHelpStatuses succeeds; a failed probe leaves it
     * false, so the probe runs again on the next load.
     */
    private boolean m_fieldHelpstatusExist;
    
    public final void generateEntityList(Project project,
                                         IProgressMonitor monitor)
                                         throws MAKException {
        
        monitor.setTaskName("Loading...");
        //
        //- Clear input from old entities...
        m_records.clear();
        //
        //- 20% for Init DB
        m_project = project;
        // initDB and loadDB both read the system from m_project, so it is stored before either
        // runs; the two sub-monitors use 20 and 80 ticks of the caller's monitor.
        initDB(new SubProgressMonitor(monitor, 20));
        //
        //- 80% for DB load
        loadDB(new SubProgressMonitor(monitor, 80));
    }

    /**
     * This method resolves the database schema used by this viewer.
     * 
     * This method must be called before loadDB().
     * @param monitor
     *     A ProgressMonitor. One example is the ProgressMonitor associated 
     *     with the progress bar.
     * 
     */
    private synchronized void initDB(IProgressMonitor monitor) 
                                    throws MAKException {

        // The private budget of 100 ticks is reported all at once after the lookup and maps onto
        // the 20 parent ticks given by generateEntityList.
        monitor.beginTask("", 100);
        monitor.setTaskName("Initializing database");        
        // Every query built later prefixes its tables with this value, e.g. a schema MYSCH gives
        // MYSCH.entity, so this must run before loadDB.
        m_schema = MAKDB.getEnvSchema(m_project.getMovexSystem());
        monitor.worked(100);
    }

    private void loadLookupTables(Statement stmt) throws MAKException {
        
        // Replaces any earlier lookup with one built from the given statement and the current
        // schema.
        m_lookUpComponent = new BrowserViewComponent(stmt, m_schema);
    }

    /**
     * This method loads all the entities from the SQL database. 
     * 
     * @param monitor
     *     A ProgressMonitor. One example is the ProgressMonitor associated 
     *     with the progress bar.
     *
     */
    private synchronized void loadDB(IProgressMonitor monitor) 
                                    throws MAKException {
        
        String sql = null;
        ResultSet rs = null;
        Statement stmt = null;
        Connection conn = null;
        try {
            // The outer finally closes the connection whatever happens; the inner finally hands
            // the statement back first.
            conn = MAKDB.getConnection(m_project.getMovexSystem());
            try {
                //
                //- Check if table FieldHelpStatus exists.
                boolean statusTableExists = verifyFieldHelpStatusExists(conn);
                //
                //- Create SQL statement and get the result set.
                if (statusTableExists) {
                    // The newer query adds status columns through a LEFT JOIN; the old query
                    // leaves them out, and createRecord then falls back to its defaults.
                    sql = constructQuery();
                } else {
                    sql = constructQueryOld();
                }
                // A scroll-insensitive cursor is needed so the result can be moved to its last row
                // for counting and then rewound.
                stmt =
                    conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                         ResultSet.CONCUR_READ_ONLY);
                //
                //- Look up tables need to be loaded before.
                loadLookupTables(stmt);
                //
                //- Show query before execution
                LOGGER.debug(sql);
                //
                //- Running actual query.
                monitor.setTaskName("Reading records...");
                rs = stmt.executeQuery(sql);
                //
                //- Get row count
                m_rowCount = 0;
                // Example: 250 rows puts the cursor on row 250, so the count is 250 and
                // beforeFirst rewinds for the loop; an empty result makes last() return false and
                // the count stays 0.
                if (rs.last()) {
                    m_rowCount = rs.getRow();
                    rs.beforeFirst();
                }
                //
                //- Process the result of the query
                monitor.beginTask("", m_rowCount);
                
                monitor.setTaskName("Displaying records...");                
                //
                //- Add entities
                BrowserViewResultRecord rec = null;
                // Holding the list's lock for the whole loop keeps code that synchronizes on
                // m_records from reading it mid-fill.
                synchronized (m_records) {
                    // Cancelling stops the loop before the next row; records already added stay in
                    // m_records.
                    while (rs.next() && (monitor.isCanceled() == false)) {
                        // createRecord appends the record itself; the returned record is used only
                        // for the progress text.
                        rec = createRecord(rs);
                        //
                        //- Report progress for the new record. 
                        monitor.subTask("Adding " + rec.getDisplayPackage() 
                                        + "." 
                                        + rec.getDisplayName());
                        monitor.worked(1);
                    }
                }
            } finally {
                // Runs even when the query or a record fails, so the statement is handed back
                // before the connection in the outer finally.
                MAKDB.silentClose(stmt);
                stmt = null;
                rs = null;
            }
        } catch (SQLException e) {
            // SQL failures surface as a MAKException with the original as cause; an unknown entity
            // type from createRecord is already a MAKException and passes through unchanged.
            throw new MAKException(e.getMessage(), e);
        } finally {
            MAKDB.silentClose(conn);
        }
    }

    /**
     * Checks whether the FieldHelpStatuses table can be queried.
     * 
     * @param conn
     * @return true if the table exists, otherwise false
     * @throws MAKException
     */
    private boolean verifyFieldHelpStatusExists(Connection conn) 
                                                throws MAKException {
        // A positive answer is kept for the life of this model, so later loads skip the probe
        // query.
        if (m_fieldHelpstatusExist) {
            return true;
        }
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = 
                conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                     ResultSet.CONCUR_READ_ONLY);
            //
            //- Look up tables need to be loaded before.
            loadLookupTables(stmt);
            // Only whether this query runs matters; its rows are never read.
            String sql = getCheckTableExistsQuery();
            
            LOGGER.debug(sql);
            // Any SQLException here, whatever its cause, is taken to mean the table is absent.
            rs = stmt.executeQuery(sql);
            rs.close();
            m_fieldHelpstatusExist = true;
        } catch (SQLException e) {
            // Returning false leaves m_fieldHelpstatusExist unset, so the next load probes again.
            LOGGER.info("Can not find table FieldHelpStatus");
            return false;
        } finally {
            rs = null;
            MAKDB.silentClose(stmt);
            stmt = null;
        }
        return true;
    }

    /**
     * Reads the row under the cursor, builds the FileObject for its entity_type, wraps it in a
     * record tagged with the project's system and appends it to m_records.
     */
    private BrowserViewResultRecord createRecord(ResultSet rs)
                                                 throws SQLException, 
                                                 MAKException {
        
        FileObject fo = null;
        //
        //- Read column from result set.
        long timeStamp = 0;
        // Defaults kept when the status columns are missing: empty text and a zero timestamp,
        // which the record shows as an empty date.
        String status = "";
        String maintPgm = "";
        String MAKuser = "";
        String remark = "";
        String entityName = rs.getString("name");
        String type = rs.getString("entity_type");
        String component = rs.getString("component");
        String location = rs.getString("location");
        String description = rs.getString("description");
        IPath path = new Path(rs.getString("path"));
        String pkg = rs.getString("package");
        // Example: package a.b.c with a path ending in Foo.java gives a/b/c/Foo.java; a null
        // package gives an empty path.
        IPath relativePath = getRelativePath(pkg, path.lastSegment());

        try {
            // With the old query these columns do not exist, so the first getString throws and
            // every status value keeps its default; with the newer query an entity without a
            // status row yields nulls here. JDBC matches column labels case-insensitively, so
            // maintPgm finds the maintpgm alias.
            status = rs.getString("status");
            maintPgm = rs.getString("maintPgm");
            MAKuser = rs.getString("MAKuser");
            remark = rs.getString("remark");
            // The null check avoids dereferencing a missing date, as from a LEFT JOIN row without
            // a status match.
            if (rs.getTimestamp("timestamp") != null) {
                timeStamp = rs.getTimestamp("timestamp").getTime();    
            }
        } catch (SQLException e) {
            // Tables does not contain FHStatusTable
        }
        // Type names must match the type table's text exactly. Program and Database Interface also
        // carry the description, the Java kinds get the package-based relative path, and Language
        // and View Definition pass the full path twice.
        if ("Field Help".equals(type)) {
            fo = new FieldHelpObject(component, path, pkg, status, maintPgm,
                                    timeStamp);
        } else if ("Language".equals(type)) {
            fo = new LanguageFileObject(component, path , path);
        } else if ("Program".equals(type)) {
            fo = new JavaFileObject(component, relativePath, path);
            ((JavaFileObject) fo).setPgmDescription(description);
        } else if ("Out Interface".equals(type)) {
            fo = new JavaFileObject(component, relativePath, path);
        } else if ("Data Structure".equals(type)) {
            fo = new JavaFileObject(component, relativePath, path);
        } else if ("Database Interface".equals(type)) {
            fo = new JavaFileObject(component, relativePath, path);
            ((JavaFileObject) fo).setPgmDescription(description);
        } else if ("View Definition".equals(type)) {
            fo = new ViewDefFileObject(component, path , path);
        } else {
            // Any other type stops the whole load, since loadDB does not catch MAKException.
            throw new 
                MAKException("FileObject not create for: " 
                             + entityName 
                             + ": " 
                             + path.toOSString());
        }
        //
        //- Create and initialize a new table item...
        BrowserViewResultRecord rec = 
            new BrowserViewResultRecord(fo, 
                                        type, 
                                        pkg, 
                                        location, 
                                        status, 
                                        maintPgm, 
                                        MAKuser, 
                                        remark, 
                                        timeStamp);
        // The record is appended here, so records created before a failing row stay in m_records.
        rec.setMovexSystem(m_project.getMovexSystem());
        m_records.add(rec);
        return rec;
    }
    
    private IPath getRelativePath(String pkg, String name) {
        
        if (pkg != null) {
            // replaceAll takes a regular expression, so the dot is escaped to match only literal
            // dots.
            return new Path(pkg.replaceAll("\\.", "/")).append(name);
        }
        return new Path("");
    }

    /**
     * @return returns the records found.
     */
    public final List<BrowserViewResultRecord> getInput() {

        // Returns the live list, not a copy, so a caller holding it sees the next load clear and
        // refill it.
        return m_records; 
    } 

    /**
     * Query used when FieldHelpStatuses is absent: entity, type, component and location data
     * joined through the id columns. It sorts like constructQuery, and rows equal on name, type,
     * component and package come with the highest location id first.
     */
    private String constructQueryOld() {
        StringBuffer query = new StringBuffer();
        //
        //- FIELDS TO FETCH
        query.append("SELECT e.id id, e.name name, t.name entity_type, " 
                     + "c.name component, \n");
        query.append("       e.package package, l.name location, e.path path, " 
                     + "e.description description \n");
        //
        //- TABLES TO FETCH FIELDS FROM
        query.append("FROM ").append(m_schema).append(".entity e, \n");
        query.append("  ").append(m_schema).append(".location l, \n");
        query.append("  ").append(m_schema).append(".type t, \n");
        query.append("  ").append(m_schema).append(".component c \n");

        //
        //- FIELDS FOR JOINING TABLES:
        query.append("WHERE e.location_id = l.id \n");
        query.append("  AND e.component_id = c.id \n");
        query.append("  AND e.type_id = t.id \n");
        //
        //- ORDERING OF RESULT
        query.append("ORDER BY e.name ASC, t.name ASC, c.name ASC, " 
                     + "e.package ASC, l.id DESC \n");

        return query.toString();
    }
    
    /**
     * Same columns plus status, maintenance program, remark, user and date from FieldHelpStatuses;
     * the LEFT JOIN keeps entities without a status row, and their status columns come back null.
     */
    private String constructQuery() {
        StringBuffer query = new StringBuffer();
        //
        //- FIELDS TO FETCH
        query.append("SELECT e.id id, e.name name, t.name entity_type, "
                     + "c.name component, \n");
        query.append("       e.package package, l.name location, e.path path, "
                     + "e.description description, \n");
        query.append("       s.Status status, s.MaintPgm maintpgm, s.Description remark,");
        query.append(" s.MAKUser MAKuser, s.DateAndTime timestamp \n");
        //
        //- TABLES TO FETCH FIELDS FROM
        query.append("FROM ").append("  ").append(m_schema).append(".location l, \n");
        query.append("  ").append(m_schema).append(".type t, \n");
        query.append("  ").append(m_schema).append(".component c, \n");
        // The entity table is listed last because the LEFT JOIN binds to the table just before it,
        // and its ON clause refers to e.
        query.append("  ").append(m_schema).append(".entity e \n");
        query.append("LEFT JOIN ").append(m_schema).append(".FieldHelpStatuses s ");
        // A status row matches on the entity name, and on the entity package against the Language
        // column.
        query.append("ON e.name=s.FieldHelpID ");
        query.append("AND e.package=s.Language \n");
        //
        //- FIELDS FOR JOINING TABLES:
        query.append("WHERE e.location_id = l.id \n");
        query.append("  AND e.component_id = c.id \n");
        query.append("  AND e.type_id = t.id \n");
        //
        //- ORDERING OF RESULT
        query.append("ORDER BY e.name ASC, t.name ASC, c.name ASC, "
                     + "e.package ASC, l.id DESC \n");

        return query.toString();
    }
    
    /**
     * Probe query for verifyFieldHelpStatusExists; the database rejects it when the schema has no
     * FieldHelpStatuses table or the table lacks these columns.
     */
    private String getCheckTableExistsQuery() {
        StringBuffer query = new StringBuffer();
        //
        //- FIELDS TO FETCH
        query.append("SELECT s.Status status, "
                     + "s.MaintPgm maintpgm, "
                     + "s.DateAndTime timestamp \n");
        //
        //- TABLES TO FETCH FIELDS FROM
        query.append("FROM ").append(m_schema).append(".FieldHelpStatuses s \n");

        return query.toString();
    }
    
    /**
     * Get components.
     * 
     * @return components in root entity findings
     */
    public final String[] getComponentList() {
        
        // Before the first load there is no lookup, so callers get an empty array rather than
        // null.
        if (m_lookUpComponent == null) {
            return new String[0];
        }
        
        // The array follows the iteration order of the lookup's value-pair map.
        return (String[]) m_lookUpComponent.getValuePairs().values().toArray(
                                                          new String[0]);
    }

    public final void clear() {

        // After this, getInput returns null.
        m_records = null;
    }
}
