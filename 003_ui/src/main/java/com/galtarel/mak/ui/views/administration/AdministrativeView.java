/*
 * Lays out an environment selector above a bottom-tabbed folder that holds three administration
 * tabs, and routes toolbar actions to them. When the selector's choice changes, the chosen project
 * is pushed to every tab, and the filter and refresh actions are enabled once a project exists.
 * Filter goes only to the tab at the folder's current selection index, while refresh goes to all
 * tabs. createPartControl must build the selector, the tabs and the toolbar before the first
 * update, because updateFromSelectedProject uses all three.
 */
package com.galtarel.mak.ui.views.administration;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.widgets.project.ProjectSelector;
import com.galtarel.mak.ui.text.ToolTips;
import com.galtarel.mak.ui.views.administration.actionlogs.ActionLogTab;
import com.galtarel.mak.ui.views.administration.locks.LockTab;
import com.galtarel.mak.ui.views.administration.sandbox.SandboxTab;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.part.ViewPart;

public final class AdministrativeView extends ViewPart implements ISelectionChangedListener {

	/**
	 * The filter action looks up a tab by the folder's selection index, so this list's order must
	 * match the order of the tabs' items in m_tabFolder.
	 */
	protected List<AdministrationTab>	m_tabs;
	protected TabFolder 				m_tabFolder;
	
	private ProjectSelector 	m_projectSelector;
	private Action 				m_filterAction;
	private Action 				m_refreshAction;


	/**
	 * The constructor.
	 */
	public AdministrativeView() {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		FormLayout layout = new FormLayout();
		parent.setLayout(layout);

		Control layoutReference = createCommonHeaderArea(parent);
		createTabControl(parent, layoutReference);
		// The listener is registered only after m_tabs exists, because every selection change
		// iterates over the tabs.
		m_projectSelector.addSelectionListener(this);

		// The toolbar must exist before the first update: updateFromSelectedProject enables
		// m_filterAction and m_refreshAction, which are still null until these are created.
		createToolbar();
		
		updateFromSelectedProject();
	}

	private void createToolbar() {
		createFilter();
		createRefresh();
	}

	private void createFilter() {
		Action filterAction = new Action() {
			@Override
			public void run() {
				// getSelectionIndex returns -1 when no tab is selected, and this guard keeps that
				// value away from m_tabs.get.
				if (m_tabFolder.getSelectionIndex() >= 0) {
					AdministrationTab tab = m_tabs.get(m_tabFolder.getSelectionIndex());
					// The action itself is passed, so the tab can work with its state.
					tab.handleFilterAction(this);
				}
			}		
		};
				
		filterAction.setToolTipText(ToolTips.getString("AdminToolView.filter")); //$NON-NLS-1$
		filterAction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/filter.gif")); //$NON-NLS-1$	
		filterAction.setChecked(false);
		// The action stays disabled until updateFromSelectedProject sees a non-null project.
		filterAction.setEnabled(false);
		getViewSite().getActionBars().getToolBarManager().add(filterAction);
		m_filterAction = filterAction;
	}

	private Control createCommonHeaderArea(Composite parent) {
		return createProjectSelector(parent);
	}

	private Control createProjectSelector(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText("Environment:"); // //$NON-NLS-1$
		
		m_projectSelector = new ProjectSelector(parent, SWT.NONE, null, false, true);
		
		FormData layoutData = new FormData();
		
		layoutData.left = new FormAttachment(0, 3);
		// The label is centred vertically on the selector, which anchors the top row.
		layoutData.top = new FormAttachment(m_projectSelector, 0, SWT.CENTER);
		label.setLayoutData(layoutData);

		layoutData = new FormData();
		// The selector starts 3 pixels right of the label and stretches to 3 pixels from the right
		// edge.
		layoutData.left = new FormAttachment(label, 3, SWT.DEFAULT);
		layoutData.right = new FormAttachment(100, -3);
		layoutData.top = new FormAttachment(0, 3);
		m_projectSelector.setLayoutData(layoutData);
		
		return m_projectSelector;
	}

	private void createTabControl(Composite parent, Control layoutReference) {

		m_tabFolder = new TabFolder(parent, SWT.BOTTOM);
		FormData layoutData = new FormData();
		layoutData.left = new FormAttachment(0, 3);
		layoutData.right = new FormAttachment(100, -3);
		// The folder begins 3 pixels below the header control and fills the rest of the view.
		layoutData.top = new FormAttachment(layoutReference, 3, SWT.BOTTOM);
		layoutData.bottom = new FormAttachment(100, -3);
		m_tabFolder.setLayoutData(layoutData);
		
		m_tabs = new ArrayList<AdministrationTab>();
		m_tabs.add(new ActionLogTab(m_tabFolder));
		m_tabs.add(new LockTab(m_tabFolder));
		m_tabs.add(new SandboxTab(m_tabFolder));
	}
	
	
	@Override
	public void setFocus() {
	}
	
	private void updateFromSelectedProject() {
		// The project can be null, and in that case every tab still receives projectChanged(null).
		Project project  = m_projectSelector.getSelectedProject();
		Iterator<AdministrationTab> iter = m_tabs.iterator();
		while (iter.hasNext()) {
			AdministrationTab tab = iter.next();
			tab.projectChanged(project);			
		}
		// The actions are enabled only here, once a project is present.
		if (project != null) {
			m_filterAction.setEnabled(true);
			m_refreshAction.setEnabled(true);
		}
	}


	private void createRefresh() {
		Action refreshAction = new Action() {
			@Override
			public void run() {
				Iterator<AdministrationTab> iter = m_tabs.iterator();
				while (iter.hasNext()) {
					AdministrationTab tab = iter.next();
					tab.refresh();			
				}
			}		
		};
				
		refreshAction.setToolTipText(ToolTips.getString("AdminToolView.refresh_list")); //$NON-NLS-1$
		refreshAction.setImageDescriptor(MAKUIPlugin.getImageDescriptor("icons/refresh.gif")); //$NON-NLS-1$		
		// Disabled for the same reason as the filter action.
		refreshAction.setEnabled(false);
		getViewSite().getActionBars().getToolBarManager().add(refreshAction);
		m_refreshAction = refreshAction;
	}


	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Any selection change re-reads the selector and pushes the current project to all tabs.
		updateFromSelectedProject();
	}
}
