/*
 * Builds an "Export" context submenu whose contents depend on LPD.isEnabled(): when it is on, a
 * create-MCE action is offered; otherwise three export actions are. Entries appear only when some
 * project is open, and the submenu is attached only if something was added.
 */
package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.ui.views.navigator.actions.CreateMCEAction;
import com.galtarel.mak.ui.views.navigator.actions.ExportToSPAction;
import com.galtarel.mak.ui.views.navigator.actions.ExportToTempfixAction;
import com.galtarel.mak.ui.views.navigator.actions.ExportToVFixAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class ExportActionGroup extends AbstractActionGroup
{
    private ExportToVFixAction m_exportFromHFixAction;
    private ExportToSPAction m_exportToSPAction;
    private ExportToTempfixAction m_exportToTempfixAction;
    
    /**
     * The three export actions are created only when LPD is off at construction time; otherwise
     * these fields stay null. They are used only in the branch of fillContextMenu where
     * LPD.isEnabled() is false.
     */
    public ExportActionGroup()
    {
        if (!LPD.isEnabled())
        {
            m_exportFromHFixAction = new ExportToVFixAction();
            m_exportToSPAction = new ExportToSPAction();
            m_exportToTempfixAction = new ExportToTempfixAction();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void fillContextMenu(final IMenuManager menu)
    {
        super.fillContextMenu(menu);
        
        final IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();      
        final IMenuManager subMenu = new MenuManager("Export");
      
        if (hasAtLeastOneOpenProject())
        {
            if (LPD.isEnabled())
            {
                // A new CreateMCEAction is made on each menu fill rather than kept in a field.
                new CreateMCEAction().addToMenu(subMenu, selection);
            }
            else
            {
                m_exportFromHFixAction.addToMenu(subMenu, selection);
                m_exportToSPAction.addToMenu(subMenu, selection);
                m_exportToTempfixAction.addToMenu(subMenu, selection);
            }
        }
        
        if (!subMenu.isEmpty())
        {
            menu.add(subMenu);
        }
    }
}
