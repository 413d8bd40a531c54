package com.galtarel.mak.core.movex.objects;

import org.eclipse.core.runtime.IPath;

/**
 * {@link FileObject} is an interface for the Movex files MAK handles.
 */
public interface FileObject {

    /**
     * Get the name of the current {@link FileObject}.
     * Returns an empty string, never null.
     * 
     * @return
     */
    public abstract String getName();

    /**
     * Set the component of the current {@link FileObject}.
     * 
     * @param component
     */
    public abstract void setComponent(String component);

    /**
     * Get the component of the current {@link FileObject}.
     * Returns an empty string, never null.
     * 
     * @return
     */
    public abstract String getComponent();

    /**
     * Get relative path to the current {@link FileObject}.
     * Returns an empty path, never null.
     * 
     * @return
     */
    public abstract IPath getRelativePath();

    /**
     * Get the path to the current {@link FileObject}.
     * Returns an empty path, never null.
     * 
     * @return
     */
    public abstract IPath getPath();

    /**
     * Get the qualified name to the current {@link FileObject}.
     * Returns an empty string, never null.
     * 
     * @return
     */
    public abstract String getQualifiedName();

    /**
     * Get the display path to the current {@link FileObject}.
     * Returns an empty path, never null.
     * 
     * @return
     */
    public abstract IPath getDisplayPath();

}
