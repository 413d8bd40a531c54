/*
 * Pairs a language ID with the letter of the panel it was found under; both values can be changed
 * later through the setters.
 */
package com.galtarel.mak.core.model.language.tod;

public final class LanguageTODConstant {
	
	private String m_languageId;
	private String m_panelLetter;
	
	public LanguageTODConstant(String id, String panelLetter) {
		setLanguageId(id);
		setPanelLetter(panelLetter);
	}

	public String getLanguageId() {
		return m_languageId;
	}

	public void setLanguageId(String langId) {
		this.m_languageId = langId;
	}
	
	/**
	 * Returns only the ID, so the panel letter does not appear when this object is printed.
	 */
	public String toString() {
		return this.getLanguageId();
	}

	public String getPanelLetter() {
		return m_panelLetter;
	}

	public void setPanelLetter(String m_panelLetter) {
		this.m_panelLetter = m_panelLetter;
	}

}
