package com.galtarel.mak.ui.editors.language.util;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.Form;

/**
 * Redraws the widgets of the enclosing form when focus changes.
 */
public class LanguageFocusListener implements FocusListener {
	
	private boolean m_runFocusGained;
	
	/**
	 * @param runOnFocus  also redraw when focus is gained
	 */
	public LanguageFocusListener(boolean runOnFocus) {
		m_runFocusGained = runOnFocus;
	}

	/**
	 * Without the flag, only focus loss triggers the redraw.
	 */
	public LanguageFocusListener() {
		this(false);
	}

	public final void focusGained(FocusEvent e) {
		// When enabled, focus gain runs the same redraw as focus loss.
		if (m_runFocusGained) { focusLost(e); }
	}

	/**
	 * This is a hack to force a redraw when changing focus between the main page widgets.
	 */
	public final void focusLost(FocusEvent e) {
		// The event widget must be a Control.
		Control   aControl 		   = (Control)e.widget;
		Composite aRootComposite   = getRootComposite(aControl);
		redrawChildNodes(aRootComposite);
	}

	/**
	 * Locate the actual top level composite for the control involved
	 * Also ensures not going above the master form.
	 * @param aControl
	 * @return Composite
	 */
	private Composite getRootComposite(Control aControl) {
		// Starts at the parent and climbs one level per call until a Form is reached, so the
		// control must have a Form ancestor.
		Composite aComposite = aControl.getParent();
		if (!(aComposite instanceof Form)) { aComposite = getRootComposite(aComposite); }
		return aComposite;
	}

	/**
	 * Find out which controls that needs repaint
	 * @param aComposite  the composite from which we start the search
	 */
	private void redrawChildNodes(Composite aComposite) {
		// Buttons and Groups are redrawn, and Groups and plain Composites are searched further.
		// For a CTabFolder only the selected tab's control is searched, and that control must be a
		// Composite.
		Control[] aControlList = aComposite.getChildren();
		for (int i = 0; i < aControlList.length; i++) {
			Control aControl = aControlList[i];
			if (aControl instanceof Button) {
				aControl.redraw();
			} else if (aControl instanceof Group) {
				aControl.redraw();
				redrawChildNodes((Composite)aControl);
			} else if (aControl instanceof CTabFolder) {
				CTabFolder aTabFolder = (CTabFolder)aControl;
				Composite aNestedComposite = (Composite)aTabFolder.getSelection().getControl();
				redrawChildNodes(aNestedComposite);
			} else if (aControl instanceof Composite) {
				redrawChildNodes((Composite)aControl);
			}
		}
	}
}
