package com.galtarel.mak.ui.editors.language.util;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * This class controls visibility of text widgets depending
 * on combo value.
 */
public class LanguageDecimalModifyListener implements ModifyListener {

	/**
	 * Decimals are enabled only when the combo text is COMBO_TYPES[1]. Length is enabled for any
	 * non-empty text, including typed text that is not one of the items.
	 */
	private CCombo m_combo;
	private Text   m_textLength;
	private Text   m_textDecimal;

	/**
	 * @param combo         combo to listen to modify events from
	 * @param textLength    text to set length in
	 * @param textDecimal   text to set decimals in
	 */
	public LanguageDecimalModifyListener(CCombo combo, Text textLength, Text textDecimal) {
		super();
		m_combo   = combo;
		m_textLength  = textLength;
		m_textDecimal = textDecimal;
	}

	public final void modifyText(ModifyEvent e) {
		m_textDecimal.setEnabled(m_combo.getText().equals(LanguageUtils.COMBO_TYPES[1]));
		// A disabled field is cleared, and the clearing fires that text widget's own modify event.
		if (!m_textDecimal.isEnabled()) m_textDecimal.setText("");

		m_textLength.setEnabled(!m_combo.getText().equals(""));
		if (!m_textLength.isEnabled()) m_textLength.setText("");
	}
}
