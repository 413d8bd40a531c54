package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.actionlog.ActionLog;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the action log list of the {@link ExportSelector}: the columns "ID" and
 * "Status" (the MAK status of the action log).
 */
public final class ActionLogListLabelProvider extends LabelProvider implements ITableLabelProvider {

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        // Every element of the list must be an action log, otherwise this cast fails.
        ActionLog log = (ActionLog) element;
        switch (columnIndex) {
        case 0:
            return log.getId();
        case 1:
            return log.getMakStatus();
        default:
            // Columns beyond the second show empty text.
            return "";
        }
    }
}
