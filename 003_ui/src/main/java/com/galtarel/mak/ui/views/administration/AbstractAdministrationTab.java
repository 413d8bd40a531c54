package com.galtarel.mak.ui.views.administration;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class AbstractAdministrationTab {

	/**
	 * Pack all TableColumns in the given Table.
	 */
	protected final void pack(Table table) {
		// Sizes each column to its current content, so call it again after the rows change.
		for (TableColumn column: table.getColumns()) { column.pack(); }
	}
	
}
