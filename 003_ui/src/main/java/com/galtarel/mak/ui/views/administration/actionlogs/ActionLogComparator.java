package com.galtarel.mak.ui.views.administration.actionlogs;

import com.galtarel.mak.core.actionlog.ActionLog;

import java.io.Serializable;
import java.util.Comparator;

public class ActionLogComparator implements Comparator<ActionLog>, Serializable
{
	public static final int ASCENDING = 1;
	public static final int DESCENDING = -1;
	public static final int COL_ID = 0;
	public static final int COL_LOCATION = 1;
	public static final int COL_COMPONENT = 2;
	public static final int COL_MAKSTATUS = 3;
	public static final int COL_USER = 4;

	private static final long serialVersionUID = 186593715531570897L;
	
	/**
	 * Until setColumn is called, the column is -1 and every pair compares equal.
	 */
	private int				m_column = -1;
	private int				m_direction = ASCENDING;
	
	/**
	 * Choosing the same column again flips the direction, and a new column starts ascending.
	 */
	public final void setColumn( int column ) {
		/* ------------------------------------------------------
		 * Column change?
		 * ------------------------------------------------------ */
		if ( column == m_column ) {
			/* --------------------------------------------------
			 * Same column - change the status (ASC<->DESC)
			 * -------------------------------------------------- */
			m_direction = -m_direction;
		}
		else {
			/* --------------------------------------------------
			 * Different column - set to ascending status
			 * -------------------------------------------------- */
			m_direction = ASCENDING;
		}
		/* ------------------------------------------------------
		 * Save the compares column
		 * ------------------------------------------------------ */
		m_column = column;
	}

	@Override
	public final int compare( ActionLog o1, ActionLog o2 ) {
		/* ------------------------------------------------------
		 * Compare based on the choosen column and if they are 
		 * equal, on the problem-id (to keep the order between
		 * refreshes)
		 * ------------------------------------------------------ */
		int difference = 0;
		
		/* ------------------------------------------------------
		 * Compare the value for the column
		 * ------------------------------------------------------ */
		switch( m_column ) {
			case COL_ID:
				// Ids are compared without regard to case.
				difference = o1.getId().toLowerCase().compareTo(o2.getId().toLowerCase());
				break;
			case COL_LOCATION:
				// Appending the id breaks ties by id. For example, location "Dev" with ids "A1"
				// and "A2" compares "deva1" to "deva2".
				difference = compareBetween(o1.getFixFolderName() + o1.getId(), o2.getFixFolderName() + o2.getId());
				break;
			case COL_COMPONENT:
				difference = compareBetween(o1.getComponent() + o1.getId(), o2.getComponent() + o2.getId());
				break;
			case COL_MAKSTATUS:
				difference = compareBetween(o1.getMakStatus() + o1.getId(), o2.getMakStatus() + o2.getId());
				break;
			case COL_USER:
				difference = compareBetween(o1.getUser() + o1.getId(), o2.getUser() + o2.getId());
				break;
			default:
				break;
		}
		// The value is now multiplied by 1 or -1 depending on direction
		return (difference * m_direction);
	}
	
	private int compareBetween(String o1, String o2) {
		return o1.toLowerCase().compareTo(o2.toLowerCase());
	}
}
