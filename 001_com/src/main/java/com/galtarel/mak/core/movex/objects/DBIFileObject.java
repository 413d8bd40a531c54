/*
 * Describes a DBI file from its component and paths, with both name and qualified name taken from
 * the relative path's file name without extension. The display path defaults to the file path
 * unless the four-argument constructor overrides it.
 */
package com.galtarel.mak.core.movex.objects;

import org.eclipse.core.runtime.IPath;

/**
 * DBI
 * 
 */
public class DBIFileObject extends AbstractFileObject {

    public DBIFileObject(String component, IPath relativePath, IPath path, IPath displayPath) {
        this(component, relativePath, path);
        setDisplayPath(displayPath);
    }

    public DBIFileObject(String component, IPath relativePath, IPath path) {
        setComponent(component);
        setPath(path);
        setDisplayPath(path);
        setRelativePath(relativePath);
        setName(parseName(relativePath));
        setQName(getName());
    }

    private String parseName(IPath relativePath) {
        if (relativePath == null) return null;
        // E.g. relative path "x/ABC.txt" gives name "ABC"; a null relative path leaves the name
        // unset, so getName() returns "".
        return relativePath.removeFileExtension().lastSegment();
    }

}
