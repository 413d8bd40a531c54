package com.galtarel.mak.ui.views.browser;

import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.views.navigator.actions.AbstractNavigatorAction;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Action class, this is the BrowserViewActionPreview class.
 */
public final class BrowserViewActionPreview extends AbstractNavigatorAction {

	/** The selected field help record. */
	private BrowserViewResultRecord m_selRec;

	/**
	 * Constructor
	 */
	public BrowserViewActionPreview() {
		// The label given here is the menu text of the action.
		super("Preview");
	}


    /**
     * If a fieldhelp has been selected the Preview action shall be applied to the menu
     */
    @Override
    public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
 		// With nothing selected, the action is not added to the menu.
 		if (selection.isEmpty()) return;
        for (Object obj : selection.toArray()) {
            // Only the first record whose entity type is "Field Help" (in any letter case) is
            // used, even when several items are selected.
            if (obj instanceof BrowserViewResultRecord) {//check if selection is a fieldhelp ?
            	BrowserViewResultRecord bvr = (BrowserViewResultRecord)obj;
                if (bvr.getDisplayEntityType().equalsIgnoreCase("Field Help")) {
                    // The record stays stored for run(); this is the only place m_selRec is set,
                    // so run() expects the menu to have been built first.
                    m_selRec = bvr; // save the object
                    menu.add(this); // add this action to context menu
                    setEnabled(true);
                    return;
                }
            }
        }
    }

    /**
     * Enable the action only when exactly one object is selected
     */
    protected boolean updateSelection(IStructuredSelection selection) {
        boolean enable = super.updateSelection(selection);
        if (enable) {
            enable = (selection.size()==1); // check if one object is selected
        }
        return enable;
    }

    public void run() {
    	// Uses the record saved by the last addToMenu call, not the current selection.
    	IPath entityLocation = m_selRec.getDisplayPath();
    	openAsUrl(entityLocation); // open the file as an URL in the webbrowser
    }

	/**
	 * Helper method to open the file as an URL in the web browser of eclipse.
	 * @param path the path to the file you want to show
	 */
	private void openAsUrl(IPath path) {
		URL url;
		Exception exception = null;
		try {
			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
			// A fixed browser id lets the workbench reuse one browser for successive previews
			// instead of opening a new one each time.
			IWebBrowser browser = support.createBrowser("MAK");
			// Turns the local path into a file URL, escaping as needed; for example "/tmp/a b.htm"
			// becomes "file:/tmp/a%20b.htm".
			url = path.toFile().toURI().toURL();
			browser.openURL(url);
			// Returning here skips the error dialog below, which is reached only when one of the
			// two caught exceptions occurred.
			return;
		} catch (PartInitException e) {
			exception = e;
		} catch (MalformedURLException e) {
			exception = e;
		}
		MAKUIPlugin.getDefault().showError("Failed to open " + path + " in a web browser", exception);
	}
} // BrowserViewActionPreview
