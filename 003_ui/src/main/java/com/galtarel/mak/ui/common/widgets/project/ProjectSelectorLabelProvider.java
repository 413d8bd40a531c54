package com.galtarel.mak.ui.common.widgets.project;

import com.galtarel.mak.ui.model.UIProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider of the project selector: the project name, or the name of the
 * project's environment when the selector lists environments.
 */
public final class ProjectSelectorLabelProvider extends LabelProvider {

	/**
	 * Fixed at construction; tells whether environment names are shown instead of project names.
	 */
	private final boolean m_environmentsOnly;

	public ProjectSelectorLabelProvider(final boolean environmentsOnly) {
		m_environmentsOnly = environmentsOnly;
	}

	public String getText(final Object element) {
		if (element instanceof UIProject) {
			final UIProject uiProject = (UIProject) element;
			if (m_environmentsOnly) {
				final IProject envProject = uiProject.getProject().getEnvironmentProject();
				// A project without an environment project still shows its own name rather than
				// nothing.
				if (envProject != null) {
					return envProject.getName();
				}
			}
			return uiProject.getProject().getName();
		}
		return super.getText(element);
	}
}
