package com.galtarel.mak.ui.common.widgets.movex.ui;

import com.galtarel.mak.core.movex.ui.MovexUISite;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider of the UI site list: the site name, its UI type, and whether it is
 * the master site.
 */
public final class SiteLabelProvider extends LabelProvider {

    public String getText(final Object element) {
        if (element instanceof MovexUISite) {
            final MovexUISite site = (MovexUISite) element;
            // Builds "name (type)" and appends " - master" only for the master site; e.g. site S1
            // of type T that is master gives "S1 (T) - master".
            final StringBuffer text = new StringBuffer(site.getName());
            text.append(" (").append(site.getTypeName()).append(")");
            if (site.isMaster()) {
                text.append(" - master");
            }
            return text.toString();
        }
        // Elements that are not UI sites get the default label: the empty string for null,
        // otherwise toString.
        return super.getText(element);
    }
}
