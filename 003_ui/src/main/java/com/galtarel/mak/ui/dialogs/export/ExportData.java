/*
 * Holds the export dialog's selection state for one project: the chosen action logs keyed by id,
 * and the union of their entries keyed by each entry's toString. Logs are listed from the
 * project's system for the current fix folder. Selecting or unselecting logs rebuilds the entry
 * map from every selected log and notifies observers, which lets viewers refresh. Changing the fix
 * folder discards both selections, while changing the export type affects only later rebuilds and
 * listings. Export type 1 drops language entries both when entries are gathered and when they are
 * turned into an array.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.movex.MovexSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.log4j.Logger;

public class ExportData extends Observable { 
    
    private static final Logger LOGGER = Logger.getLogger(ExportData.class);
    
    private final Map m_selectedActionLogs = new HashMap();   //actionLogId, ActionLog
    
    /**
     * Protected so that subclasses overriding gatherEntries can fill it; because keys are toString
     * values, entries with equal text are stored once, and the first one is kept.
     */
    protected final Map m_selectedEntries = new HashMap(); //toString, ActionLogEntry
    
    private final Project m_project;
    /**
     * Passed to MovexCst.getFixFolder to pick the single folder that logs are listed from.
     */
    private int m_fixFolder;
    /**
     * A value of 1 drops language entries; any other value keeps all entries.
     */
    private int m_exportType;


    public ExportData(Project project) {
        m_project = project;
    }
    
    public void setFixFolder(int fixFolderType) {
        // Both maps are cleared so selections made under the previous fix folder are not carried
        // over; observers are not notified here.
        m_selectedActionLogs.clear();
        m_selectedEntries.clear();
        m_fixFolder = fixFolderType;
    }


    public void setExportType(int exportType) {
        m_exportType = exportType;
    }

    public ActionLog[] listActionLogs() {
        return listActionLogs(null);
    }
    
    public ActionLog[] listActionLogs(String[] statusFilter) {
        MovexSystem system = m_project.getMovexSystem();
        // Without a system, the error is logged and an empty array is returned instead of calling
        // the manager.
        if(system==null) {
            LOGGER.error("Failed to list action logs. Project "+
                m_project+" has not been properly initialized");
            return new ActionLog[0]; //Project has not been properly initialized
        }
        // Lists logs from one fix folder across all components of the system, narrowed by
        // statusFilter.
        return ActionLogManager.listActionLogs(m_project.getMovexSystem(), 
            new String[]{MovexCst.getFixFolder(m_fixFolder)},
            m_project.getMovexSystem().listComponents(), 
            statusFilter, null);
    }
    
    /**
     * Both branches return the rebuilt entry list, and observers have already been notified by the
     * time it returns.
     */
    public ActionLogEntry[] setActionLogSelection(ActionLog[] logs, boolean selected) {
        if(selected) {
            return select(logs);
        }
        else {
            return unselect(logs);
        }
    }
    

    public boolean isSelected(String id) {
        if(m_selectedActionLogs.get(id)!=null) {
            return true;
        }
        return false;
    }    
    
    public ActionLogEntry[] listSelectedEntries() {
        return selectedEntriesToArray();
    }
    
    public ActionLog[] listSelectedActionLogs() {
        return selectedActionLogsToArray();
    }
    
    /**
     * Null elements are skipped; a log whose id is already selected is replaced by the new one.
     */
    private ActionLogEntry[] select(ActionLog[] logs) {
        for(int i=0;i<logs.length;i++) {
            if(logs[i]!=null) {
                m_selectedActionLogs.put(logs[i].getId(), logs[i]);
            }
        }
        return updateSelectedEntries();
    }
    
    private ActionLogEntry[] unselect(ActionLog[] logs) {
        for(int i=0;i<logs.length;i++) {
            // Removing an id that is not selected leaves the map unchanged.
            m_selectedActionLogs.remove(logs[i].getId());
        }
        return updateSelectedEntries();
    }
    
    private ActionLogEntry[] updateSelectedEntries() {
        // The map is rebuilt from scratch so that entries belonging only to an unselected log
        // disappear.
        m_selectedEntries.clear();
        
        Iterator iter = m_selectedActionLogs.values().iterator();
        while(iter.hasNext()) {
            ActionLog log = (ActionLog)iter.next();
            gatherEntries(log, m_exportType);
        }
        // setChanged must come first, because Observable.notifyObservers sends nothing otherwise.
        setChanged();
        notifyObservers();
        return selectedEntriesToArray();
    }

    protected void gatherEntries(ActionLog log, int exportType) {
        ActionLogEntry[] entries = log.listEntries();
        // export type 1 leaves out language entries
        if(exportType==1) {
            for(int i=0;i<entries.length;i++) {
                ActionLogEntry entry = entries[i];
                if(!entry.isLanguage()) {
                    // The first entry with a given toString wins; e.g. two selected logs that each
                    // hold an entry printing the same text yield one map entry.
                    if(m_selectedEntries.get(entry.toString())==null) {
                        m_selectedEntries.put(entry.toString(), entry);
                    }
                }
            }
            
        }
        else {
            for(int i=0;i<entries.length;i++) {
                ActionLogEntry entry = entries[i];
                if(m_selectedEntries.get(entry.toString())==null) {
                    m_selectedEntries.put(entry.toString(), entry);
                }
            }
            
        }
    }
    
    private ActionLogEntry[] selectedEntriesToArray() {
        // Filtering again here keeps language entries out even when they were gathered under
        // another export type before setExportType(1) was called.
        if(m_exportType == 1) {
            ActionLogEntry[] entries = (ActionLogEntry[])m_selectedEntries.values().
                toArray(new ActionLogEntry[m_selectedEntries.size()]);
            List<ActionLogEntry> selectedLogEntries = new ArrayList<>();
            for(int i=0;i<entries.length;i++) {
                ActionLogEntry entry = entries[i];
                if(!entry.isLanguage()) {
                    selectedLogEntries.add(entry);
                }
            }
            return selectedLogEntries.toArray(new ActionLogEntry[selectedLogEntries.size()]);
        }
        return (ActionLogEntry[])m_selectedEntries.values().
            toArray(new ActionLogEntry[m_selectedEntries.size()]);

    }
    
    private ActionLog[] selectedActionLogsToArray() {
        return (ActionLog[])m_selectedActionLogs.values().
            toArray(new ActionLog[m_selectedActionLogs.size()]);
    }
    
    public ActionLogEntities getSelectedActionLogEntities() {
        // Wraps the selected logs themselves, not the gathered entries, together with the
        // project's system.
        return new ActionLogEntities(m_project.getMovexSystem(), selectedActionLogsToArray());
    }

    public MovexSystem getMovexSystem() {
        return m_project.getMovexSystem();
    }

    public Project getProject() {
        return m_project;
    }
    
    /**
     * Unlike a selection change, clearing does not notify observers.
     */
    public void clear() {
        m_selectedActionLogs.clear();
        m_selectedEntries.clear();
    }
}
