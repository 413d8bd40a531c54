/*
 * Builds a "Data Dictionary" context submenu with an open-browser action and a clear-cache action,
 * offered only while at least one project is open. fillContextMenu asks canBeAddedMenu first, then
 * lets each action add itself for the current selection, and attaches the submenu only if
 * something was added.
 */
package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.views.navigator.actions.ClearDataDictionaryAction;
import com.galtarel.mak.ui.views.navigator.actions.OpenDataDictionaryBrowserAction;
import com.galtarel.mak.util.MAKException;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionGroup;

public final class DataDictionaryActionGroup extends ActionGroup
{
    private static final Logger          LOGGER               = Logger.getLogger(DataDictionaryActionGroup.class);

    private OpenDataDictionaryBrowserAction m_openDDBrowser  = new OpenDataDictionaryBrowserAction();

    private ClearDataDictionaryAction    m_clearDDCache      = new ClearDataDictionaryAction();

    /**
     * Default constructor.
     */
    DataDictionaryActionGroup()
    {
    }
    
    @Override
    public void fillContextMenu(final IMenuManager menu)
    {
        super.fillContextMenu(menu);
        
        final IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
        final IMenuManager subMenu = new MenuManager("Data Dictionary");
  
        // Both actions share one gate: with no open project, neither action is offered, the
        // submenu stays empty and nothing is added to the menu.
        if (canBeAddedMenu())
        {
            m_openDDBrowser.addToMenu(subMenu, selection);
            m_clearDDCache.addToMenu(subMenu, selection);
        }
        
        if (!subMenu.isEmpty())
        {
            menu.add(subMenu);
        }
    }
    
    /**
     * Scans the projects in order and stops at the first open one. An empty list, all projects
     * closed, or a MAKException (which is logged) all yield false.
     */
    private boolean canBeAddedMenu()
    {
        try
        {
            final List<Project> projects = ProjectRoot.getInstance().getProjects();
            for (final Project project : projects)
            {
                if (project.isOpen())
                {
                    return true;
                }
            }
        }
        catch (final MAKException e)
        {
            LOGGER.error("Failed to add Data Dictionary actions to context menu", e);
        }
        return false;
    }
}
