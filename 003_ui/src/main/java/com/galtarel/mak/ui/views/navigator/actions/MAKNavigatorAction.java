package com.galtarel.mak.ui.views.navigator.actions;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * A Navigator Action.
 */
public interface MAKNavigatorAction {

    /**
     * Add an action to a menu.
     * 
     * @param menu
     *            the menu to add the action to
     * @param selection
     *            the current selection
     */
    void addToMenu(IMenuManager menu, IStructuredSelection selection);
}
