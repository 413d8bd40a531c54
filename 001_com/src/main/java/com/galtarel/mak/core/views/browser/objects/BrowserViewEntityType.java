/*
 * Lookup table over the schema's type table; loading, id lookup and inserting all come from
 * AbstractBrowserViewLookupTable, with no extra behavior.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.util.MAKException;

import java.sql.Statement;

public class BrowserViewEntityType extends AbstractBrowserViewLookupTable {
    
    public BrowserViewEntityType(Statement statement, String schema) throws MAKException {
        super(statement, schema);
    }

    public final String getTableName() {
        return "type";
    }
}
