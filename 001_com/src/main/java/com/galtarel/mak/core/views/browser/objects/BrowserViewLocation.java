/*
 * Lookup table over the schema's location table; loading, id lookup and inserting all come from
 * AbstractBrowserViewLookupTable, with no extra behavior.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.util.MAKException;

import java.sql.Statement;

public class BrowserViewLocation extends AbstractBrowserViewLookupTable {
    
    public BrowserViewLocation(Statement statement, String schema) throws MAKException {
        super(statement, schema);
    }

    public final String getTableName() {
        return "location";
    }
}
