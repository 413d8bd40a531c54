/*
 * Builds path and boolean accessors on the raw get and set methods that subclasses supply.
 */
package com.galtarel.mak.core.properties.storage;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Abstract base class for {@link PropertyStore} implementations<br>
 * 
 */
public abstract class AbstractPropertyStore implements PropertyStore {

    public final IPath getPath(String key) {
        final String path = get(key);
        // A blank or whitespace-only value counts as unset, so a key saved by setPath(key, null)
        // reads back as null.
        if (path != null && path.trim().length() > 0) {
            return new Path(path);
        }
        return null;
    }

    public final IPath getNonNullPath(String key) {
        final IPath path = getPath(key);
        if (path != null) {
            return path;
        }
        return new Path("");
    }

    public final void setPath(String key, IPath path) {
        if (path != null) {
            set(key, path.toOSString());
        } else {
            set(key, "");
        }
    }

    public final boolean getBoolean(String key) {
        // A missing key gives null, which Boolean.valueOf turns into false.
        return Boolean.valueOf(get(key));
    }

}
