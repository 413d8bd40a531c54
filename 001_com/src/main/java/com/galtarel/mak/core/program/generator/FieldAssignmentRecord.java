/*
 * Holds a field string together with a panel index and a panel name. The constructor sets the
 * index to 0 and the name to an empty string, and the setters can replace any of these values
 * later.
 */
package com.galtarel.mak.core.program.generator;

public class FieldAssignmentRecord {
	private String m_field;
	private String m_panelName;
	private Integer m_panelIndex;

	public FieldAssignmentRecord(String value) {
		setField(value);
		setPanel(new Integer("0"));
		setPanelName("");
	}

	public final void setField(String def) {
		m_field = def;
	}

	public final String getField(){
		return m_field;
	}

	public final void setPanel(Integer panel) {
		m_panelIndex = panel;
	}



	public final Integer getPanel(){
		return m_panelIndex;
	}

	public void setPanelName(String def) {
		m_panelName = def;
	}	


	public String getPanelName(){
		return m_panelName;
	}
		
			
	
}
