package com.galtarel.mak.ui.editors.language.model;

import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Comparator used for the viewer sorting.
 * 
 */
public class LanguageModifiedComparator extends ViewerComparator {

    /**
     * Constructor.
     * 
     */
    public LanguageModifiedComparator() {
        super();
    }

    /**
     * Constructor.
     * @param comparator comparator
     */
    public LanguageModifiedComparator(final Comparator comparator) {
        super(comparator);
    }

    /**
     * Method compare.
     * 
     * @param viewer Viewer
     * @param e1 Object
     * @param e2 Object
     * @return int
     *         {@inheritDoc}
     */
    public final int compare(final Viewer viewer, final Object e1, final Object e2) {
        // Every element in the viewer must be a LanguageModifiedRecord; any other element throws
        // ClassCastException.
        LanguageModifiedRecord r1 = (LanguageModifiedRecord) e1;
        LanguageModifiedRecord r2 = (LanguageModifiedRecord) e2;

        // the dirty rows got the priority for sorting
        if (r1.isDirty() && !r2.isDirty()) {
            return -1;
        } else if (!r1.isDirty() && r2.isDirty()) {
            return 1;
        }

        // Rows with the same dirty state are ordered by ID ignoring case, so "abc" comes before
        // "ABD". A null ID throws.
        return r1.getID().compareToIgnoreCase(r2.getID());
    }
}
