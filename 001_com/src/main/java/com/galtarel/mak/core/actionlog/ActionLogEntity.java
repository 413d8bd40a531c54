package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface describes the abstraction of an entity in an action log.
 */
public interface ActionLogEntity
{
    /**
     * Adds an action log entry to this entity.
     * @param realPath IPath, the real path of the file to which the entry corresponds to
     * @param entry ActionLogEntry, the entry to add
     */
    void addEntry(IPath realPath, ActionLogEntry entry);

    /**
     *
     * @return ActionLogEntry[], all entries related to this entity.
     */
    ActionLogEntry[] listEntries();

    /**
     * @return String, the name of this entity.
     */
    String getName();

    /**
     * @return ActionLog, The action log the entity originates from.
     */
    ActionLog getActionLog();

    /**
     * Sets the action log this entity belongs to
     * @param log ActionLog, the action log to set
     */
    void setActionLog(ActionLog log);

    /**
     *
     * @return String, the component ID this entity belongs to
     */
    String getComponent();

    /**
     * @return IPath, the relative path of the entity.
     */
    IPath getPath();

    /**
     * Promote the entity from the HFix area.
     *
     * @throws MAKException
     *             if promotion failed.
     */
    void promoteFromHFix(Transaction transaction,
                         IProgressMonitor monitor,
                         ConsoleWriter console)
    throws MAKException;

    /**
     * Delete the entity locally.
     *
     */
    void deleteFiles();

    /**
     * @return String, the action log ID string
     */
    String getId();

    /**
     * Returns the fix type, TFix, VFix, HFix
     * @return String
     */
    String getFixType();

    /**
     * @return String, the name of the dependency file for this entity.
     */
    String getDependencyFileName();

    /**
     * @return String, the qualified name
     */
    String getQualifiedName();

    /**
     * Returns the friendly name of the entity type, e.g. Program, OUT
     * @return String
     */
    String getEntityTypeName();
}
