/*
 * Orders TableDetails.Column rows by field heading. Each heading is replaced by the ModelManager's
 * translation whenever one exists. A translation is looked up for the table currently shown in the
 * ColumnsView and the system's environment name. The view, model and system are fixed at
 * construction and consulted on every comparison. As in the other sorters, the table's SWT sort
 * direction picks ascending or descending.
 */
package com.galtarel.mak.ui.common.dialogs.datadictionary.sorters;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.common.dialogs.datadictionary.ColumnsView;
import com.galtarel.mak.ui.common.dialogs.datadictionary.ModelManager;
import com.galtarel.mak.util.generators.TableDetails;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;

/**
 * Sorts table columns by their (translated) field heading.
 */
public class HeadingSorter extends ViewerSorter {
    private ColumnsView m_colView;
    private MovexSystem m_system;
    private ModelManager m_model;

    /**
     * Constructor for HeadingSorter.
     * @param colView
     * @param model
     * @param system
     */
    public HeadingSorter(ColumnsView colView, ModelManager model,
        MovexSystem system) {
        super();
        m_colView = colView;
        m_model = model;
        m_system = system;
    }

    /*
     * (non-Javadoc)
     *
     *
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    public final int compare(Viewer viewer, Object objectA, Object objectB) {
        TableDetails.Column a = (TableDetails.Column) objectA;
        TableDetails.Column b = (TableDetails.Column) objectB;

        String val1 = a.getFieldHeading();
        // The lookup is keyed by table name, raw heading and environment name, and it is repeated
        // for both operands on each comparison. A null result keeps the raw heading, so translated
        // and untranslated headings are ordered together in one sequence.
        String dictTranslation = m_model.getTranslation(m_colView
                .getTableDetails().getName(), val1,
                m_system.getEnvironmentName());

        if (dictTranslation != null) {
            val1 = dictTranslation;
        }

        String val2 = b.getFieldHeading();
        dictTranslation = m_model.getTranslation(m_colView.getTableDetails()
                .getName(), val2, m_system.getEnvironmentName());

        if (dictTranslation != null) {
            val2 = dictTranslation;
        }

        Table table = ((TableViewer) viewer).getTable();

        // For example, with the UP direction and no translations, headings "B" and "A" give a
        // positive result, so "A" is placed first.
        if (table.getSortDirection() == SWT.UP) {
            return val1.compareTo(val2);
        } else {
            return val2.compareTo(val1);
        }
    }
}
