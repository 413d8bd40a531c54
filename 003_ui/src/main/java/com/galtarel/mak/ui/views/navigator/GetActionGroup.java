/*
 * Builds a "Get" context submenu. When any project is open, it offers a get action and a read-only
 * get action for the selection, plus an annotation report action when the first selected element
 * is a program entity.
 */
package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.model.program.ProgramUIEntity;
import com.galtarel.mak.ui.views.navigator.actions.GetAnnotationReportAction;
import com.galtarel.mak.ui.views.navigator.actions.GetEntityAction;
import com.galtarel.mak.ui.views.navigator.actions.GetROAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class GetActionGroup extends AbstractActionGroup
{
    private final GetEntityAction m_getAction;
    private final GetROAction m_getROAction;
    private final GetAnnotationReportAction m_getReportAction;
    
    /**
     * The three actions are created once and reused each time the menu is filled.
     */
    public GetActionGroup()
    {
        m_getAction = new GetEntityAction();
        m_getROAction = new GetROAction();
        m_getReportAction = new GetAnnotationReportAction();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void fillContextMenu(final IMenuManager menu)
    {
        super.fillContextMenu(menu);
        
        final IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();      
        final IMenuManager subMenu = new MenuManager("Get");      
        
        if (hasAtLeastOneOpenProject())
        {
            m_getAction.addToMenu(subMenu, selection);
            m_getROAction.addToMenu(subMenu, selection);

            // Only the first element decides. An empty selection gives null here, which is not a
            // ProgramUIEntity, and a selection whose first item is not a program leaves the report
            // action out even if later items are programs.
            if (selection.getFirstElement() instanceof ProgramUIEntity)
            {
                final UIEntity entity = (UIEntity) selection.getFirstElement();
                if (entity instanceof ProgramUIEntity)
                {
                    m_getReportAction.addToMenu(subMenu, selection);
                }
            } 
        }
        
        if (!subMenu.isEmpty())
        {
            menu.add(subMenu);
        }
    }
}
