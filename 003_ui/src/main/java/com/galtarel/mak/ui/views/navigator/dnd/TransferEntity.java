/*
 * Holds one file's project-relative path and absolute location as carried through drag and drop.
 * toString shows the absolute path in OS form.
 */
package com.galtarel.mak.ui.views.navigator.dnd;

import org.eclipse.core.runtime.IPath;

public final class TransferEntity {
    private IPath m_relPath;
    private IPath m_absPath;

    public TransferEntity(IPath relPath, IPath absPath) {
        m_relPath = relPath;
        m_absPath = absPath;
    }

    public IPath getRelativePath() {
        return m_relPath;
    }

    public IPath getAbsolutePath() {
        return m_absPath;
    }

    public String toString() {
        return m_absPath.toOSString();
    }
}
