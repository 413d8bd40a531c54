/*
 * Describes a view definition file whose name and qualified name are the path's file name without
 * extension. The relative path groups it under a folder named by the first two characters of that
 * name. The display path is the file path unless the three-argument constructor replaces it.
 */
package com.galtarel.mak.core.movex.objects;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * FileObject
 * 
 * ViewDefFileObject is a MOVEX file object
 * 
 */
public class ViewDefFileObject extends AbstractFileObject {

    public ViewDefFileObject(String component, IPath path) {
        setComponent(component);

        setName(path.removeFileExtension().lastSegment());
        setQName(getName());
        setPath(path);
        // E.g. path "v/ABC123.xml" gives "AB/ABC123.xml"; a name shorter than two characters makes
        // substring throw StringIndexOutOfBoundsException, and a null path fails earlier.
        setRelativePath(new Path(getName().substring(0, 2)).append(path.lastSegment()));

        setDisplayPath(getPath());
    }

    public ViewDefFileObject(String component, IPath path, IPath displayPath) {
        this(component, path);
        setDisplayPath(displayPath);
    }

}
