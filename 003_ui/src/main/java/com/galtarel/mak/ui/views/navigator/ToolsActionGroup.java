/*
 * Builds the "Tools" submenu for the navigator's context menu. The constructor creates the actions
 * once. setContext passes the context on to the nested data dictionary group, and fillContextMenu
 * reads the selection from that context, so setContext must run first. Each action's addToMenu
 * decides whether it shows for the selection. A MAKException while building the submenu is logged,
 * and the submenu is then left out.
 */
package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.views.navigator.actions.BrowserViewAction;
import com.galtarel.mak.ui.views.navigator.actions.CreateMAKInfoZipAction;
import com.galtarel.mak.ui.views.navigator.actions.ExtendedAccessModeAction;
import com.galtarel.mak.ui.views.navigator.actions.OpenLogfileAction;
import com.galtarel.mak.ui.views.navigator.actions.OpenMdpBrowserAction;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;

/**
 * Defines the actions to be shown in the "Tools" context sub menu
 */
public final class ToolsActionGroup extends ActionGroup {

	private static final Logger LOGGER = Logger.getLogger(ToolsActionGroup.class);
	
	private OpenLogfileAction m_openLogfileAction;
	private CreateMAKInfoZipAction m_generateInfoZipAction;
	/**
	 * This nested group is created when the field is set, so it never gets a constructor. It gets
	 * its context only through setContext.
	 */
	private DataDictionaryActionGroup m_dataDictionaryActionGroup = new DataDictionaryActionGroup();
	private ExtendedAccessModeAction m_extendedAccessMode;
	private BrowserViewAction m_browserView;
	private OpenMdpBrowserAction m_mdpBrowser;
	
	
	/**
	 * Creates a new ToolsActionGroup
	 */
	ToolsActionGroup() {

		m_openLogfileAction = new OpenLogfileAction();
		m_generateInfoZipAction = new CreateMAKInfoZipAction();
		m_extendedAccessMode = new ExtendedAccessModeAction();
		m_browserView = new BrowserViewAction();
		m_mdpBrowser = new OpenMdpBrowserAction();
	} //End of constructor

	
	/** 
	 * {@inheritDoc} 
	 */
	public void setContext(ActionContext context) {
	
		super.setContext(context);
		// Without this the nested group would not see the current context when fillContextMenu
		// hands it the submenu.
		m_dataDictionaryActionGroup.setContext(context);
	} //End of method setContext

	
	/** 
	 * {@inheritDoc} 
	 */
	public void fillContextMenu(IMenuManager menu) {

		try {

			super.fillContextMenu(menu);
			// The cast assumes the context holds a structured selection.
			IStructuredSelection selection = (IStructuredSelection)this.getContext().getSelection();
			IMenuManager subMenu = new MenuManager("Tools");

			// Data dictionary entries are added only when projects exist. The actions below are
			// always offered and filter themselves.
			if (ProjectRoot.getInstance().hasProjects()) {

				m_dataDictionaryActionGroup.fillContextMenu(subMenu);
			}
			
			m_openLogfileAction.addToMenu(subMenu, selection);
			m_generateInfoZipAction.addToMenu(subMenu, selection);
			m_extendedAccessMode.addToMenu(subMenu, selection);
			m_browserView.addToMenu(subMenu, selection);
			m_mdpBrowser.addToMenu(subMenu, selection);

			// The submenu is added even when it is empty, unlike the Replace With group, which
			// checks isEmpty first.
			menu.add(subMenu);
			
		} catch (MAKException e) {

			LOGGER.error("Failed to add Tools actions to context menu", e);
		}
	} //End of method fillContextMenu

} //End of class ToolsActionGroup
