package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.model.Project;

import java.util.Observable;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * This class is used for handling the choise of different entities in a selectionlist.
 */
public class BrowserViewResultData extends Observable {

    /**
     * The current selection.
     */
    private IStructuredSelection m_selection;

    /**
     * The project of the current selection.
     */
    private Project m_project;

    /**
     * Set the current selection and project.
     *
     * @param selection
     * @param project
     */
    public final void setSelection(final IStructuredSelection selection,
            final Project project) {
        // Both are stored before notifying, so observers reading the selection and project see the
        // new pair together.
        m_selection = selection;
        m_project = project;
        // Observable ignores notifyObservers unless setChanged was called first. Observers run on
        // the calling thread and get this object as the argument.
        setChanged();
        notifyObservers(this);
    }

    /**
     * Get the current selection.
     *
     * @return IStructuredSelection
     */
    public final IStructuredSelection  getSelection() {
        return m_selection;
    }

    /**
     * Get the project of the current selection.
     *
     * @return Project
     */
    public final Project getProject() {
        return m_project;
    }
}
