/*
 * Holds the shared state of a file object: its component, path, relative path, display path, name
 * and qualified name. Subclasses fill these through the protected final setters in their
 * constructors; only the component can also be set from outside. Every getter replaces a missing
 * value with an empty string or empty Path, so callers never receive null.
 */
package com.galtarel.mak.core.movex.objects;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class AbstractFileObject implements FileObject {

    private String m_component;
    private IPath m_path;
    private IPath m_relativePath;
    private IPath m_displayPath;
    private String m_name;
    private String m_qName;

    protected final String getQName() {
    	return valid(m_qName);
    }

	private String valid(String str) {
        // Maps null to "" so the String getters never return null.
        if (str == null) return "";
        return str;
    }

    protected final void setQName(String value) {
        m_qName = value;
    }

    @Override
    public final void setComponent(String value) {
        m_component = value;
    }

    protected final void setDisplayPath(IPath value) {
        m_displayPath = value;
    }

    protected final void setName(String value) {
        m_name = value;
    }

    protected final void setPath(IPath value) {
        m_path = value;
    }

    protected final void setRelativePath(IPath value) {
        m_relativePath = value;
    }

    @Override
    public final String getComponent() {
        return valid(m_component);
    }

    @Override
    public final IPath getDisplayPath() {
        return valid(m_displayPath);
    }

    @Override
    public final String getName() {
        return valid(m_name);
    }

    @Override
    public final IPath getPath() {
        return valid(m_path);
    }

    private IPath valid(IPath path) {
        // Unset paths come back as a new empty Path on each call, not as null.
        if (path == null) return new Path("");
        return path;
    }

    @Override
    public final String getQualifiedName() {
        // Same value as getQName(); toString() also returns it, so unnamed objects print as "".
        return valid(m_qName);
    }

    @Override
    public final IPath getRelativePath() {
        return valid(m_relativePath);
    }

    @Override
    public final String toString() {
        return getQualifiedName();
    }
    
}
