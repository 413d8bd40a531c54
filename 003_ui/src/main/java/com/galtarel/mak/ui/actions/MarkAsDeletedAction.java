/*
 * Marks each line as deleted by commenting out its trimmed text and appending a //D marker with
 * the action number and yyMMdd date.
 */
package com.galtarel.mak.ui.actions;

/**
 * Marking Action
 */
public final class MarkAsDeletedAction extends AbstractMarkAction {
	
	@Override
	protected String updateString(final String line) {
		String s = "//"+line.trim();
		
		StringBuffer sb = new StringBuffer();

		// Each leading tab or space becomes one space before the commented text, so "\t foo();"
		// becomes "  //foo();" followed by the marker.
		for ( int i = 0; i < line.length(); i++ ) {
			
			if ( line.charAt(i) == '\t' || line.charAt(i) == ' ' ) 
				sb.append(" ");
			else {
				sb.append( s );
				break;
			}
		}
		
		sb.append(" \t\t");
		sb.append("//D\t");
		sb.append(m_actionNumber);
		sb.append(" ");
		sb.append(m_currDate);
		
		return sb.toString();
	}
}
