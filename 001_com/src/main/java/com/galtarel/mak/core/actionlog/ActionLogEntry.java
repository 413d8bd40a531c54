package com.galtarel.mak.core.actionlog;

import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This class represents an action log entry.
 *
 */
public final class ActionLogEntry
{
    /**
     * These values must stay equal to the type strings used in ActionLogEntries.
     */
    public static final String TYPE_FILE = "file";

    public static final String TYPE_VIEWDEF = "viewDef";

    public static final String TYPE_FIELDHELP = "fieldHelp";

    public static final String TYPE_LANGUAGE = "language";

    public static final String TYPE_SCHEMA = "schema";

    private String m_component;

    private String m_status;

    private String m_operation;

    private String m_description;

    private String m_type;

    private String m_timestamp;

    /**
     * Relative path for the given component.
     */
    private String m_targetPath;

    private String m_fileName;

    /**
     * Cached hash of toString(). Every setter of component, target path or file name must
     * recompute it, or equal entries would hash differently.
     */
    private int m_hashCode;

    private String m_fixType;

    private M3File m_realPath;

    /**
     * Constructor.
     */
    public ActionLogEntry()
    {
        // All strings start non-null so equals and toString do not fail on null. Fix type and real
        // path stay null until set.
        m_component = "";
        m_status = "";
        m_operation = "";
        m_description = "";
        m_type = "";
        m_timestamp = "";
        m_targetPath = "";
        m_fileName = "";
        m_hashCode = toString().hashCode();
    }

    /**
     * Constructor.
     * @param actionLogPath Path to the file corresponding the entry to add.
     * @param type References the correct types representing the type of entry to add.
     * @param operation, new or update
     */
    public ActionLogEntry(IPath actionLogPath, String type, String operation)
    {
        m_component = "";
        // New entries start enabled; description and timestamp are empty until set.
        m_status = ActionLogCst.STATUS_ENABLED;
        m_operation = operation;
        m_description = "";
        m_type = type;
        m_timestamp = "";
        // Example: "a/b/X.java" gives target path "a/b" and file name "X.java".
        m_targetPath = actionLogPath.removeLastSegments(1).toString();
        m_fileName = actionLogPath.lastSegment();
        m_hashCode = toString().hashCode();
    }

    /**
     * @return String, the name os this entry,
     * e.g., MvxCLI.java...
     */
    public String getFileName() {
        return m_fileName;
    }

    /**
     * @return String, the target path related to this enty, e.g. galtarel.SC_MOVEX/Prg/MOS/MOS080TS
     */
    public String getTargetPath() {
        return m_targetPath;
    }

    /**
     * @return String, the timestamp associated with this entry.
     */
    public String getTimestamp()
    {
        return (m_timestamp);
    }

    /**
     * @return String, the type associated with this entry. Entry types are listed in this class as TYPE_xyz
     */
    public String getType()
    {
        return (m_type);
    }

    /**
     * Sets timestamp for this entry.
     * @param timestamp Timestamp to be associated with this entry.
     */
    public void setTimestamp(String timestamp)
    {
        m_timestamp = timestamp;
    }


    /**
     * @return String, the component this entry belongs to.
     */
    public String getComponent()
    {
        return (m_component);
    }

    /**
     * @return String, description regarding the modification of this entry.
     */
    public String getDescription()
    {
        return (m_description);
    }

    /**
     * @return String, the operation, new or update, associated with this entry.
     */
    public String getOperation()
    {
        return (m_operation);
    }

    /**
     * @return String, the status, enabled or removed, associated with this entry.
     */
    public String getStatus()
    {
        return (m_status);
    }

    /**
     * Sets the component for this entry.
     * @param component Valid component this entry is part of.
     */
    public void setComponent(String component)
    {
        // Component is part of equals and hashCode. Do not change it while the entry is in a
        // hash-based set or used as a map key.
        m_component = component;
        m_hashCode = toString().hashCode();
    }

    /**
     * Sets description regarding the modification of this entry.
     * @param description Description regarding the modification of this entry.
     */
    public void setDescription(String description)
    {
        m_description = description;
    }

    /**
     * Sets the name of this entry.
     * @param fileName Name of this entry.
     */
    public void setFileName(String fileName) {
        // File name is part of equals and hashCode, so the cached hash is refreshed.
        m_fileName = fileName;
        m_hashCode = toString().hashCode();
    }

    /**
     * Sets the operation, new or update, associated with this entry.
     * @param operation The operation, new or update, associated with this entry.
     */
    public void setOperation(String operation)
    {
        m_operation = operation;
    }

    /**
     * Sets the status, enabled or removed, associated with this entry.
     * @param status The status, enabled or removed, associated with this entry.
     */
    public void setStatus(String status)
    {
        m_status = status;
    }

    /**
     * Sets the target path related to this enty, e.g. galtarel.SC_MOVEX/Prg/MOS/MOS080TS
     * @param targetPath
     */
    public void setTargetPath(String targetPath) {
        // Target path is part of equals and hashCode, so the cached hash is refreshed.
        m_targetPath = targetPath;
        m_hashCode = toString().hashCode();
    }

    /**
     * Sets the type associated with this entry. Entry types are listed in this class as TYPE_xyz.
     * @param type The type associated with this entry.
     */
    public void setType(String type)
    {
        m_type = type;
    }

    /**
     * Tests if this entry refers to a file entry.
     * @return True if this entry refers to a file entry, false otherwise.
     */
    public boolean isFile()
    {
        return m_type.equals(TYPE_FILE);
    }

    /**
     * Tests if this entry refers to a viewDef entry.
     * @return True if this entry refers to a viewDef entry, false otherwise.
     */
    public boolean isViewDef()
    {
        return m_type.equals(TYPE_VIEWDEF);
    }

    /**
     * Tests if this entry refers to a fieldHelp entry.
     * @return True if this entry refers to a fieldHelp entry, false otherwise.
     */
    public boolean isFieldHelp()
    {
        return m_type.equals(TYPE_FIELDHELP);
    }

    /**
     * Tests if this entry refers to a language entry.
     * @return True if this entry refers to a language entry, false otherwise.
     */
    public boolean isLanguage()
    {
        return m_type.equals(TYPE_LANGUAGE);
    }
    
    /**
     * Tests if this entry refers to a schema entry.
     * @return True if this entry refers to a schema entry, false otherwise.
     */
    public boolean isSchema() {
        return m_type.equals(TYPE_SCHEMA);
    }

    /**
     * Returns the action log path part for this action log entry.
     *
     * @return IPath, targetPath/fileName
     */
    public IPath toPath() {
        // A null or blank target path gives just the file name, with no leading separator.
        if (m_targetPath == null || m_targetPath.trim().length() <= 0) {
            return new Path(m_fileName);
        }
        return new Path(m_targetPath).append(m_fileName);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Exact class match; the class is final, so no subclass can be equal.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        final ActionLogEntry entry = (ActionLogEntry) obj;
        // Only component, target path and file name count. Status, type, operation, description,
        // timestamp, fix type and real path are ignored, the same fields hashCode uses through
        // toString.
        if (!m_component.equals(entry.getComponent())) {
            return false;
        }
        if (!m_targetPath.equals(entry.getTargetPath())) {
            return false;
        }
        if (!m_fileName.equals(entry.getFileName())) {
            return false;
        }
        return true;
    }

    /**
     * @return the full ID, e.g. componentId/<relative action log path>/filename
     */
    @Override
    public String toString()
    {
        // Example: component "MVX", target "a/b", file "X.java" gives "MVX/a/b/X.java"; a blank
        // target gives "MVX/X.java".
        if (m_targetPath != null && m_targetPath.trim().length() > 0) {
            return new Path(m_component).append(m_targetPath).append(m_fileName).toString();
        }
        return new Path(m_component).append(m_fileName).toString();
    }

    @Override
    public int hashCode()
    {
        // Kept in step with equals by the setters that change its fields.
        return m_hashCode;
    }

    /**
     * Sets the fix type, TFix, VFix, HFix
     * @param fixType String
     */
    public void setFixType(String fixType) {
        // Not part of equals or hashCode.
        this.m_fixType = fixType;
    }

    /**
     * Returns the fix type, TFix, VFix, HFix
     * @return String
     */
    public String getFixType() {
        return m_fixType;
    }

    /**
     * Sets the real path to the action log entry file
     * @param realPath M3File
     */
    public void setRealPath(M3File realPath) {
        m_realPath = realPath;
    }

    /**
     * Returns the real path to the action log entry file
     * @return M3File
     * @throws MAKException if the real path has not been set
     */
    public M3File getRealPath() throws MAKException {
        // setRealPath must be called before promotion or deletion uses the file; otherwise this
        // throws with the entry ID.
        if (m_realPath != null) {
            return m_realPath;
        }
        throw new MAKException("Actual file has not been set for this action log entry: " + this.toString());
    }

}
