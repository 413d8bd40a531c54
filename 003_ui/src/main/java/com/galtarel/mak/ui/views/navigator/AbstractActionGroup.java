/*
 * Base class for navigator context-menu groups. It gives subclasses one shared check: whether any
 * project returned by ProjectRoot.getInstance() is open.
 */
package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.util.MAKException;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.ui.actions.ActionGroup;

public abstract class AbstractActionGroup extends ActionGroup
{
    private static final Logger LOGGER = Logger.getLogger(AbstractActionGroup.class);
    
    /**
     * @return True if at least one open project exists, false otherwise.
     */
    protected final boolean hasAtLeastOneOpenProject()
    {
        // Returns true at the first open project. It returns false when the list is empty or every
        // project is closed, and also when a MAKException is raised, which is logged first;
        // callers then leave their entries out.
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
            LOGGER.error("Failed to check open state of the WS projects", e);
        }
        return false;
    }
}
