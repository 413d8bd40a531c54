/*
 * Lookup table for the component table that seeds itself from the file system when the database
 * table is empty. Component names are three-letter directories found under the root path and under
 * root/env/<envName>/Fix, and each is inserted through getID.
 */
package com.galtarel.mak.core.views.browser.objects;

import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileFilter;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class BrowserViewComponent extends AbstractBrowserViewLookupTable {

    private IPath m_rootPath;

    private String m_envName;

    public BrowserViewComponent(Statement statement, String schema) throws MAKException {
        this(statement, schema, null, null);
    }
    
    public BrowserViewComponent(Statement statement, String schema, IPath rootPath, String envName) throws MAKException {
        super(statement, schema);
        m_rootPath = rootPath;
        m_envName = envName;
        
        // Only an empty table needs a root path and environment name, so the two-argument
        // constructor works only once the table has rows; otherwise checkArguments throws.
        if (getValuePairs().isEmpty()) {
            checkArguments();
            init(statement);
        }
        
    }
    
    private void checkArguments() throws MAKException {
        if (m_rootPath == null || m_envName == null) {
            throw new MAKException("Failed to load Component table.");
        }
    }

    public final String getTableName() {
        return "component";
    }

    public final void init(Statement statement) throws MAKException {
        String[] files = getFileSystemComponents();
        
        for (String file : files) {
            getID(statement, file);
        }
    }
    
    public final String[] getFileSystemComponents() {
        
        final List<String> files = new ArrayList<String>();
        
        // The filter is used only to visit entries: it collects names and returns false, so the
        // result of listFiles is ignored; a missing directory yields null and simply adds nothing.
        m_rootPath.toFile().listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                
                String name = pathname.getName();
                
                if (isComponent(pathname)) {
                    files.add(name);
                }

                return false;
            }
        });
        
        IPath fixPath = m_rootPath.append("env").append(m_envName).append("Fix");
        
        fixPath.toFile().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                
                String name = pathname.getName();
                
                // Names already found under the root are skipped, so each component is inserted
                // once.
                if (isComponent(pathname) && !files.contains(name)) {
                    files.add(name);
                }
                
                return false;
            }
        });
        
        return (String[]) files.toArray(new String[0]);
    }
    
    final boolean isComponent(File file) {
        String name = file.getName();
        // Example: a directory named ABC passes; env and FND are excluded despite having three
        // letters; ABCD or a plain file fails.
        if (file.isDirectory() && !"env".equals(name) && !"FND".equals(name) && name.length() == 3) {
            return true;
        }
        else {
            return false;
        }
    }
}
