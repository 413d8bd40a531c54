/*
 * Adds a "Get..." context-menu entry for browser results and opens a get dialog on the selection
 * and shared model. The entry is left out when a scanned record is a Program named like
 * MI_name_digit, and is shown but disabled when a record's component is not part of an open
 * project for the same environment. The scan stops at the first record without a matching project,
 * so only records up to that point are checked for the MI pattern. addToMenu stores the selection
 * that run later passes to the dialog.
 */
package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.views.browser.objects.BrowserViewModel;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.ui.views.navigator.actions.AbstractNavigatorAction;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Browser view get action.
 */
public class BrowserViewActionGet extends AbstractNavigatorAction
{
    protected static final Logger LOGGER = Logger.getLogger(BrowserViewActionGet.class);

    private BrowserViewModel m_model;
    private IStructuredSelection m_selection;

    public BrowserViewActionGet(BrowserViewModel model)
    {
        super("Get...");
        m_model = model;
    }

    public final void run()
    {
        BrowserViewDialogGet dialog = new BrowserViewDialogGet(getShell(), m_selection, m_model);
        dialog.open();
    }

    public final void addToMenu(IMenuManager menu, IStructuredSelection selection)
    {
        m_selection = selection;
        if (!m_selection.isEmpty())
        {
            // okToAdd decides whether the entry appears at all; hasProject only decides whether it
            // is enabled.
            boolean okToAdd = true;
            boolean hasProject = true;
            for (Object obj : m_selection.toArray())
            {
                if (obj instanceof BrowserViewResultRecord)
                {
                    BrowserViewResultRecord bvr = (BrowserViewResultRecord) obj;
                    if (isMIREPUPD(bvr))
                    {
                        okToAdd = false;
                    }
                    if (!hasProject(bvr))
                    {
                        hasProject = false;
                        // Stopping here skips the remaining records, so a later MI record does not
                        // hide the entry.
                        break;
                    }
                }
            }
            if (okToAdd)
            {
                menu.add(this);
                setEnabled(hasProject);
            }
        }
    }

    private boolean isMIREPUPD(BrowserViewResultRecord bvr)
    {
        // The whole name must match: MI_ABC1_2 matches, while MI_ABC_12 has two trailing digits
        // and MI_A_B_1 has an underscore inside the middle part, so neither does.
        if ("Program".equals(bvr.getDisplayEntityType()) && bvr.getDisplayName().matches("MI_[a-zA-Z\\d]+_\\d"))
        {
            return true;
        }
        return false;
    }

    private boolean hasProject(BrowserViewResultRecord record)
    {
        try
        {
            // Records are matched to projects by environment ID first, then by component name.
            String id = record.getMovexSystem().getConfigurationProperties().getEnvironmentId();
            Project[] projects = (Project[]) ProjectRoot.getInstance().getProjects().toArray(new Project[0]);
            for (Project project : projects)
            {
                // Closed projects are skipped even when their environment matches.
                if (project.isOpen())
                {
                    String projectId = project.getMovexSystem().getConfigurationProperties().getEnvironmentId();
                    if (id.equals(projectId))
                    {
                        for (Component component : project.getComponents())
                        {
                            // Component names are compared exactly, case included.
                            if (record.getDisplayComponent().equals(component.getName()))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        catch (MAKException e)
        {
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }
}
