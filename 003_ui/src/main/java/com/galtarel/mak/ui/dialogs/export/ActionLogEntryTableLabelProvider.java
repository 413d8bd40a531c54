package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.actionlog.ActionLogEntry;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the action log entry tables of the {@link ExportSelector}: the columns
 * "File Name", "Target Path" and "Component".
 */
public final class ActionLogEntryTableLabelProvider extends LabelProvider implements ITableLabelProvider {

    public Image getColumnImage(Object element, int columnIndex) {
        // No column has an image.
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        // Every element of the table must be an action log entry, otherwise this cast fails.
        ActionLogEntry entry = (ActionLogEntry) element;
        switch (columnIndex) {
        case 0:
            return entry.getFileName();
        case 1:
            return entry.getTargetPath();
        case 2:
            return entry.getComponent();
        default:
            // Columns beyond the third show empty text.
            return "";
        }
    }
}
