package com.galtarel.mak.ui.projects;

import org.eclipse.core.runtime.IPath;

/**
 * Hold information about a classpath or viewpath entry.
 */
public interface PathInfo {

    /**
     * Gets information if the path is missing.
     * 
     * @return <code>true</code> if the path is missing.
     */
    boolean isMissing();

    /**
     * Gets information if the path is an UI project.
     * 
     * @return <code>true</code> if the path is an UI project.
     */
    boolean isUI();

    /**
     * Gets the path.
     * 
     * @return the path for the entry.
     */
    IPath getPath();
}
