package com.galtarel.mak.legacy.xref;

import java.io.File;

/**
 * A program that refers to the searched table or program: whether it reads or
 * updates the table or calls the program, and the folder (base, fix or sandbox)
 * its source is in.
 */
public final class Target {

    private final String m_programName;
    private final File m_path;
    private final boolean m_read;
    private final boolean m_update;
    private final boolean m_call;

    /**
     * Only this package creates targets; the three flags are independent, and more than one may be
     * set.
     */
    Target(String programName, File path, boolean read, boolean update, boolean call) {
        m_programName = programName;
        m_path = path;
        m_read = read;
        m_update = update;
        m_call = call;
    }

    /**
     * @return the name of the referring program
     */
    public String getProgramName() {
        return m_programName;
    }

    /**
     * @return the folder of the source path the program is in (e.g. <code>base</code>, <code>HFix</code>)
     */
    public File getPath() {
        return m_path;
    }

    /**
     * @return <code>true</code> if the program reads the table
     */
    public boolean isRead() {
        return m_read;
    }

    /**
     * @return <code>true</code> if the program updates the table
     */
    public boolean isUpdate() {
        return m_update;
    }

    /**
     * @return <code>true</code> if the program calls the program
     */
    public boolean isCall() {
        return m_call;
    }

    @Override
    public String toString() {
        // Needs a non-null path; only its last name element is shown, e.g. ABC100 in base reading
        // and updating gives "ABC100 (base R U)".
        return m_programName + " (" + m_path.getName() + (m_read ? " R" : "") + (m_update ? " U" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + (m_call ? " C" : "") + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
