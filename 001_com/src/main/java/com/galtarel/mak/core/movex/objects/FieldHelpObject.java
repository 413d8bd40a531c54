/*
 * Describes a field help file for one language. The name, the "language/name" qualified name and
 * the "language/file" relative path are all derived from the file path. Status and maintenance
 * program default to "" and are only filled by the six-argument constructor. The four-argument
 * constructor only replaces the display path.
 */
package com.galtarel.mak.core.movex.objects;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * FieldHelpObject
 */
public final class FieldHelpObject extends AbstractFileObject {

    private String m_language;
    /**
     * Initialised to "" so getStatus() and getMaintPgm() return "" unless the constructor receives
     * non-null values.
     */
    private String m_status = "";
    private String m_maintPgm = "";

    /**
     * 
     * @param component
     * @param path
     * @param language
     */
    public FieldHelpObject(String component, IPath path, String language) {
        setComponent(component);
        setPath(path);
        setDisplayPath(getPath());
        // With a null path only the component is set; name, qualified name and relative path read
        // back as empty, and getLanguage() returns null.
        if (path == null) return;
        setName(path.removeFileExtension().lastSegment());
        // E.g. language "GB" and path "help/ABC.xml" give qualified name "GB/ABC" and relative
        // path "GB/ABC.xml".
        setQName(language + "/" + getName());
        setRelativePath(new Path(language).append(path.lastSegment()));
        m_language = language;
    }

    /**
     * 
     * @param component
     * @param path
     * @param language
     * @param status
     * @param maintPgm
     * @param lastModified
     */
    public FieldHelpObject(String component, IPath path, String language, String status, String maintPgm, long lastModified) {
        setComponent(component);
        setPath(path);
        setDisplayPath(getPath());
        if (path == null) return;
        setName(path.removeFileExtension().lastSegment());
        setQName(language + "/" + getName());
        setRelativePath(new Path(language).append(path.lastSegment()));
        m_language = language;
        // A null status or maintenance program keeps the "" default.
        if (status != null)
            m_status = status;
        if (maintPgm != null)
            m_maintPgm = maintPgm;
    }

    /**
     * 
     * @param component
     * @param path
     * @param language
     * @param displayPath
     */
    public FieldHelpObject(String component, IPath path, String language, IPath displayPath) {
        // Delegates to the three-argument constructor, so the display path is set first to the
        // file path and then replaced here.
        this(component, path, language);
        setDisplayPath(displayPath);
    }

    public String getLanguage() {
        return m_language;
    }

    public String getStatus() {
        return m_status;
    }

    public String getMaintPgm() {
        return m_maintPgm;
    }

}
