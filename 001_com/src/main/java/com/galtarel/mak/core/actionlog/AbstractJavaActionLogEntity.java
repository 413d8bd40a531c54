package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.movex.MovexSystem;

import org.eclipse.core.runtime.IPath;

/**
 * Base for entities whose Java source location is resolved by the MovexSystem.
 */
public abstract class AbstractJavaActionLogEntity extends AbstractActionLogEntity {

    public AbstractJavaActionLogEntity(String component, IPath path, String name) {
        super(component, path, name);
    }

    /**
     * Returns the relative path to the java source of an action log entry.
     * @param movexSystem MovexSystem
     * @param entry ActionLogEntry, the action log entry for which to get its java source temp fix path
     * @return IPath
     */
    protected final IPath getJavaTempFixPath(MovexSystem movexSystem, ActionLogEntry entry) {
        // The path comes from the system and is relative, not absolute.
        return movexSystem.getRelativeJavaPath(entry);
    }

}
