/*
 * Caches an id-to-name table from the database in memory and resolves names to ids, inserting a
 * new row when a name is missing. Subclasses only supply the table name. The constructor loads
 * schema.table at once, and addValue keeps the cache in step with each insert.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.util.MAKException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractBrowserViewLookupTable implements BrowserViewLookupTable {
    
    /**
     * Cache of id to name; filled by load and addValue and handed out directly by getValuePairs.
     */
    private Map<Integer, String> m_valuePairs = new HashMap<Integer, String>();
    private String m_schema;
    
    public AbstractBrowserViewLookupTable(Statement statement, String schema) throws MAKException {
        m_schema = schema;
        // Runs before any subclass constructor body, so getTableName must not depend on subclass
        // fields.
        load(statement);
    }

    /**
     * Adds rows to the existing map without clearing it, so calling it again overwrites entries by
     * id but keeps ids that are no longer in the table.
     */
    public final void load(Statement statement) throws MAKException {
        try {
            ResultSet rs = statement.executeQuery(
                            "SELECT id, name FROM " + m_schema + "." + getTableName()
            );
            
            while (rs.next()) {
                m_valuePairs.put(rs.getInt(1), rs.getString(2));
            }
        }
        catch (SQLException e) {
            throw new MAKException(e.getMessage(), e);
        }
    }
    
    public final int addValue(Statement statement, String value) throws MAKException {
        int key = -1;
        String sql = "INSERT INTO " + m_schema + "." + getTableName() + "(name) " + 
                     "VALUES ('" + escape(value) + "')";
        try {
            statement.execute(sql, Statement.RETURN_GENERATED_KEYS);
            
            ResultSet rs = statement.getGeneratedKeys();
            
            if (rs.next()) {
                key = rs.getInt(1); 
            }
            
            // The key stays -1 when the driver returns no generated key; that case becomes a
            // MAKException, which the SQLException handler below does not catch.
            if (key < 0) {
                throw new MAKException("Adding value " + value + 
                                       " to table " + getTableName() + " failed."
                );
            }
            else {
                m_valuePairs.put(key, value);
            }
            
            return key;
        }
        catch (SQLException e) {
            throw new MAKException(sql, e);
        }
    }
    
    public final int getID(Statement statement, String value) throws MAKException {
        return getID(statement, value, true);
    }
    
    /**
     * Checking containsValue first skips the loop when the name is unknown; with duplicate names
     * the first match in HashMap order wins. When insert is false, a missing name throws instead
     * of adding a row.
     */
    public final int getID(Statement statement, String value, boolean insert) throws MAKException {
        
        if (m_valuePairs.containsValue(value)) {
            Iterator iterator = m_valuePairs.entrySet().iterator();
            
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> loc = (Map.Entry<Integer, String>) iterator.next();
                if (loc.getValue().equals(value)) {
                    return ((Integer)loc.getKey()).intValue();
                }
            }
        }
        
        if (insert) {
            return addValue(statement, value);
        }
        
        throw new MAKException("Value not found: " + value);
    }
    
    public final Map<Integer, String> getValuePairs() {
        return m_valuePairs;
    }
    
    public abstract String getTableName();
    
    /**
     * Doubles single quotes so the value can be used inside an SQL string literal.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
