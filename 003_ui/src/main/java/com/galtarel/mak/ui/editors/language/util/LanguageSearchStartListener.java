/*
 * Relays a selection on the widget it is registered with to the master page's startTOD, which is
 * the same call the Enter-key listener in LanguageUtils makes.
 */
package com.galtarel.mak.ui.editors.language.util;

import com.galtarel.mak.ui.editors.language.pages.LanguageModifiedMasterPage;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class LanguageSearchStartListener implements SelectionListener {

	private LanguageModifiedMasterPage m_masterPage;
	
	public LanguageSearchStartListener(LanguageModifiedMasterPage masterPage) {
		this.m_masterPage = masterPage;
	}

	@Override
	public final void widgetSelected(SelectionEvent e) { m_masterPage.startTOD(); }
	/**
	 * Default selection is ignored, so only a plain selection starts it.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {}
}
