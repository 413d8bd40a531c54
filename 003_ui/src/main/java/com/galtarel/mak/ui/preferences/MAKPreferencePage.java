/*
 * Shows all MAK preferences as a tab folder whose tabs are PageFragment objects, General first and
 * Access second. Each page event is passed on to every fragment: showing the page calls
 * initialize, Restore Defaults calls restoreDefaults, and OK calls save. Fragments call checkValid
 * when they are edited. checkValid runs the validator check groups registered under the two ids
 * and sets the page's error message and valid state.
 */
package com.galtarel.mak.ui.preferences;

import com.galtarel.mak.core.util.License;
import com.galtarel.mak.core.validation.Validator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page contains all preferences for MAK
 * Applies PageFragment template.
 */
public final class MAKPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/** Check id for grouping checks */
	public static final String ACCESS_CHECKS_ID = "accessChecks";

	/** Check id for grouping checks */
	public static final String GENERAL_CHECKS_ID = "generalChecks";
	
	/**
	 * checkValid validates both groups, while okToLeave validates only the general group.
	 */
	private static final String[] MANDATORY_CHECKS = new String[] {GENERAL_CHECKS_ID, ACCESS_CHECKS_ID};

	/** Fragments */
	private final List m_pageFragments;
    
    public MAKPreferencePage() {
        // The list is filled in createContents, so it stays empty until the page's controls are
        // built.
        m_pageFragments = new ArrayList();
    }
    
    /**
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {
        TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tabFolder.setLayoutData(layoutData);
        Shell shell = getShell();
        // The order in which fragments are added is the order in which they are initialized, reset
        // and saved.
        m_pageFragments.add(new GeneralTab(shell, tabFolder, this));
        m_pageFragments.add(new AccessTab(shell, tabFolder, this));
        return tabFolder;
    }
    
    /** 
     * @see org.eclipse.jface.preference.PreferencePage#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Fragments reload each time the page becomes visible. GeneralTab resets its widgets from
        // the stored values on each reload.
        if (visible) {
            // initialize
            Iterator i = m_pageFragments.iterator();
            while (i.hasNext()) {
                PageFragment fragment = (PageFragment) i.next();
                fragment.initialize();
            }
        }
    }

    /** 
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
     */
    protected void performDefaults() {
        super.performDefaults();
        Iterator i = m_pageFragments.iterator();
        while (i.hasNext()) {
            PageFragment fragment = (PageFragment) i.next();
            // super.performDefaults runs first, and then each fragment resets its own widgets.
            fragment.restoreDefaults();
        }
    }

    /**
     * @see org.eclipse.jface.preference.PreferencePage#performOk()
     */
    public boolean performOk() {
        // All fragments save before the base class completes OK handling.
        store();
        return super.performOk();
    }
    
	/**
	 * @see org.eclipse.jface.preference.PreferencePage#performCancel()
	 */
	public boolean performCancel() {
		// Reset License
		boolean temp = License.isPassOK();
		// The passOK flag is read before License.load and written back after it, so cancelling
		// reloads the license data but keeps that flag's value.
		License.load();
		License.setPassOK(temp);
		
		return super.performCancel();
	}
	

    /**
     * Store values
     */
    private void store() {
        Iterator i = m_pageFragments.iterator();
        while (i.hasNext()) {
            PageFragment fragment = (PageFragment) i.next();
            fragment.save();
        }
    }

    /**
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) {
    }

    /**
	 * @see org.eclipse.jface.dialogs.IDialogPage#dispose()
	 */
	public void dispose() {
	}

    /** 
     * Validates all mandatory checks and updates the page message and valid state
     */
    public void checkValid() {
    	// Both mandatory groups are validated together, and the error description is fetched only
    	// when validation fails.
    	boolean isValid = Validator.validate(MANDATORY_CHECKS);
    	String msg = null;
    	if (!isValid) {
    		msg = Validator.getErrorDescription();
    	}
		// A null message clears any earlier error, so a now-valid page shows no error text.
		setMessage(msg, ERROR);
    	setValid(isValid);
    }

	/** 
     * @return true if critical mandatory checks are valid
     */
	public boolean okToLeave() {
		// Only the general checks decide here. On failure the error is shown and false is
		// returned.
		if (!Validator.validate(GENERAL_CHECKS_ID)) {
			setMessage(Validator.getErrorDescription(), ERROR);
			return false;
		}
		return true;
	}
}
