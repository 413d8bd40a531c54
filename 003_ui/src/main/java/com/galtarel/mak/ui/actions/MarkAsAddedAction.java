/*
 * Marks each line as added by appending a tab-separated //A marker with the action number and
 * yyMMdd date, so "x;" becomes "x; \t\t//A\t<action> <date>".
 */
package com.galtarel.mak.ui.actions;

/**
 * Marking Action
 */
public final class MarkAsAddedAction extends AbstractMarkAction {
	
	@Override
	protected String updateString(final String line) {
		StringBuffer sb = new StringBuffer();
		sb.append(line);
		sb.append(" \t\t");
		sb.append("//A\t");
		sb.append(m_actionNumber);
		sb.append(" ");
		sb.append(m_currDate);
		return sb.toString();
	}
}
