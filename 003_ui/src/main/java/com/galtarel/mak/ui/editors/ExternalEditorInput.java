package com.galtarel.mak.ui.editors;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * The implementation of an {@link org.eclipse.ui.IEditorInput} used for files
 * outside the workspace.
 * 
 * 
 */
public final class ExternalEditorInput implements IStorageEditorInput {

    private IStorage m_externalFile;

    /**
     * Constructs an instance of {@link ExternalEditorInput}.
     * 
     * @param fileStorage
     *            The value of fileStorage.
     */
    public ExternalEditorInput(final IStorage fileStorage) {
        m_externalFile = fileStorage;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Equality and hashCode both delegate to the storage, so inputs over equal storages count
        // as the same editor input.
        if (!(obj instanceof ExternalEditorInput)) {
            return false;
        }

        final ExternalEditorInput other = (ExternalEditorInput) obj;

        return m_externalFile.equals(other.m_externalFile);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return m_externalFile.hashCode();
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.ui.IEditorInput#exists()
     */
    public boolean exists() {
        // Always reports true; it never checks whether the file is still on disk.
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    public Object getAdapter(final Class adapter) {
        return null;
    }

    /**
     * Gets the file extension of the storage.
     */
    public String getContentType() {
        // Returns null when the path has no file extension.
        return m_externalFile.getFullPath().getFileExtension();
    }

    /**
     * Gets the full path of the storage as a string.
     */
    public String getFullPath() {
        return m_externalFile.getFullPath().toString();
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
     */
    public ImageDescriptor getImageDescriptor() {
        final IEditorRegistry registry =
                PlatformUI.getWorkbench().getEditorRegistry();
        // The icon is taken from the editor registry, chosen by file extension.
        return registry.getImageDescriptor(m_externalFile.getFullPath()
                .getFileExtension());

    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.ui.IEditorInput#getName()
     */
    @Override
    public String getName() {
        return m_externalFile.getName();
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.ui.IEditorInput#getPersistable()
     */
    public IPersistableElement getPersistable() {
        // With no persistable element, the editor is not restored when the workbench restarts.
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.ui.IStorageEditorInput#getStorage()
     */
    public IStorage getStorage() {
        return m_externalFile;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.ui.IEditorInput#getToolTipText()
     */
    public String getToolTipText() {
        return m_externalFile.getFullPath().toString();
    }

    /** 
     * Gets the full path of the storage.
     */  
    public IPath getPath() {
        return m_externalFile.getFullPath();
    }
}
