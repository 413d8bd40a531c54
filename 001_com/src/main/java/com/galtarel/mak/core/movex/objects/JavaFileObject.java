/*
 * Describes a Java source file. Its name is the relative path's last segment without extension,
 * and its qualified name is the whole relative path in dotted form. It also carries a program
 * description and an untyped field assignment set after construction. The display path defaults to
 * the file path.
 */
package com.galtarel.mak.core.movex.objects;

import org.eclipse.core.runtime.IPath;

public final class JavaFileObject extends AbstractFileObject {

    private String m_pgmDescription;
    private Object m_fieldAssignment;

    public JavaFileObject(String component, IPath relativePath, IPath path, IPath displayPath) {
        this(component, relativePath, path);
        setDisplayPath(displayPath);
    }

    public JavaFileObject(String component, IPath relativePath, IPath path) {
        setComponent(component);
        setRelativePath(relativePath);
        setPath(path);
        setDisplayPath(path);
        setName(parseName(relativePath));
        setQName(parseQName(relativePath));
    }

    public String getPgmDescription() {
        return m_pgmDescription;
    }

    public void setPgmDescription(String value) {
        m_pgmDescription = value;
    }

    private String parseName(IPath relativePath) {
        if (relativePath == null) return null;
       // E.g. relative path "com/x/Foo.java" gives name "Foo".
       return relativePath.removeFileExtension().lastSegment();
    }

    private String parseQName(IPath relativePath) {
        if (relativePath == null) return null;
        // replaceAll takes "/" as a regex and "\\." as a literal dot in the replacement, so
        // "com/x/Foo.java" becomes "com.x.Foo".
        return relativePath.removeFileExtension().toString().replaceAll("/", "\\.");
    }

    public void setFieldAssignment(Object fieldAssignment) {
        m_fieldAssignment = fieldAssignment;

    }

    public Object getFieldAssignment() {
        return m_fieldAssignment;
    }
}
