/*
 * Opens one project by passing the caller's progress monitor straight to Project.open. A
 * MAKException propagates to the caller unchanged, and OK is returned only when the open
 * completes.
 */
package com.galtarel.mak.ui.views.navigator.jobs;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.common.processor.AbstractUserInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public final class OpenProjectJob extends AbstractUserInstruction {
    private final Project m_project;

    public OpenProjectJob(final Project project) {
        super("Opening " + project.getName());
        m_project = project;
    }

    public IStatus run(final Context context, final IProgressMonitor pm) throws MAKException {
        m_project.open(pm);
        return OK;
    }
}
