package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.actionlog.scanners.ActionLogEntityScanner;
import com.galtarel.mak.core.actionlog.scanners.DBInterfaceScanner;
import com.galtarel.mak.core.actionlog.scanners.DSJavaScanner;
import com.galtarel.mak.core.actionlog.scanners.FieldHelpScanner;
import com.galtarel.mak.core.actionlog.scanners.LanguageScanner;
import com.galtarel.mak.core.actionlog.scanners.OutJavaScanner;
import com.galtarel.mak.core.actionlog.scanners.ProgramJavaScanner;
import com.galtarel.mak.core.actionlog.scanners.ViewDefJavaScanner;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A class responsible for scanning the action logs for entities.
 *
 */
public final class ActionLogEntities
{
    private static final Logger LOGGER = Logger.getLogger(ActionLogEntities.class);

    private ActionLog[] m_actionLogs;

    private ActionLogEntityScanner[] m_scanners;

    private Map<String,ActionLogEntity> m_entities;

    private List<ActionLogEntry> m_unmatchedEntries;

    private Map<String,ActionLog> m_logCache;

    /**
     * Constructor.
     * @param movexSystem MovexSystem
     * @param actionLogs ActionLog[], a list of action logs to scan.
     */
    public ActionLogEntities(MovexSystem movexSystem, ActionLog[] actionLogs)
    {
        m_actionLogs = actionLogs;
        // Order matters: scanEntry stops at the first scanner that accepts an entry, so later
        // scanners never see an entry an earlier one claimed.
        m_scanners = new ActionLogEntityScanner[] {
                new ProgramJavaScanner(movexSystem),
                new OutJavaScanner(movexSystem),
                new DSJavaScanner(movexSystem),
                new ViewDefJavaScanner(movexSystem),
                new LanguageScanner(movexSystem),
                new FieldHelpScanner(movexSystem),
                new DBInterfaceScanner(movexSystem),
        };
        m_entities = new HashMap<String,ActionLogEntity>();
        m_unmatchedEntries = new ArrayList<ActionLogEntry>();
        m_logCache = new HashMap<String, ActionLog>();
    }

    /**
     * @return ActionLogEntity[], all entities in the move system.
     * @throws MAKException
     */
    public ActionLogEntity[] listEntities()
    throws MAKException
    {

        // The scan is lazy and its result is kept. Logs changed after the first scan are not seen.
        // If no entity is found, every call scans again.
        if (m_entities.size() < 1) {
            scan();
        }

        return (ActionLogEntity[]) m_entities.values().toArray(new ActionLogEntity[m_entities.size()]);
    }

    /**
     * When an action log entry does not match any of the scanner it wil be a list of unmatched entries.
     * @return ActionLogEntry[]
     */
    public ActionLogEntry [] listUnmatchedEntries() {
        // Filled only by scan, so this is empty until listEntities has run.
        return m_unmatchedEntries.toArray(new ActionLogEntry[m_unmatchedEntries.size()]);
    }

    /**
     * Currently has no effect.
     *
     * @param entity
     */
    public void remove(ActionLogEntity entity)
    {

    }

    /**
     * Currently has no effect.
     *
     * @param entities
     */
    public void remove(ActionLogEntity [] entities)
    {

    }

    /**
     * Scan the action logs and populate the entities list.
     *
     * @throws MAKException
     */
    private void scan() throws MAKException
    {
        // A rescan starts from empty maps, so no entity or unmatched entry is counted twice.
        m_entities.clear();
        m_unmatchedEntries.clear();
        for (int i = 0; i < m_actionLogs.length; i++) {
            ActionLog log = (ActionLog) m_actionLogs[i];
            ActionLogEntry[] entries = log.listEntries();
            for (int j = 0; j < entries.length; j++) {
                // Entries no scanner accepts are logged and kept, not dropped.
                if (!scanEntry(log, entries[j])) {
                    LOGGER.warn("Unknown entry type: '" + entries[j] + "'");
                    m_unmatchedEntries.add(entries[j]);
                }
            }
            // Every scanned log is cached by ID, so getActionLog finds it without a search.
            m_logCache.put(log.getId(), log);
        }
    }

    /**
     * Tries to match the supplied entry with the registered scanners to produce an entity.
     *
     * @param log
     * @param entry
     * @return true if a scanner matched the entry
     * @throws MAKException
     */
    private boolean scanEntry(ActionLog log, ActionLogEntry entry)
    throws MAKException
    {
        for (int i = 0; i < m_scanners.length; i++) {
            // Each scanner gets the shared entity map, so entries for the same entity across logs
            // meet in one map.
            if (m_scanners[i].parseToEntity(log, m_entities, entry)) {
                return (true);
            }
        }

        return (false);
    }

    /**
     * @return a list of the action logs refrenced by this entity collection.
     */
    public ActionLog[] listActionLogs()
    {
        return (m_actionLogs);
    }

    /**
     * Lookup the action log by id. Will only look at the action logs referenced
     * by this list.
     *
     * @param id
     * @return the matching action log
     * @throws MAKException
     */
    public ActionLog getActionLog(String id) throws MAKException
    {
        // Cache first, then a linear search over the logs; a found log is cached. An unknown ID
        // throws instead of returning null.
        ActionLog log = (ActionLog) m_logCache.get(id);
        if (log == null) {
            for (int i = 0; i < m_actionLogs.length; i++) {
                log = (ActionLog) m_actionLogs[i];
                if (log.getId().equals(id)) {
                    m_logCache.put(id, log);
                    break;
                }
                // Reset so that a loop ending without a match leaves log null.
                log = null;
            }
        }

        if (log != null) {
            return (log);
        } else {
            throw new MAKException("No action log matches id=" + id);
        }
    }
}
