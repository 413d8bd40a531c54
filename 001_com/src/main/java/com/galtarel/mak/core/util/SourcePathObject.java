/*
 * Pairs a path with a component name; both are set once by the constructor and the class offers no
 * way to change them afterwards.
 */
package com.galtarel.mak.core.util;

import org.eclipse.core.runtime.IPath;

public final class SourcePathObject {

    private IPath m_path;
    private String m_componentName;

    public SourcePathObject(IPath aPath, String aComponentName) {
        m_path = aPath;
        m_componentName = aComponentName;
    }

    /**
     * Returns the componentName.
     * 
     * @return String
     */
    public String getComponentName() {
        return m_componentName;
    }

    /**
     * Returns the path.
     * 
     * @return IPath
     */
    public IPath getPath() {
        return m_path;
    }

}
