/*
 * Orders TableDescription rows in a TableViewer by description text. The order is ascending when
 * the table's sort direction is SWT.UP and descending otherwise.
 */
package com.galtarel.mak.ui.common.dialogs.datadictionary.sorters;

import com.galtarel.mak.util.generators.TableDescription;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;

/**
 * Sorts table descriptions by description.
 */
public class DescSorter extends ViewerSorter {
    /**
     * Constructor for DescSorter.
     */
    public DescSorter() {
        super();
    }

    /*
     * (non-Javadoc)
     *
     *
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    public final int compare(Viewer viewer, Object objectA, Object objectB) {
        TableDescription a = (TableDescription) objectA;
        TableDescription b = (TableDescription) objectB;
        Table table = ((TableViewer) viewer).getTable();

        // Any direction other than SWT.UP gives descending order, including SWT.NONE when no sort
        // direction has been set. The comparison is the case-sensitive String.compareTo.
        if (table.getSortDirection() == SWT.UP) {
            return a.getDescription().compareTo(b.getDescription());
        } else {
            return b.getDescription().compareTo(a.getDescription());
        }
    }
}
