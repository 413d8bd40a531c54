/*
 * Describes a language file named by its path, with a qualified name equal to its name and a
 * relative path that is only the file name. An object can be linked to another language file
 * object and carries a master flag. The path must not be null, since the constructor reads it
 * directly.
 */
package com.galtarel.mak.core.movex.objects;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * FileObject
 * 
 * LanguageFileObject is a MOVEX file object
 * 
 */
public final class LanguageFileObject extends AbstractFileObject {

    private boolean m_master;

    /**
     * A link to another language file object, set by callers; nothing here sets it.
     */
    private LanguageFileObject m_lngObject;

    public LanguageFileObject(String component, IPath path) {
        setComponent(component);
        setDisplayPath(path);

        // E.g. path "lang/ABC.xml" gives name and qualified name "ABC" and relative path
        // "ABC.xml".
        setName(path.removeFileExtension().lastSegment());
        setPath(path);

        setQName(getName());
        setRelativePath(new Path(path.lastSegment()));
    }

    public LanguageFileObject(String component, IPath path, IPath displayPath) {
        this(component, path);
        setDisplayPath(displayPath);
    }

    public void setIsMaster(boolean value) {
        m_master = true;
    }

    public boolean isMasterXML() {
        return m_master;
    }

    public void setLngObject(LanguageFileObject value) {
        m_lngObject = value;
    }

    public LanguageFileObject getLngObject() {
        return m_lngObject;
    }

}
