/*
 * Fills the browser results table's context menu: the get, cross-reference and preview actions
 * each decide for themselves whether to join the menu for the current selection, and a Status
 * submenu is added for a single Field Help record when LPD.isLngStatusAdmin accepts the record's
 * MOVEX system. The three action objects are created once and reused, and each menu opening hands
 * them the current selection.
 */
package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.views.browser.objects.BrowserViewModel;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.actions.ActionGroup;

public class BrowserViewActionGroup extends ActionGroup
{
    private BrowserViewActionGet m_getAction;
    private BrowserViewActionCrossRef m_crossRef;
    private BrowserViewActionPreview m_preview;
    private TableViewer m_viewer;

//---------------------------------------------------------------
// CONSTRUCTORS
//---------------------------------------------------------------
    public BrowserViewActionGroup(BrowserViewModel model, TableViewer viewer)
    {
        m_viewer = viewer;
        m_getAction = new BrowserViewActionGet(model);
        m_crossRef = new BrowserViewActionCrossRef();
        m_preview = new BrowserViewActionPreview();
    }

//---------------------------------------------------------------
// INHERITED METHODS
//---------------------------------------------------------------
    public final void fillContextMenu(IMenuManager menu)
    {
        // The inherited entries come first, then the shared actions, then type-specific ones.
        super.fillContextMenu(menu);
        // The group's context must have been set with setContext before the menu opens, since the
        // selection is read from it.
        IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
        m_getAction.addToMenu(menu, selection);
        m_crossRef.addToMenu(menu, selection);
        m_preview.addToMenu(menu, selection);
        addTypeSpecificAlternatives(menu, selection);
    }

//---------------------------------------------------------------
// PRIVATE METHODS
//---------------------------------------------------------------
    private void addTypeSpecificAlternatives(IMenuManager menu, IStructuredSelection selection)
    {
        for (Object obj : selection.toArray())
        {
            if (obj instanceof BrowserViewResultRecord)
            {
                BrowserViewResultRecord bvr = (BrowserViewResultRecord) obj;
                // The type comparison ignores case, so "field help" also matches; any selection of
                // more than one item gets no submenu, and the method returns after the first
                // qualifying record.
                if (bvr.getDisplayEntityType().equalsIgnoreCase("Field Help") && LPD.isLngStatusAdmin(bvr.getMovexSystem())
                    && selection.size() == 1)
                {
                    addFieldHelpStatus(menu, bvr);
                    return;
                }
            }
        }
    }

    private void addFieldHelpStatus(IMenuManager menu, BrowserViewResultRecord bvr)
    {
        // Each status action gets the table viewer along with the record and one of three fixed
        // status names.
        IMenuManager subMenu = new MenuManager("Status");
        subMenu.add(new BrowserViewActionStatus(m_viewer, bvr, "Development"));
        subMenu.add(new BrowserViewActionStatus(m_viewer, bvr, "Verified"));
        subMenu.add(new BrowserViewActionStatus(m_viewer, bvr, "Approved"));
        menu.add(subMenu);
    }
}
