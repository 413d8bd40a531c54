/*
 * Holds one entity row and writes it to schema.entity with SQL built by string concatenation. With
 * duplicate checking on, save looks for a row matching name, type, component, package and
 * location; a match only gets its description updated, otherwise a new row is inserted. Text
 * values are quoted after doubling single quotes, while package and description come preformatted
 * from BrowserViewUtil.sql.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.core.views.browser.tool.BrowserViewUtil;
import com.galtarel.mak.util.MAKException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public final class BrowserViewEntity {
    
    protected static final Logger LOGGER = Logger.getLogger(BrowserViewEntity.class);
    
    private String m_name;
    private int m_typeId;
    private int m_componentId;
    private String m_package;
    private String m_language;
    private int m_locationId;
    private String m_path;
    private String m_description;

    public String getName() {
        return m_name;
    }
    public void setName(String name) {
        m_name = name;
    }    
    public int getTypeId() {
        return m_typeId;
    }
    public void setTypeId(int typeId) {
        m_typeId = typeId;
    }
    public int getComponentId() {
        return m_componentId;
    }
    public void setComponentId(int componentId) {
        m_componentId = componentId;
    }
    public String getPackage() {
        return m_package;
    }
    /**
     * The returned text is spliced into the insert without added quotes, so it must already form a
     * full SQL value.
     */
    public String getSQLPackage() {
        return BrowserViewUtil.sql(m_package);
    }
    public void setPackage(String pkg) {
        m_package = pkg;
    }
    public String getLanguage() {
        return m_language;
    }
    public void setLanguage(String language) {
        m_language = language;
    }
    public int getLocationId() {
        return m_locationId;
    }
    public void setLocationId(int locationId) {
        m_locationId = locationId;
    }
    public String getPath() {
        return m_path;
    }
    public void setPath(String path) {
        m_path = path;
    }
    public String getDescription() {
        return m_description;
    }
    public String getSQLDescription() {
        return BrowserViewUtil.sql(getDescription());
    }
    public void setDescription(String description) {
        m_description = description;
    }
    
    /**
     * When failDup is true no lookup runs and the insert is always tried; any SQLException is
     * wrapped with the text of whichever statement was built last.
     */
    public void save(Statement statement, String schema, boolean failDup) throws MAKException {
        boolean isDuplicate = false;
        StringBuffer sb = new StringBuffer();
        
        try {
            if (!failDup) {
                sb.append("SELECT id, description FROM " + schema + ".entity \n");
                sb.append("  WHERE name = '" + escape(getName()) + "'\n");
                sb.append("    AND type_id = " + getTypeId() + "\n");
                sb.append("    AND component_id = " + getComponentId() + "\n");
                // Path and description are not part of the match, so a matching row keeps its
                // stored path.
                sb.append("    AND " + createPackageCondition() + "\n");
                sb.append("    AND location_id = " + getLocationId() + "\n");
                
                LOGGER.debug(sb.toString());
                
                ResultSet rs = statement.executeQuery(sb.toString());
                isDuplicate = rs.next();
                
                if (isDuplicate) {
                    updateDescription(statement, rs);
                }
            }
        
            // Replacing the buffer makes later SQLExceptions report the insert text; the insert is
            // built in all cases but executed only when no match was found.
            sb = new StringBuffer();
            sb.append("INSERT INTO " + schema +
                      ".entity (name, type_id, component_id, package, location_id, path, description)\n");
            sb.append("VALUES ( \n");
            sb.append("  '" + escape(getName()) + "',\n");
            sb.append("   " + getTypeId() + ",\n");
            sb.append("   " + getComponentId() + ",\n");
            sb.append("   " + getSQLPackage() + ",\n");
            sb.append("   " + getLocationId() + ",\n");
            sb.append("  '" + escape(getPath()) + "',\n");
            sb.append("   " + getSQLDescription() + "\n");
            sb.append(")");

            if (!isDuplicate) {
                LOGGER.debug(sb.toString());
                
                statement.execute(sb.toString());
            }
        }
        catch (SQLException e) {
            throw new MAKException(sb.toString(), e);
        }
    }
    
    private String createPackageCondition() {
        // In SQL, = NULL never matches, so a null package needs IS NULL to find its row.
        if (getPackage() == null) {
            return "package IS NULL";
        }
        else {
            return "package = '" + escape(getPackage()) + "'";
        }
    }
    
    /**
     * Doubles single quotes so the value can be used inside an SQL string literal.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Updates through the open ResultSet, already positioned on the match by rs.next(), which
     * needs the statement to produce updatable result sets; otherwise updateString fails and
     * becomes a MAKException.
     */
    private void updateDescription(Statement statement, ResultSet rs) throws MAKException {
        
        try {
            String description = rs.getString("description");
            
            // Null-safe inequality: a stored null with a new value x updates, while both null
            // leaves the row untouched.
            if ((description != null && !description.equals(getDescription())) ||
                (getDescription() != null && !getDescription().equals(description))
            ) {
                LOGGER.debug("Updating: " + rs.getInt("id") + " with description: " + getDescription());
                rs.updateString("description", getDescription());
                rs.updateRow();
            }
        }
        catch (SQLException e) {
            throw new MAKException("Failed to update description", e);
        }
    }
}
