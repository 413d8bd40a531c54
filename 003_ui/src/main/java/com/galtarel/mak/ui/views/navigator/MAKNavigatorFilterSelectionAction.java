package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.views.navigator.filters.MAKNavigatorFilter;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionListenerAction;

/**
 * Action opening the dialog for selecting the navigator filters.
 */
public final class MAKNavigatorFilterSelectionAction extends SelectionListenerAction {

    /** The list of filters to be used. */
    protected List<MAKNavigatorFilter> m_filters;

    /**
     * Constructor.
     * 
     * @param filters
     *            the filters that can be selected.
     */
    protected MAKNavigatorFilterSelectionAction(final List<MAKNavigatorFilter> filters) {
        super("Filters...");
        m_filters = filters;
        setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/filter.gif"));
    }

    /**
     * Opens the filter selection dialog and checks the action if at least
     * one filter is enabled afterwards.
     */
    public void run() {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // The dialog opens later on the UI thread, so run returns before the user has chosen any
        // filters.
        display.asyncExec(new Runnable() {
            public void run() {
                FilterSelectionDialog dlg = new FilterSelectionDialog(display.getActiveShell(), m_filters);
                dlg.open();
                // Once the dialog returns, the button is checked if any filter is enabled; an
                // empty list leaves it unchecked.
                for (MAKNavigatorFilter filter : MAKNavigatorFilterSelectionAction.this.m_filters) {
                    if (filter.isEnabled()) {
                        MAKNavigatorFilterSelectionAction.this.setChecked(true);
                        return;
                    }
                }
                MAKNavigatorFilterSelectionAction.this.setChecked(false);
            }
        });
    }

    /**
     * @see SelectionListenerAction#updateSelection(IStructuredSelection)
     */
    protected boolean updateSelection(IStructuredSelection selection) {
        // Delegates unchanged, so the selection has no effect on whether the action is enabled.
        return super.updateSelection(selection);
    }
}
