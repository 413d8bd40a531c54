package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider of the BrowserView.
 * This class is in charge of getting the data records to present on the UI and to know which of them
 * that is "viewable" and which one of them we should skip.
 */
public class BrowserViewContentProvider implements IStructuredContentProvider {

    /** {@inheritDoc} */
    public void dispose() {
    }

    /** {@inheritDoc} */
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    /**
     * Returns the BrowserViewResultRecord elements, skipping records that repeat the entity of the previous one.
     * @param inputElement List of ResultRecord's
     * @return Object[] array of BrowserViewResultRecord's
     */
    public final Object[] getElements(final Object inputElement) {
        // Input that is not a List gives null rather than an empty array.
        if (inputElement instanceof List<?>) {
            List<?> list = (List<?>) inputElement;
            List<BrowserViewResultRecord> output = new ArrayList<BrowserViewResultRecord>();
            BrowserViewResultRecord last = null;
            // Holding the list's monitor keeps writers that lock the same list from changing it
            // while it is read.
            synchronized (list) {
                for (Object record : list) {
                    // Elements of other types are skipped and do not reset the last record used
                    // for comparison.
                    if (record instanceof BrowserViewResultRecord) {
                        BrowserViewResultRecord bvrRecord = (BrowserViewResultRecord) record;
                        // Only consecutive repeats are dropped, so the list must be ordered by
                        // entity. For example, A, A, B, A gives A, B, A.
                        if ((last != null) && (last.equalsEntity(bvrRecord))) {
                            continue;
                        } else {
                            output.add(bvrRecord);
                            last = bvrRecord;
                        }
                    }
                }
            }
            list = null;
            return (output.toArray());
        }
        return (null);
    }
}
