/*
 * Hides navigator entities whose action number differs from one the user picks in a modal dialog,
 * whether that number is set on the entity or taken from its lock, and only for entities of the
 * same Movex system as the chosen project. The filter keeps two sets of settings. setEnabled opens
 * the dialog and stores a pending system, action number and on/off flag. apply copies the pending
 * values into the active ones that select reads, then adds or removes the filter on the viewer.
 * cancel copies the active values back over the pending ones. The nested dialog builds its
 * action-number list from the entities of the selected project.
 */
package com.galtarel.mak.ui.views.navigator.filters;

import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.util.MAKException;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Filter that filters out all entities unrelated to a action number. The
 * filtering is based on two mechanism:
 * <ul>
 * <li>First all entities having a action number set on it will be compared. If
 * action number does match, entity is kept.</li>
 * <li>Second the lock action number of the entity will be compared. If action
 * numbers match, entity is kept.</li>
 * </ul>
 */
public final class ActionNumberFilter extends ViewerFilter implements MAKNavigatorFilter {

	protected final static Logger LOGGER = Logger.getLogger(ActionNumberFilter.class);

	/**
	 * Viewer the filter adds itself to on enable and removes itself from on disable; it is also
	 * refreshed after each apply.
	 */
	private StructuredViewer m_viewer;
	/**
	 * True while the filter is registered on the viewer; select filters nothing unless this is
	 * set.
	 */
	private boolean m_enabled;

	/**
	 * Pending system and action number from the last dialog result; they take effect only on apply
	 * and are restored from the active pair by cancel.
	 */
	private MovexSystem m_selectedSystem;
	private String m_selectedActionNumber;
	/**
	 * Pending on/off state; true only if enabling was requested and the dialog produced a nonblank
	 * action number.
	 */
	private boolean m_toBeEnabled;
	/**
	 * Active system and action number read by select; copied from the pending pair in apply and
	 * cleared by disable.
	 */
	private MovexSystem m_system;
	private String m_actionNumber;

	/**
	 * Dialog with two read-only combos: choosing a project fills the action-number combo and
	 * records the project's system, and choosing an action number enables OK. Callers read the
	 * result through getValue and getM3System after open returns.
	 */
	public final class WorkspaceActionNumberDialog extends Dialog {

		protected ComboViewer m_actionNumberViewer;
		private MovexSystem m_systemSelection;
		private String m_actionSelection;

		public WorkspaceActionNumberDialog(Shell activeShell) {
			super(activeShell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			getShell().setText("Action Number Selection");
			Composite composite = (Composite) super.createDialogArea(parent);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			Label clause = new Label(composite, SWT.NONE);
			clause.setText("Select project and action number to filter on.\n"
					+ "Filtering will be set on all projects that belongs to \n" + "the same M3 system as the selected project. ");
			createProjectSelector(composite);
			createActionNumberSelector(composite);
			return composite;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			// OK starts disabled and is first enabled in actionSelected, so it can only be pressed
			// after an action number is chosen.
			getButton(OK).setEnabled(false);
		}

		private void createActionNumberSelector(Composite composite) {
			Label clause = new Label(composite, SWT.NONE);
			clause.setText("Action Number:");
			Combo c = new Combo(composite, SWT.READ_ONLY);
			// Kept disabled until a project is chosen, because its content provider casts the
			// viewer input to a Project.
			c.setEnabled(false);
			c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			m_actionNumberViewer = new ComboViewer(c);
			m_actionNumberViewer.setContentProvider(new IStructuredContentProvider() {

				@Override
				public Object[] getElements(Object inputElement) {
					return getActionsForProject((Project) inputElement);
				}

				@Override
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}

				@Override
				public void dispose() {
				}
			});
			m_actionNumberViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					actionSelected(((IStructuredSelection) m_actionNumberViewer.getSelection()).getFirstElement());
				}
			});
		}

		/**
		 * Stores the selected element's string form, or null for an empty selection, and enables
		 * OK only for a non-empty selection.
		 */
		protected void actionSelected(Object selection) {
			if (selection != null) {
				m_actionSelection = selection.toString();
			} else {
				m_actionSelection = null;
			}
			getButton(OK).setEnabled(selection != null);
		}

		/**
		 * Merges the action numbers of all components into a TreeSet, so the combo lists each
		 * value once in sorted string order; for example, components yielding {"B2","A1"} and
		 * {"A1"} give ["A1","B2"].
		 */
		protected String[] getActionsForProject(Project project) {
			Set<String> actions = new TreeSet<String>();
			for (Component component : project.getComponents()) {
				actions.addAll(getActionsForComponent(component));
			}
			return actions.toArray(new String[actions.size()]);
		}

		private Set<String> getActionsForComponent(Component component) {
			Set<String> actions = new HashSet<>();
			for (EntityContainer entityType : component.getEntityContainers()) {
				actions.addAll(getActionsForEntityType(entityType));
			}
			return actions;
		}

		/**
		 * For each entity, uses its own action number when its string form is nonblank, otherwise
		 * falls back to its lock's action number; entities with neither add nothing.
		 */
		private Set<String> getActionsForEntityType(EntityContainer entityType) {
			Set<String> actions = new HashSet<>();
			for (Entity entity : entityType.getEntities()) {
				String action = entity.getActionNumber().toString();
				if (action != null && action.trim().length() > 0) {
					actions.add(action);
				} else {
					action = getFromLock(entity);
					if (action != null && action.trim().length() > 0) {
						actions.add(action);
					}
				}
			}
			return actions;
		}

		private void createProjectSelector(Composite composite) {
			Label clause = new Label(composite, SWT.NONE);
			clause.setText("Project:");
			Combo c = new Combo(composite, SWT.READ_ONLY);
			c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			final ComboViewer comboViewer = new ComboViewer(c);
			comboViewer.setContentProvider(new IStructuredContentProvider() {

				@Override
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}

				@Override
				public void dispose() {
				}

				@Override
				public Object[] getElements(Object inputElement) {
					// The input is the ProjectRoot instance set below, so the combo lists all of
					// its projects.
					return ((ProjectRoot) inputElement).getProjects().toArray();
				}
			});
			// If the root cannot be obtained the error is logged and the project combo has no
			// input, so no action number can be chosen.
			try {
				comboViewer.setInput(ProjectRoot.getInstance());
			} catch (MAKException e) {
				LOGGER.error("Failed to set input to combo viewer", e);
			}
			comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					projectSelected(((IStructuredSelection) comboViewer.getSelection()).getFirstElement());
				}
			});
		}

		/**
		 * Enables the action-number combo only when a project is selected; setting the project as
		 * input makes that combo reload its list through getActionsForProject, and the project's
		 * system becomes the dialog's system result.
		 */
		protected void projectSelected(Object selection) {
			m_actionNumberViewer.getCombo().setEnabled(selection != null);
			if (selection != null) {
				Project project = (Project) selection;
				m_systemSelection = project.getMovexSystem();
				m_actionNumberViewer.setInput(selection);
			} else {
				m_systemSelection = null;
			}
		}

		public String getValue() {
			return m_actionSelection;
		}

		public MovexSystem getM3System() {
			return m_systemSelection;
		}
	}

	/**
	 * The filter does not register itself on the viewer here; enable does that during apply.
	 */
	public ActionNumberFilter(StructuredViewer viewer) {
		m_viewer = viewer;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// An entity is hidden only when the filter is enabled, its system has the same environment
		// id as the active system, an active action number is set, and that number matches neither
		// the entity's own action number nor its lock's. With active number "A1", an entity
		// numbered "B2" whose lock carries "A1" is kept. Anything that is not a UIEntity is shown.
		if (isEnabled() && element instanceof UIEntity) {
			Entity entity = ((UIEntity) element).getEntity();
			if (entity.getMovexSystem().getEnvironmentProperties().getId()
					.equals(m_system.getEnvironmentProperties().getId())) {
				if (m_actionNumber != null
						&& !m_actionNumber.equals(entity.getActionNumber().toString())
						&& !m_actionNumber.equals(getFromLock(entity))) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// Describes the pending selection with its system's server address and port, or "*" when
		// no pending number exists.
		if (m_selectedActionNumber != null) {
			return new StringBuilder("Filter on A/N: ").append(m_selectedActionNumber).append(" (")
					.append(m_selectedSystem.getServerAddress()).append(":")
					.append(m_selectedSystem.getServerPort()).append(")").toString();
		}
		return "Filter on A/N: *";
	}

	@Override
	public boolean setEnabled(boolean enable) {
		// Enabling blocks on the dialog and is accepted only if a nonblank action number came
		// back; disabling is always accepted, and a refused enable leaves the pending flag false.
		boolean accepted = true;
		if (enable) {
			openActionNumberSelection();
			accepted = m_selectedActionNumber != null;
		}
		m_toBeEnabled = enable && accepted;
		return accepted;
	}

	private void openActionNumberSelection() {

		final Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec runs the dialog on the UI thread and waits, so the pending values are set
		// before setEnabled reads them.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				WorkspaceActionNumberDialog dlg = new WorkspaceActionNumberDialog(display.getActiveShell());
				if (dlg.open() == Window.OK) {
					setSelected(dlg.getM3System(), dlg.getValue());
				} else {
					// Cancelling the dialog clears the pending selection, which makes setEnabled
					// report the enable as refused.
					setSelected(null, null);
				}
			}
		});
	}

	/**
	 * Blank or whitespace-only numbers are stored as null so setEnabled and toString treat them as
	 * no selection; the system is stored as given.
	 */
	protected void setSelected(MovexSystem system, String actionNumber) {
		m_selectedSystem = system;
		if (actionNumber == null || actionNumber.trim().length() <= 0) {
			m_selectedActionNumber = null;
		} else {
			m_selectedActionNumber = actionNumber;
		}
	}

	/**
	 * Besides unregistering, clears the active system and number that apply has just copied in.
	 */
	private void disable() {
		m_viewer.removeFilter(this);
		m_enabled = false;
		m_actionNumber = null;
		m_system = null;
	}

	private void enable() {
		m_viewer.addFilter(this);
		m_enabled = true;
	}

	@Override
	public boolean isEnabled() {
		return m_enabled;
	}

	@Override
	public void apply() {
		// Pending values are copied first, so a new action number takes effect even when the
		// filter was already enabled and stays enabled.
		m_system = m_selectedSystem;
		m_actionNumber = m_selectedActionNumber;

		if (!isEnabled() && m_toBeEnabled) {
			enable();
		} else if (isEnabled() && !m_toBeEnabled) {
			disable();
		}
		// The refresh is scheduled on every apply, because a changed action number needs one even
		// without an on/off change.
		refreshViewer();
	}

	@Override
	public void cancel() {
		// Discards any dialog result not yet applied by restoring the pending values from the
		// active ones.
		m_selectedSystem = m_system;
		m_selectedActionNumber = m_actionNumber;
		m_toBeEnabled = isEnabled();
	}

	private void refreshViewer() {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// asyncExec queues the refresh on the UI thread without waiting, so apply returns before
		// the viewer is re-filtered.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				getViewer().refresh();
			}

		});
	}

	protected StructuredViewer getViewer() {
		return m_viewer;
	}

	@Override
	public String getDescription() {
		return "Only entities connected to the selected A/N will be shown";
	}

	/**
	 * Get the action number from entity lock info.
	 * 
	 * @param entity
	 *            the entity to get lock info for
	 * @return the action number of the lock, or <code>null</code> if the
	 *         entity has no lock info or it could not be read
	 */
	protected String getFromLock(final Entity entity) {
		try {
			LockInfo lock = entity.getLockInfo();
			if (lock == null) {
				return null;
			}

			return lock.getActionNumber();
		} catch (MAKException e) {
			LOGGER.error("Failed to get A/N for " + entity, e);
		}
		return null;
	}

}
