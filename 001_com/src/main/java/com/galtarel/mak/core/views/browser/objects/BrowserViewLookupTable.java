/*
 * Contract for an id-to-name lookup table backed by a database table.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.util.MAKException;

import java.sql.Statement;
import java.util.Map;

public interface BrowserViewLookupTable {
    void load(Statement statement) throws MAKException;
    int addValue(Statement statement, String value) throws MAKException;
    int getID(Statement statement, String value) throws MAKException;
    /**
     * AbstractBrowserViewLookupTable throws MAKException for an unknown name when addIfNotFound is
     * false, instead of inserting.
     */
    int getID(Statement statement, String value, boolean addIfNotFound) throws MAKException;
    String getTableName();
    Map<Integer, String> getValuePairs();
}
