package com.galtarel.mak.ui.views.navigator;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Content and label provider of the filter list in the {@link FilterSelectionDialog}:
 * the elements are the navigator filters of the input list, each labelled by its
 * <code>toString()</code>, which names the filter and its current setting.
 */
public final class MAKNavigatorFilterProvider extends LabelProvider implements IStructuredContentProvider {

    public Object[] getElements(final Object inputElement) {
        if (inputElement instanceof List) {
            // Any other input, null included, gives an empty list. The labels come from
            // LabelProvider's toString() text.
            return ((List<?>) inputElement).toArray();
        }
        return new Object[0];
    }
}
