package com.galtarel.mak.ui.editors.language.util;

import com.galtarel.mak.ui.editors.language.LanguageModifiedEditor;
import com.galtarel.mak.ui.editors.language.pages.AbstractLanguageConPage;
import com.galtarel.mak.ui.editors.language.pages.AbstractLanguageMsgPage;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * This class is a generic ModifyListener that sets form dirty flag.
 */
public class LanguageDirtyModifyListener implements ModifyListener {

	private LanguageModifiedEditor m_editor;

	/**
	 * Create a default listener for this page.
	 * @param editor   the editor to set dirty
	 */
	public LanguageDirtyModifyListener(LanguageModifiedEditor editor) {
		super();
		m_editor = editor;
	}

	public final void modifyText(ModifyEvent e) {
		// Only the two known page types get their committed flag reset. Any other current page is
		// left untouched.
		Object aPage = m_editor.getLanguageModifiedMasterPage().getCurrentDetailsPart().getCurrentPage();
		if (aPage instanceof AbstractLanguageConPage) {
			((AbstractLanguageConPage) aPage).setCommitted(false);
		} else if (aPage instanceof AbstractLanguageMsgPage) {
			((AbstractLanguageMsgPage) aPage).setCommitted(false);
		}
		// The editor is marked dirty on every modification, whatever the page type.
		m_editor.setDirty(true);
	}
}
