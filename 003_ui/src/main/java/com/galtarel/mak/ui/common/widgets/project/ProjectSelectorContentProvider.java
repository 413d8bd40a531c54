/*
 * Supplies the projects for the selector combo from a UIProjectRoot and keeps the viewer in step
 * with that root. getElements returns the root's children, with closed projects included or not by
 * the flag, or in environments-only mode one project per environment name. inputChanged moves this
 * provider's property-change listener from the old root to the new one, and propertyChange
 * schedules a viewer refresh on the display thread.
 */
package com.galtarel.mak.ui.common.widgets.project;

import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.model.UIProjectRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public final class ProjectSelectorContentProvider implements IStructuredContentProvider, IPropertyChangeListener {

	/**
	 * Overwritten on every getElements call with the current input.
	 */
	private UIProjectRoot m_projectRoot;

	/**
	 * Recorded in inputChanged and used by propertyChange to reach the control.
	 */
	private Viewer m_viewer;

	private boolean m_includeClosedProjects;

	private boolean m_environmentsOnly;

	public ProjectSelectorContentProvider(final boolean includeClosedProjects) {
		this(includeClosedProjects, false);
	}

	public ProjectSelectorContentProvider(final boolean includeClosedProjects, final boolean environmentsOnly) {
		m_includeClosedProjects = includeClosedProjects;
		m_environmentsOnly = environmentsOnly;
	}

	public Object[] getElements(final Object inputElement) {
		m_projectRoot = (UIProjectRoot) inputElement;

		if (m_environmentsOnly) {
			// The set is used only to check membership, so the result keeps the children's order.
			// For example, A and B in environment E1 and C in E2 give A and C.
			final Set<String> temp = new TreeSet<String>();
			final List<UIProject> projects = new ArrayList<UIProject>();

			// Keep only the first project of each environment
			for (final TreeNode node : m_projectRoot.getChildren(m_includeClosedProjects)) {
				if (node instanceof UIProject) {
					final UIProject uiProject = (UIProject) node;
					final String envName = uiProject.getProject().getEnvironmentProject().getName();
					if (!temp.contains(envName)) {
						temp.add(envName);
						projects.add(uiProject);
					}
				}
			}

			return projects.toArray();

		} else {

			return m_projectRoot.getChildren(m_includeClosedProjects);
		}
	}

	public void dispose() {

	}

	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {

		m_viewer = viewer;

		// Returning here for the same input avoids registering this listener a second time.
		if (oldInput == newInput) {
			return;
		}

		if (oldInput != null) {
			((UIProjectRoot) oldInput).removePropertyChangeListener(this);
		}
		if (newInput != null) {
			((UIProjectRoot) newInput).addPropertyChangeListener(this);
		}
	}

	public void propertyChange(final PropertyChangeEvent event) {
		final Viewer viewer = m_viewer;
		final Control ctrl = m_viewer.getControl();

		// asyncExec runs the refresh later on the display thread. The disposal check is repeated
		// inside because the control may be disposed before the runnable runs.
		if (ctrl != null && !ctrl.isDisposed()) {
			ctrl.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (viewer != null && !ctrl.isDisposed()) {
						viewer.refresh();
						// Packs the parent so the combo resizes to fit the refreshed items.
						ctrl.getParent().pack();
					}
				}
			});
		}
	}
}
