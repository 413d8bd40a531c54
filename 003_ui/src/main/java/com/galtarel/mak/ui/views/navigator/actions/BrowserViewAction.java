package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;

import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Allows the user to browse MAK model objects from the LPD
 */
public class BrowserViewAction extends AbstractNavigatorAction {

	private static final Logger LOGGER = Logger.getLogger(BrowserViewAction.class);
	
	/** 
	 * Constructs a new instance of this class
	 */
	public BrowserViewAction() {

		super("Browse Entities...");
		
	} //End of constructor

	
	/** 
	 * {@inheritDoc} 
	 */
	public final void addToMenu(IMenuManager menu, IStructuredSelection selection) {

		// The selection is ignored; the item appears only when the LPD is enabled.
		if (LPD.isEnabled()) {

			menu.add(this);
		}
	} //End of method addToMenu


	/** 
	 * {@inheritDoc} 
	 */
	public final void run() {

		try {

			// The current time in milliseconds is the secondary view id, so each run opens a new
			// view instance instead of reusing an open one.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.lawson.mak.lpd.ui.viewsBrowserView", new Date().getTime()+"", IWorkbenchPage.VIEW_ACTIVATE);
			
		} catch (PartInitException e) {

			// A failure to open the view is only logged.
			LOGGER.error(e);
		}
	} //End of method run
	
} //End of class BrowserViewAction
