package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.model.Component;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * This class contains the action log entries.
 *
 */
public final class ActionLogEntries {

    /**
     * Holder is private and the marker interfaces are private, so the constants below are the only
     * Operation and Type values that exist.
     */
    private static final class Holder implements Operation, Type
    {
        private final String m_string;

        protected Holder(String string)
        {
            m_string = string;
        }

        @Override
        public String toString()
        {
            return m_string;
        }
    }

    private interface Operation
    {
    }

    private interface Type
    {
    }

    /**
     * Represents the operation, new action log.
     */
    public static final Operation NEW = new Holder(ActionLogCst.NEW);

    /**
     * Represents the operation, update action log entry.
     */
    public static final Operation UPDATE = new Holder("update");

    /**
     * Represents file type.
     */
    public static final Type FILE = new Holder("file");

    /**
     * Represents viewDef type.
     */
    public static final Type VIEWDEF = new Holder("viewDef");

    /**
     * Represents fieldHelp type.
     */
    public static final Type FIELDHELP = new Holder("fieldHelp");

    /**
     * Represents language type.
     */
    public static final Type LANGUAGE = new Holder("language");

    /**
     * Format to use when adding action log timestamp.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // The operation and timestamp is same for all entries.
    private final Operation m_operation;

    private final String m_timestamp;

    private final List<ActionLogEntry> m_entries;

    /**
     * Initializes the action log entries and sets the timestamp.
     *
     * @param operation The operation, new or update.
     */
    public ActionLogEntries(Operation operation)
    {
        m_operation = operation;
        // Taken once in local time, so every entry added through this object gets the same
        // timestamp.
        m_timestamp = new SimpleDateFormat(DATE_FORMAT).format(Calendar.getInstance().getTime());
        m_entries = new ArrayList<ActionLogEntry>();
    }

    /**
     * Creates an operation depending on the specified boolean.
     *
     * @param isNewLog If true <code>ActionLogEntries.NEW</code> will be set as operation,
     *            otherwise <code>ActionLogEntries.UPDATE</code>.
     */
    public static ActionLogEntries create(boolean isNewLog)
    {
        // true gives operation "new", false gives "update".
        if (isNewLog) {
            return (new ActionLogEntries(ActionLogEntries.NEW));
        }
        return (new ActionLogEntries(ActionLogEntries.UPDATE));
    }

    /**
     * Adds an entry to this collection of entries.
     * @param type References the correct types representing the type of entry to add.
     * @param component the component the entry to add is part of.
     * @param actionLogPath Path to the file corresponding the entry to add.
     * @param comment The modification comment to add to entry.
     */
    public void add(Type type, Component component, IPath actionLogPath,
            String comment)
    {
        // The holder strings become the entry's type and operation, e.g. FILE gives "file" and NEW
        // gives "new"; they match ActionLogEntry's TYPE_ constants.
        ActionLogEntry entry = new ActionLogEntry(actionLogPath,
                type.toString(), m_operation.toString());
        m_entries.add(entry);
        // setComponent recomputes the entry's hash code; the list does not use it, so setting it
        // after add is fine. component must not be null.
        entry.setComponent(component.getName());
        entry.setDescription(comment);
        entry.setTimestamp(m_timestamp);
    }

    /**
     * Creates a file action log entry and place it in this collection of entries.
     * @param component the component the entry to add is part of.
     * @param actionLogPath Path to the file corresponding the entry to add.
     * @param comment The modification comment to add to entry.
     */
    public void addFile(Component component, IPath actionLogPath, String comment)
    {
        add(FILE, component, actionLogPath, comment);
    }

    /**
     * Creates a language action log entry and place it in this collection of entries.
     * @param component the component the entry to add is part of.
     * @param actionLogPath Path to the file corresponding the entry to add.
     * @param comment The modification comment to add to entry.
     */
    public void addLanguage(Component component, IPath actionLogPath,
            String comment)
    {
        add(LANGUAGE, component, actionLogPath, comment);
    }

    /**
     * @return the iterator for traversing this collection of entries.
     */
    public Iterator<ActionLogEntry> iterator()
    {
        // This iterates the live list, so removing through it changes this collection.
        return m_entries.iterator();
    }
}
