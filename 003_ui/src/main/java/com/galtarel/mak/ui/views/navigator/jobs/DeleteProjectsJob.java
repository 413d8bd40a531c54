/*
 * Turns a list of UIProject selections into their underlying Project objects and deletes them all
 * in one ProjectRoot.delete call under the given monitor. A failure is rethrown wrapped in a
 * MAKException with a general message.
 */
package com.galtarel.mak.ui.views.navigator.jobs;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.util.MAKException;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public final class DeleteProjectsJob extends AbstractUserInstruction {
    private final List m_projectsToDelete;

    public DeleteProjectsJob(final List projectsToDelete) {
        super("Delete projects");
        m_projectsToDelete = projectsToDelete;
    }

    public IStatus run(final Context context, final IProgressMonitor pm) throws MAKException {
        try {
            ProjectRoot projectRoot = ProjectRoot.getInstance();
            // The array is sized from the list, and every element must be a UIProject for the cast
            // below to succeed.
            Project[] projects = new Project[m_projectsToDelete.size()];

            int pos = 0;
            for (Iterator i = m_projectsToDelete.iterator(); i.hasNext();) {
                UIProject uiProject = (UIProject) i.next();
                projects[pos++] = uiProject.getProject();
            }

            // A single call covers all projects, so progress reporting and any partial failure are
            // handled inside ProjectRoot.delete.
            projectRoot.delete(projects, pm);
        } catch (MAKException e) {
            throw new MAKException("Failed to delete project(s)", e);
        }
        
        return OK;
    }
}
