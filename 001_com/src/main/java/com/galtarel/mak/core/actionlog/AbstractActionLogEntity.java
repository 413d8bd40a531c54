package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.transactions.MoveTransaction;
import com.galtarel.mak.core.util.transactions.Transaction;
import com.galtarel.mak.util.MAKException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Abstract implementation of an action log entity.
 */
public abstract class AbstractActionLogEntity implements ActionLogEntity
{
    private static final Logger LOGGER = Logger.getLogger(AbstractActionLogEntity.class);

    private static final String HFIX = "HFix";

    private static final String TFIX = "TFix";

    private static final String VFIX = "VFix";

    /**
     * Map collection of entries. Key = entry path, value = ActionLogEntry
     */
    protected Map<String, ActionLogEntry> m_entries;

    private String m_name;

    private ActionLog m_log;

    private String m_component;

    private IPath m_path;

    private String m_fixType;

    /**
     * Entries are keyed by the real path string, so adding a second entry for the same file
     * replaces the first.
     */
    public AbstractActionLogEntity(String component, IPath path, String name) {
        m_component = component;
        m_path = path;
        m_name = name;

        m_entries = new HashMap<String, ActionLogEntry>();

    }
    /**
     * Adds an action log entry to this entity.
     * @param realPath IPath, the real path of the file to which the entry corresponds to
     * @param entry ActionLogEntry, the entry to add
     */
    @Override
    public final void addEntry(IPath realPath, ActionLogEntry entry)
    {
        // Each added entry overwrites the fix type, so the entity reports the fix type of the last
        // entry added.
        m_fixType = entry.getFixType();
        m_entries.put(realPath.toString(), entry);
    }

    /**
     *
     * @return ActionLogEntry[], all entries related to this entity.
     */
    @Override
    public final ActionLogEntry[] listEntries() {
        return m_entries.values().toArray(new ActionLogEntry[m_entries.size()]);
    }

    /**
     * Moves the action log files from HFix to the promotion folder, together with their backup files.
     * @param transaction Transaction
     * @param monitor IprogressMonitor
     * @throws MAKException if promotion failed.
     */
    protected final void moveFromHFix(Transaction transaction, IProgressMonitor monitor)
    throws MAKException {
        // Target is TFix or VFix, decided by the component. Moves are only queued in the
        // transaction here; no file is moved by this method.
        String toFix = getPromotionFolder();
        monitor.beginTask("HFix to " + toFix, m_entries.size());
        try {
            Iterator<ActionLogEntry> iter = m_entries.values().iterator();
            while (iter.hasNext()) {
                ActionLogEntry entry = iter.next();
                if (entry.getFileName().endsWith(".lng")) {
                    // Language files are skipped
                    continue;
                }

                M3File file = entry.getRealPath();
                IPath hFixPath = file.getPath();
                // Example: ".../HFix/MOS/X.java" with TFix becomes ".../TFix/MOS/X.java". The
                // backup file gets the same substitution.
                IPath toFixPath = replace(HFIX, toFix, hFixPath);
                IPath backupPath = replace(HFIX, toFix, file.getBackupFilePath());

                // A path with no HFix spelling comes back unchanged and is not queued.
                if (!hFixPath.toString().equals(toFixPath.toString())) {
                    transaction.add(new MoveTransaction(MAKPreferences.getUser(), hFixPath.toFile(), toFixPath.toFile(), backupPath.toFile(), true));
                }
                monitor.worked(1);
            }
        } catch (MAKException e) {
            // getRealPath throws when no real path was set. The error is rewrapped with this
            // entity's ID, and monitor.done runs either way.
            throw new MAKException("Failed to promote " + this, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Returns the path with string 1 replaced with string two.
     * If the path contains string 1 in lowercase and/or uppercase, these will be replaced with lower case respectively upper case string 2.
     * @param current String, value to replace
     * @param replacement String, the replacer value
     * @param path IPath, the path to be modified
     */
    private IPath replace(String current, String replacement, IPath path) {
        if (path == null) {
            LOGGER.debug("Path was null");
            return path;
        }
        // current is used as a regular expression; the fix folder names contain no special
        // characters. Each replacement starts again from the original path string.
        IPath newPath = new Path(path.toString().replaceAll(current, replacement));
        if (path.toString().indexOf(current.toUpperCase()) >= 0) {
            newPath = new Path(path.toString().replaceAll(current.toUpperCase(), replacement.toUpperCase()));
        }
        if (path.toString().indexOf(current.toLowerCase()) >= 0) {
            newPath = new Path(path.toString().replaceAll(current.toLowerCase(), replacement.toLowerCase()));
        }
        return newPath;
    }

    /**
     * Returns the promotion folder depending on "standard", "market", "industry" or "customer" component.
     */
    protected final String getPromotionFolder() {
        // "MVX" is the standard component. Standard, market and industry components promote to
        // TFix; customer components promote to VFix.
        if ("MVX".equals(getComponent()) || MAKUtil.isMarketComponent(getComponent()) || MAKUtil.isIndustryComponent(getComponent())) {
            return TFIX;
        }
        return VFIX;
    }

    /**
     * @return String, the name of this entity.
     */
    @Override
    public final String getName()
    {
        return m_name;
    }

    /**
     * @return ActionLog, the action log this entity belongs to
     */
    @Override
    public final ActionLog getActionLog() {
        return m_log;
    }

    /**
     * Sets the action log this entity belongs to
     * @param log ActionLog, the action log to set
     */
    @Override
    public final void setActionLog(ActionLog log) {
        m_log = log;
    }

    /**
     *
     * @return String, the component ID this entity belongs to
     */
    @Override
    public final String getComponent() {
        return m_component;
    }

    /**
     * @return IPath, the relative path of the entity.
     */
    @Override
    public final IPath getPath() {
        return m_path;
    }

    /**
     * @return String, the action log ID string
     */
    @Override
    public final String getId() {
        // Example: component "MVX", path "a/b", name "X" gives "MVX/a/b/X".
        return new Path(m_component).append(m_path).append(m_name).toString();
    }

    /**
     * Deletes all action files in this entity from the file system
     */
    @Override
    public final void deleteFiles() {
        // Errors are logged per entry and the loop goes on, so this method never throws.
        Iterator<ActionLogEntry> iter = m_entries.values().iterator();
        while (iter.hasNext()) {
            try {
                M3File file = iter.next().getRealPath();
                if (deleteFiles(file)) {
                    LOGGER.error("Failed to delete " + file.toFile());
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Deleted " + file.toFile());
                    }
                }
            } catch (MAKException e) {
                LOGGER.error("Failed to delete files for " + this);
            }
        }
    }

    /**
     * Deletes the action log file
     * @param file M3File, the action log file to delete
     */
    protected abstract boolean deleteFiles(M3File file) throws MAKException;

    /**
     * @return String, the ID
     */
    @Override
    public final String toString() {
        // Same as getId, so log messages show the entity ID.
        return getId();
    }

    /**
     * Returns the fix type, TFix, VFix, HFix
     * @return String
     */
    @Override
    public final String getFixType() {
        // Null until the first entry is added.
        return m_fixType;
    }
}
