package com.galtarel.mak.ui.editors;

import com.galtarel.mak.ui.MAKUIPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Read-only storage over a file path, for files shown outside the workspace. Two storages are
 * equal when their paths are equal.
 */
public final class ExternalFileStorage implements IStorage {

    private static final Logger LOGGER = Logger
            .getLogger(ExternalFileStorage.class);

    private IPath m_path;

    /**
     * The path can be "external" but it would be ideal if it is relative to
     * an M3 source. In that way, equals() have a chance to work, even
     * if the source dir is not configured in the M3System.
     * 
     * @param path
     */
    public ExternalFileStorage(final IPath path) {
        m_path = path;
    }

    /*
     * @see org.eclipse.core.resources.IStorage#getContents()
     */
    public InputStream getContents() throws CoreException {
        try {
            // The caller owns the returned stream and must close it. A missing file becomes a
            // CoreException.
            return new FileInputStream(m_path.toFile());
        } catch (final FileNotFoundException e) {
            LOGGER.error("Error getting contents of " + m_path, e);
            throw new CoreException(new Status(IStatus.ERROR, MAKUIPlugin
                    .getDefault().getBundle().getSymbolicName(), 0,
                    "Failed to get file contents", e));
        }
    }

    @Override
    public IPath getFullPath() {
        return m_path;
    }

    @Override
    public String getName() {
        // Null when the path has no segments.
        return m_path.lastSegment();
    }

    /*
     * @see org.eclipse.core.resources.IStorage#isReadOnly()
     */
    public boolean isReadOnly() {
        // Always read-only, so editors on this storage cannot save back to it.
        return true;
    }

    /*
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    public Object getAdapter(final Class adapter) {
        return null;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExternalFileStorage)) {
            return false;
        }
        final ExternalFileStorage other = (ExternalFileStorage) obj;
        // The IPath values are compared, so the same file reached through different paths is not
        // equal.
        return m_path.equals(other.m_path);
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return m_path.hashCode();
    }
}
