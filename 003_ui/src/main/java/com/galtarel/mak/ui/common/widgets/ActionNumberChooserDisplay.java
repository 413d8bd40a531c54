/*
 * A thread that walks an array of action logs and, on the default Display's UI thread, sets the
 * progress bar for each log and appends each matching log as an id/description row. A log matches
 * when its lowercased id and description fully match wildcard patterns built from the user text,
 * and, if filtering, it belongs to the current user or is not in use. doStop() only sets a flag,
 * so the loop still runs through every log but adds no more rows.
 */
package com.galtarel.mak.ui.common.widgets;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ActionNumberChooserDisplay extends Thread {
    protected Table m_table;
    protected MovexSystem m_system;
    protected ActionLog[] m_actionLogs;
    protected String m_id, m_desc;
    protected boolean m_stopped;
    protected boolean m_filter;
    protected int counter = 0;
    protected ProgressBar m_progressBar;

    public ActionNumberChooserDisplay(Table table, MovexSystem system, ActionLog[] actionLogs, boolean filter,
            ProgressBar progressBar, String id, String desc) {
        m_table = table;
        m_system = system;
        m_actionLogs = actionLogs;
        m_filter = filter;
        m_progressBar = progressBar;
        setCriterias(id, desc);
    }

    @Override
    public void run() {
        doSearch();
    }

    private String escaper(String str) {
        final Pattern p = Pattern.compile("([^a-zA-Z0-9*])");
        Matcher m = p.matcher(str);
        String s = m.replaceAll("\\\\$1");
        return s;
    }

    public void setCriterias(String id, String desc) {
        // Letters, digits and '*' stay as typed; every other character gets a backslash, then each
        // '*' becomes a match-anything run, e.g. "A1*" gives "a1[\s\w\W.]*", which matches "a123
        // x".
        m_id = escaper(id).toLowerCase().replaceAll("[*]", "[\\\\s\\\\w\\\\W.]*");
        m_desc = escaper(desc).toLowerCase().replaceAll("[*]", "[\\\\s\\\\w\\\\W.]*");
        // An empty input would give an empty pattern that matches only empty text, so it is
        // widened to match everything.
        if (m_id.length() == 0) {
            m_id = "[\\s\\w\\W.]*";
        }
        if (m_desc.length() == 0) {
            m_desc = "[\\s\\w\\W.]*";
        }
    }

    protected boolean isCriteriaPassed(ActionLog log) {
        String id = log.getId();
        // String.matches needs the whole id to fit the pattern; a null id never passes.
        if (id == null || !id.toLowerCase().matches(m_id)) {
            return false;
        }

        String desc = log.getDescription();
        if (desc == null || !desc.toLowerCase().matches(m_desc)) {
            return false;
        }

        return true;
    }

    private void doSearch() {
        for (int i = 0; i < m_actionLogs.length; i++) {
            // The division is done in int before ceil, so 1 of 3 logs gives 33; the last step is
            // below 100.
            final int selection = (int) Math.ceil(i * 100 / m_actionLogs.length);
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    // The dialog may be closed while the search still runs.
                    if (!m_table.isDisposed()) {
                        m_progressBar.setSelection(selection);
                    }
                }
            });

            final ActionLog actionLog = m_actionLogs[i];

            if (!isStopped() && !m_table.isDisposed() && isCriteriaPassed(actionLog)
                    && (!m_filter || (m_filter && actionLog.getUser().equals(MAKPreferences.getUser())) || !actionLog
                            .isInUse())) {
                /* Only add OK logs */
                displayToTable(actionLog);
            }
        }
    }

    private void displayToTable(final ActionLog log) {
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                // Checked again because stop may come between the loop's check and this UI-thread
                // run.
                if (!isStopped() && m_table != null && !m_table.isDisposed()) {
                    TableItem item = new TableItem(m_table, SWT.NONE);
                    item.setText(0, log.getId());
                    item.setText(1, log.getDescription());
                }
            }
        });
    }

    public void doStop() {
        m_stopped = true;
    }

    public boolean isStopped() {
        return m_stopped;
    }
}
