package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;

/**
 * This class represents the class "Content Provider" for the get table viewer.
 */
public class BrowserViewDialogGetContentProvider implements
        IStructuredContentProvider {

    /**
     * This is called to dispose the object.
     *
     */
    @Override
    public void dispose() {
    }

    /**
     * This is called when the input changed in the viewer.
     *
     * @param viewer
     * @param oldInput
     * @param parent
     */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput,
            final Object parent) {
    }


    /**
     * Get elements based on viewer object.
     *
     * @param viewer
     *
     * @return Object[]
     */
    @Override
    public final Object[] getElements(final Object viewer) {
        // Builds the rows for the get dialog from the selection passed in as input. Any other
        // input type gives an empty array.
        final List<BrowserViewResultRecord> tempResultList =
            new ArrayList<BrowserViewResultRecord>();
        if (viewer instanceof IStructuredSelection) {
            final IStructuredSelection iSSelection = (IStructuredSelection) viewer;
            // With zero or several selected elements, only result records are kept, so an empty
            // selection gives no rows.
            if (iSSelection.toList().size() != 1) {
                for (Object obj : iSSelection.toList()) {
                    if (obj instanceof BrowserViewResultRecord) {
                        tempResultList.add((BrowserViewResultRecord) obj);
                    }
                }
            } else {
                tempResultList.add((BrowserViewResultRecord) iSSelection.getFirstElement());
            }
        }
        return tempResultList.toArray();
    }
}
