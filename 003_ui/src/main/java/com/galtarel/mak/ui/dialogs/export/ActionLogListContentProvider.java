/*
 * Supplies the action logs shown in a JFace structured viewer, taken from an ExportData input and
 * narrowed by an optional status filter. When built without standard and market components, only
 * logs whose component MAKUtil.isCustomerComponent accepts are returned. The filter set through
 * setFilter is read on each getElements call, so a new filter takes effect the next time the
 * viewer asks for elements.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.actionlog.ActionLog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public final class ActionLogListContentProvider implements IStructuredContentProvider {
    /**
     * Status filter handed to ExportData.listActionLogs as is; it stays null until setFilter is
     * called.
     */
    private String[] m_filter;
    private boolean m_includeStandardAndMarket;
    
    public ActionLogListContentProvider(boolean includeStandardAndMarket) {
        m_includeStandardAndMarket = includeStandardAndMarket;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        if(inputElement != null) {
            // The input must be an ExportData; any other type raises ClassCastException here.
            ActionLog[] logs = ((ExportData)inputElement).listActionLogs(m_filter);
            if(!m_includeStandardAndMarket) {
                List<ActionLog> filteredLogs = new ArrayList<>();
                for(ActionLog actionLog:logs) {
                    // Keeps only customer components, e.g. a list of three logs where one belongs
                    // to a customer component yields a one-element array.
                    if(MAKUtil.isCustomerComponent(actionLog.getComponent())) {
                        filteredLogs.add(actionLog);
                    }
                }
                return filteredLogs.toArray();
            }
            else {
                return logs;
            }
        }
        else {
            // With no input the viewer receives an empty array and shows no rows.
            return new ExportData[0];
        }
    }

    @Override
    public void dispose() {
    }
    
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public void setFilter(String[] statusFilter) {
        m_filter = statusFilter;
    }

    public String[] getFilter() {
        return m_filter;
    }
}
