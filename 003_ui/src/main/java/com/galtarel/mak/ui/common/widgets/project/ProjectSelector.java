/*
 * Builds a composite that holds one read-only combo of workspace projects and reports which
 * project the user picked. At construction it decodes an optional selection into a default
 * project, using MAKNavigator.decode with a private IEntityData holder. It then fills the combo
 * through a ComboViewer whose content and label providers receive the closed-project and
 * environments-only flags. The first item is selected, then the default project if its name
 * matches an item. If the project root cannot be loaded, the error is logged and no combo is
 * built, so getSelectedProject returns null, isProjectSelected returns false and listeners are not
 * added.
 */
package com.galtarel.mak.ui.common.widgets.project;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.model.UIProjectRoot;
import com.galtarel.mak.ui.util.WorkspaceUtil;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.ui.wizards.common.IEntityData;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A project/workspace selector.
 * 
 * @see #isProjectSelected()
 */
public final class ProjectSelector extends Composite {

	private static final Logger LOGGER = Logger.getLogger(ProjectSelector.class);

	private Combo m_projectCombo;

	private ComboViewer m_viewer;

	/**
	 * Project decoded from the construction selection; it is applied once, after the combo has
	 * been filled.
	 */
	private Project m_defaultProject;

	/**
	 * Passed to both the content and the label provider when the combo is created.
	 */
	private boolean m_environmentsOnly;

	public ProjectSelector(final Composite parent, final int style, final IStructuredSelection selection,
			final boolean includeClosedProjects) {
		this(parent, style, selection, includeClosedProjects, false);
	}

	/**
	 * 
	 * Constructs a new project selector
	 * 
	 * @param selection
	 *            an structured selection that might contain a project object.
	 *            If project is not present then the selection widget will pick
	 *            the first project in the list.
	 * @param includeClosedProjects
	 *            <code>true</code> if we should display closed projects,
	 *            <code>false</code> otherwise
	 */
	public ProjectSelector(final Composite parent, final int style, final IStructuredSelection selection,
			final boolean includeClosedProjects, final boolean environmentsOnly) {

		super(parent, style);
		// Must be set before createProjectCombo runs, because that method hands this flag to the
		// providers.
		m_environmentsOnly = environmentsOnly;
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		setLayoutData(layoutData);

		// Decoded before the combo exists so that createProjectCombo can select it right after
		// filling the items.
		m_defaultProject = getSelectedProject(selection);

		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		try {
			UIProjectRoot projectRoot = WorkspaceUtil.getProjectRoot();
			createProjectCombo(projectRoot, includeClosedProjects);
		} catch (MAKException e) {
			// The failure is only logged, so construction still finishes but without a combo or
			// viewer.
			LOGGER.error("Failed to create project selector widget", e);
		}
	}

	/**
	 * Returns null for a null selection; otherwise decode may call setProject on the holder, and
	 * the project stays null if it never does.
	 */
	private Project getSelectedProject(final IStructuredSelection selection) {
		if (selection == null) {
			return null;
		} else {
			IEntityData entityData = new ProjectSelectionEntityData();
			MAKNavigator.decode(selection, entityData);
			return entityData.getProject();
		}
	}

	public void setEnabled(final boolean enabled) {
		m_projectCombo.setEnabled(enabled);
	}

	/**
	 * A null project clears the selection through the viewer. Otherwise the project name is
	 * compared with the combo item texts, and the first equal item is selected; if no item
	 * matches, the current selection stays as it is.
	 */
	public void setSelectedProject(final Project project) {
		if (project == null) {
			m_viewer.setSelection(null);
		} else {
			String[] projectNames = m_projectCombo.getItems();
			for (int i = 0; i < projectNames.length; i++) {
				if (projectNames[i].equals(project.getName())) {
					m_projectCombo.select(i);
					return;
				}
			}
		}
	}

	public Project getSelectedProject() {
		if (m_viewer != null) {
			// The combo index lines up with the viewer's element order, because the viewer created
			// these items from its content provider.
			final int index = m_projectCombo.getSelectionIndex();
			if (index >= 0) {
				final UIProject proxy = (UIProject) m_viewer.getElementAt(index);
				return proxy.getProject();
			}
		}
		return null;
	}

	private void createProjectCombo(final UIProjectRoot projectRoot, final boolean includeClosedProjects) {

		final Combo combo = new Combo(this, SWT.READ_ONLY);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		combo.setLayoutData(layoutData);

		m_viewer = new ComboViewer(combo);
		m_viewer.setContentProvider(new ProjectSelectorContentProvider(includeClosedProjects, m_environmentsOnly));
		m_viewer.setLabelProvider(new ProjectSelectorLabelProvider(m_environmentsOnly));
		m_viewer.setInput(projectRoot);

		// Selects the first entry so that a project is chosen even when no default project was
		// decoded or matched.
		if (m_viewer.getCombo().getItemCount() > 0) {
			m_viewer.getCombo().select(0);
		}

		// Assigned before setSelectedProject is called, because that method reads its item texts
		// from this field.
		m_projectCombo = combo;

		if (m_defaultProject != null) {
			setSelectedProject(m_defaultProject);
		}
	}

	public boolean isProjectSelected() {
		if (m_projectCombo != null && m_projectCombo.getSelectionIndex() >= 0) {
			return true;
		}
		return false;
	}

	public void addSelectionListener(final ISelectionChangedListener listener) {
		if (m_viewer != null) {
			m_viewer.addSelectionChangedListener(listener);
		}
	}

	/**
	 * Collects only the project that decode passes to setProject; the other setters ignore their
	 * arguments and the getters return null.
	 */
	private class ProjectSelectionEntityData implements IEntityData {

		private Project m_project;

		public ProjectSelectionEntityData() {
		}

		public Project getProject() {
			return m_project;
		}

		public String getEntityTypeName() {
			return null;
		}

		public FileObject getRemoteSource() {
			return null;
		}

		public FileObject getSource() {
			return null;
		}

		public void setComponent(final String name) {
		}

		public void setEntityTypeName(final String name) {
		}

		public void setLang(final String lang) {
		}

		public void setProject(final Project project) {
			m_project = project;
		}
	}
}
