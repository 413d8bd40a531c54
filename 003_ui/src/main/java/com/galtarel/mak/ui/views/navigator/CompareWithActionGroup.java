/*
 * Adds a "Compare With" submenu to a navigator context menu and lets the single CompareAction
 * decide what to put in it for the current selection.
 */
package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.views.navigator.actions.CompareAction;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionGroup;

public final class CompareWithActionGroup extends ActionGroup
{
    private static final Logger LOGGER = Logger.getLogger(CompareWithActionGroup.class);
    
    /**
     * A single action instance is reused each time the group fills a menu.
     */
    private CompareAction m_compareAction = new CompareAction();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void fillContextMenu(final IMenuManager menu)
    {
        try
        {
            super.fillContextMenu(menu);
            
            final IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
            final IMenuManager subMenu = new MenuManager("Compare With", "compareWithMenu");
            // The named group marker gives other menu contributions a fixed anchor id inside the
            // submenu.
            subMenu.add(new GroupMarker("compareWithGroup"));
            
            // The compare action is offered only when the project root has projects. If this
            // lookup throws MAKException, the submenu is not added and the failure is logged.
            if (ProjectRoot.getInstance().hasProjects())
            {
                m_compareAction.addToMenu(subMenu, selection);
            }
            
            if (!subMenu.isEmpty())
            {
                menu.add(subMenu);
            }
        }
        catch (final MAKException e)
        {
            LOGGER.error("Failed to add Compare actions to context menu", e);
        }
    }
}
