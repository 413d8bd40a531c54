/*
 * Shows a modal picker for an action number. The number is checked against a MovexSystem passed
 * in, or, when none is passed, against the system of a project chosen in an embedded project
 * selector. The selector widget calls back into actionLogSelected on each change, which enables OK
 * only for a valid choice. On OK, a valid number may pass two confirmations (duplicate use for the
 * entity type, and a log in use by another user) before it is stored for getValue. When an Entity
 * was given, the number is also written to it.
 */
package com.galtarel.mak.ui.dialogs.actionlog;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.AbstractMAKDialog;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionEvent;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionLogSelectionListener;
import com.galtarel.mak.ui.common.widgets.actionlog.ActionNumberSelector;
import com.galtarel.mak.ui.common.widgets.actionlog.AllActionLogContentProvider;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.text.Labels;
import com.galtarel.mak.ui.text.Messages;
import com.galtarel.mak.ui.util.ActionNumberUtil;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public final class ActionNumberDialog
		extends AbstractMAKDialog
		implements ActionLogSelectionListener {

	/** Log4j instance. */
	protected static final Logger LOG = Logger.getLogger(ActionNumberDialog.class);
	
	/**
	 * Widget that lists action logs and reports selection changes back to this dialog; created in
	 * createActonNumberSelector.
	 */
	private ActionNumberSelector	m_selector;
	/**
	 * Result returned by getValue. The empty string is an internal marker set when the user
	 * declines a confirmation, and okPressed turns it back into null.
	 */
	private String					m_selectedValue;
	/**
	 * A null value means no fixed system. The dialog then adds a project selector and takes the
	 * system from the selected project.
	 */
	private MovexSystem				m_movexSystem;
	
	private ProjectSelector						m_projectSelector;
	/**
	 * When non-null, this enables the duplicate-entity check and the in-use-by-another-user check
	 * on OK.
	 */
	private String								m_entityType;
	/**
	 * Kept so that setM3System can repoint the same provider at another system without rebuilding
	 * the selector widget.
	 */
	private AllActionLogContentProvider 		m_actionLogContentProvider;
	/**
	 * Action number the selector starts with.
	 */
	private String								m_defaultValue;
	/**
	 * When set, the chosen number is written to this entity on OK.
	 */
	private Entity								m_entity;

	/**
	 * Leaves the system null, so createDialogArea adds a project selector.
	 */
	public ActionNumberDialog(Shell shell) {
		super(shell);
		setDefaultImage(MAKUIPlugin.getImage("icons/logo.gif")); //$NON-NLS-1$
		m_movexSystem = null;
	}
	
	/**
	 * The entity is dereferenced at once, so it must be non-null. Its system, container type name
	 * and the entity itself all come from it.
	 */
	public ActionNumberDialog(Shell shell, Entity entity, String defaultValue) {
		this(shell, entity.getMovexSystem(), defaultValue);
		m_entity = entity;
		m_entityType = entity.getEntityContainer().getTypeName();
	}
	
	public ActionNumberDialog(Shell shell, MovexSystem m3System, String defaultValue) {
		this(shell);
		m_movexSystem = m3System;
		m_defaultValue = defaultValue;
	}
	
	public ActionNumberDialog(Shell shell, MovexSystem m3System, String defaultValue, String entityType) {
		this(shell, m3System, defaultValue);
		m_entityType = entityType;
	}

	public String getValue() {
		return m_selectedValue;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout());
		
		// The project selector is created before the number selector, so it sits above it in the
		// single-column grid.
		if (m_movexSystem == null) {
			createProjectSelector(composite);
		}
		
		getShell().setText("Action Number Selection"); //$NON-NLS-1$
		createActonNumberSelector(composite);
		return composite;
	}
	
	private void createActonNumberSelector(Composite composite) {
		Group group = new Group(composite, SWT.NONE);
		group.setText("Select Action Number"); //$NON-NLS-1$
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		group.setLayout(new GridLayout());
		
		if (m_movexSystem == null) {
			updateActionNumberSelector();
		}
		
		// The provider gets the current system, which may still be null; setM3System updates it
		// later when a project is chosen.
		m_actionLogContentProvider = new AllActionLogContentProvider(m_movexSystem);
		m_selector = new ActionNumberSelector(group, SWT.NONE,
			  m_actionLogContentProvider, m_defaultValue );
		// Registers this dialog so actionLogSelected runs on each selection change in the widget.
		m_selector.addActionLogChangedListener(this);
	}

	private void createProjectSelector(Composite composite) {
		Group group = new Group(composite, SWT.NONE);
		group.setText("Select Project"); //$NON-NLS-1$
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		group.setLayout(new GridLayout());
		
		m_projectSelector = new ProjectSelector(group, SWT.NONE, null, false);
		m_projectSelector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Every project change re-reads the selected project and switches the number list to that
		// project's system.
		m_projectSelector.addSelectionListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateActionNumberSelector();
			}
		});
	}

	/**
	 * If no project is selected, the previous system and list are kept unchanged.
	 */
	protected void updateActionNumberSelector() {
		Project project = m_projectSelector.getSelectedProject();
		if ( project != null)
			setM3System(project.getMovexSystem());
	}
	
	/**
	 * The selector is enabled only while a system is set, so passing null leaves it disabled.
	 */
	protected void setM3System( MovexSystem movexSystem) {
		m_movexSystem = movexSystem;
		m_selector.setEnabled(m_movexSystem != null);
		m_actionLogContentProvider.setMovexSystem(m_movexSystem);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		ActionID logID = m_selector.getSelectedActionLog();
		if (logID.isValid()) {
			okPressedOnValidLog(logID);
			// An empty string means a confirmation was declined. The result is reset to null and
			// the method returns before super.okPressed, so the dialog stays open for another
			// choice.
			if ("".equals(m_selectedValue)) {
				m_selectedValue = null;
				return;
			}
		} else if (!LPD.isEnabled() && m_entity != null){
			updateEntity();
		}
		
		super.okPressed();
	}

	/**
	 * Runs the duplicate warning first, then the user check, and only then stores the number and
	 * updates the entity. A MAKException is only logged, and okPressed then goes on to close.
	 */
	private void okPressedOnValidLog(ActionID logID) {
		try {
			if (isOrbitWarningToBeShown(logID) && !isProceedConfirmed()) {
				m_selectedValue = "";
				return;
			}
			
			if (m_entityType != null && !checkActionLogUser(logID)){
				m_selectedValue = "";
				return;
			}
			
			m_selectedValue = logID.toString();

			if ( m_entity != null)
				updateEntity();

		} catch (MAKException e) {
			LOG.error(e );
		}
	}

	/**
	 * Returns true only when LPD is enabled, an entity type is known, and ActionNumberUtil reports
	 * the number as already used for that type in this system.
	 */
	private boolean isOrbitWarningToBeShown(ActionID logID) throws MAKException {
		if (	LPD.isEnabled() 
			&& m_entityType != null
			&& ActionNumberUtil.isDupEntityActionNumber(m_movexSystem, m_entityType, logID.toString())) 
		{
			return true;
		}
		
		return false;
	}

	private boolean isProceedConfirmed() {
		return MessageDialog.openConfirm(
			getShell(), 
			Labels.getString("warning"), 
			Messages.getString("info.actionnumber_duplicate"));
	}

	/**
	 * Looks the log up in the provider's cache. A log that is not cached, not in use, or held by
	 * the current preference user passes without a prompt; otherwise the user must answer Yes to
	 * continue.
	 */
	private boolean checkActionLogUser(ActionID logID){
		ActionLog log = m_actionLogContentProvider.getCachedActionLog(logID.getActionLogIDString());
		if (log != null && log.isInUse() && !log.getUser().equals(MAKPreferences.getUser())){
			StringBuffer msg = new StringBuffer();
			msg.append("The selected A/N is already in use by \"").append(log.getUser()).append("\"");
			msg.append(". Do you want to continue?");
			return MessageDialog.openQuestion(getShell(), "Please Confirm", msg.toString());
		}
		return true;
	}

	/**
	 * A failure is shown in an error dialog rather than thrown, so closing the dialog still goes
	 * ahead.
	 */
	private void updateEntity() {
		try {
			m_entity.setActionNumber( m_selectedValue);
		} catch ( MAKException e) {
			MAKUIPlugin.getDefault().showError("Failed to set A/N " + m_selectedValue + " on " + m_entity, e);
		}
	}

	public MovexSystem getM3System() {
		return m_movexSystem;
	}
	
	/**
	 * The event is ignored and the state is read from the selector, which is why
	 * createButtonsForButtonBar can pass null.
	 */
	public void actionLogSelected( ActionLogSelectionEvent e ) {
		getButton( IDialogConstants.OK_ID ).setEnabled( m_selector.isCurrentSelectionValid() );
	}
	
	/**
	 * Creates the ok and cancel buttons.
	 */
	
	protected void createButtonsForButtonBar( Composite parent ) {
		// The OK button exists only after the superclass call. The next call then sets its initial
		// enabled state from the default value.
		super.createButtonsForButtonBar( parent );
		
		actionLogSelected( null );
	}
}
